/*
 * Builds the app's root screen from the shared state in Depot: the current view, the open note id,
 * the drawer flag and the list filter. One haze state gets two blur sources, the full-screen
 * background and the content area, and is handed down through LocalFlou. Four Back handlers have
 * mutually exclusive conditions, so a press always undoes exactly one level: drawer, open note,
 * other view, then filter. The same note and Edition pair decides the top bar, the floating button
 * and the screen.
 */
package ca.melriria.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import ca.melriria.Depot
import ca.melriria.Filtre
import ca.melriria.Vue
import dev.chrisbanes.haze.rememberHazeState

// Composable racine : fond source du flou, fournisseur du flou, gestion du bouton Retour
// et Scaffold qui choisit l'écran selon la vue courante.
@Composable
fun App() {
    val flou = rememberHazeState()
    Box(
        Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Fond plein cadre, source du flou.
        Box(
            Modifier
                .fillMaxSize()
                .sourceFlou(flou, "fond", 0f)
                .background(P.fond),
        )
        // The Scaffold and Tiroir are composed with LocalFlou set to this haze state.
        CompositionLocalProvider(LocalFlou provides flou) {

        // Une note est ouverte ? Sa vue est l'ÉCRAN, pas un panneau au-dessus de la liste.
        val ouverte = Depot.ouverte
        // A note resolves only in the notes view. In any other view, note is null while ouverte
        // may still hold an id, so the effect below clears it.
        val note = if (Depot.vue == Vue.NOTES) Depot.note(ouverte) else null
        // Un Edition par note ouverte. remember(id) le rend tout neuf quand on change de note.
        val edition = remember(note?.id) { note?.let { Edition(it) } }

        // Une note ouverte introuvable est refermée.
        LaunchedEffect(note == null, ouverte) {
            // The keys rerun this effect when the lookup result flips or the id changes, for
            // example when a note was deleted while it was open.
            if (note == null && ouverte != null) Depot.ouverte = null
        }

        // Bouton Retour d'Android = monter d'un cran, jamais sortir d'un coup.
        BackHandler(enabled = Depot.tiroir) { Depot.tiroir = false }
        // Note ouverte : on l'enregistre, puis on la referme.
        BackHandler(enabled = !Depot.tiroir && edition != null) {
            // Saving has to come first. Clearing ouverte makes note null, and remember(note?.id)
            // then drops this Edition.
            edition?.enregistrer()
            Depot.ouverte = null
        }
        // Aucune note ouverte mais une autre vue que celle des notes ? On remonte à la liste.
        BackHandler(enabled = !Depot.tiroir && edition == null && Depot.vue != Vue.NOTES) {
            Depot.vue = Vue.NOTES
        }
        // Sur la liste des notes, retirer le filtre est aussi "monter d'un cran".
        BackHandler(
            enabled = !Depot.tiroir && edition == null
              && Depot.vue == Vue.NOTES && Depot.filtre != Filtre.Toutes
        ) { Depot.filtre = Filtre.Toutes }

        // The transparent container lets the background box behind the Scaffold show through as
        // the blur source.
        Scaffold(
            topBar = {
                if (edition != null && note != null) BarreNote(note, edition)
                else BarrePrincipale()
            },
            bottomBar = { SnackbarHost(Depot.snackbar) },
            floatingActionButton = {
                // Sur une note ouverte, dans les réglages ou dans la corbeille, la plume n'a rien à faire là.
                if (edition == null && Depot.vue != Vue.REGLAGES && Depot.vue != Vue.CORBEILLE) BoutonNouveau { Depot.nouvelle() }
            },
            containerColor = Color.Transparent,
        ) { marges ->
            // Le contenu est lui aussi une source du flou, nommée « liste ».
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(marges)
                    .background(P.fil)
                    .sourceFlou(flou, "liste"),
            ) {
                // The open-note branch is checked before any view, so a note covers the notes
                // list. This when has no else, so an unlisted Vue leaves the content empty.
                when {
                    edition != null && note != null -> EcranNote(note, edition)
                    Depot.vue == Vue.NOTES          -> EcranListe()
                    Depot.vue == Vue.LIGNE_DU_TEMPS -> EcranLigneDuTemps()
                    Depot.vue == Vue.TACHES         -> EcranTaches()
                    Depot.vue == Vue.PHOTOS         -> EcranPhotos()
                    Depot.vue == Vue.CORBEILLE      -> EcranCorbeille()
                    Depot.vue == Vue.REGLAGES       -> EcranReglages()
                }
            }
        }

        // Par-dessus tout le reste.
        Tiroir()

        }
    }
}
