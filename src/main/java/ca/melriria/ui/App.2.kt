/*
 * Builds the top bar for the current section and the dialog that asks before emptying the trash.
 * The title and the left icon are chosen from Depot.vue, and for notes also from Depot.filtre. The
 * trash's "Vider" action only sets a remembered flag. While that flag is set, BarrePrincipale
 * shows Confirmation, a reusable dialog that runs its callback only when the user confirms.
 */
package ca.melriria.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import ca.melriria.Depot
import ca.melriria.Filtre
import ca.melriria.Langue
import ca.melriria.R
import ca.melriria.Vue
import ca.melriria.t

/** Barre principale adaptée à la section courante. */
@Composable
private fun BarrePrincipale() {
    // For notes the title follows the filter: all notes gives "Melriria", tag "x" gives "#x", and a
    // folder gives its path. These three are not passed through t.
    val titre = when (Depot.vue) {
        Vue.LIGNE_DU_TEMPS -> t("Ligne du temps")
        Vue.TACHES -> t("Tâches")
        Vue.PHOTOS -> t("Photos")
        Vue.CORBEILLE -> t("Corbeille")
        Vue.REGLAGES -> t("Réglages")
        Vue.NOTES -> when (val f = Depot.filtre) {
            Filtre.Toutes -> "Melriria"
            is Filtre.Tag -> "#${f.nom}"
            is Filtre.Dossier -> f.chemin
        }
    }
    // Remembered so the dialog stays open across recompositions. The "Vider" button sets it, and
    // any way of closing the dialog clears it.
    var confirmerVidage by remember { mutableStateOf(false) }
    BarreHaut(
        title = {
            Text(titre, fontSize = 22.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
        },
        navigationIcon = {
            when (Depot.vue) {
                Vue.NOTES -> IconeNav(R.drawable.ic_loupe, t("Rechercher"), Recherche)

                // The flag passed is true for PHOTOS and false for TACHES.
                Vue.PHOTOS, Vue.TACHES -> IconeNav(R.drawable.ic_reglages, t("Réorganiser"), { Depot.ouvrirOrganisation(Depot.vue == Vue.PHOTOS) })

                Vue.LIGNE_DU_TEMPS -> IconeNav(R.drawable.ic_reglages, t("Réglages"), { Depot.ouvrirVue(Vue.REGLAGES) })

                else -> Unit
            }
        },
        actions = {
            // Le bouton « Vider » n'apparaît que dans une corbeille non vide.
            if (Depot.vue == Vue.CORBEILLE && Depot.corbeille.isNotEmpty()) {
                TextButton(onClick = { confirmerVidage = true }, shape = formeBouton) {
                    Text(t("Vider"), color = P.danger)
                }
            }
        },
    )
    if (confirmerVidage) {
        // The count is read each time the dialog composes, so a trash of 3 notes reads "Delete 3
        // note(s) forever?".
        val nb = Depot.corbeille.size
        val texte = if (Langue.anglais) "Delete $nb note(s) forever?" else "Supprimer $nb note(s) pour toujours ?"
        val libelle = t("Vider")
        Confirmation(titre = t("Vider la corbeille ?"), texte = texte, action = libelle,
            fermer = { confirmerVidage = false }, confirmer = { Depot.viderCorbeille() })
    }
}

@Composable
fun Confirmation(
    titre: String,
    texte: String,
    action: String,
    fermer: () -> Unit,
    confirmer: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = fermer,
        confirmButton = {
            TextButton(onClick = { fermer(); confirmer() }) {
                Text(action, color = P.danger)
            }
        },
        dismissButton = {
            TextButton(onClick = fermer) { Text(t("Annuler")) }
        },
        title = { Text(titre, color = P.texteFort) },
        text = { Text(texte, color = P.texte) },
        containerColor = P.menu,
    )
}
