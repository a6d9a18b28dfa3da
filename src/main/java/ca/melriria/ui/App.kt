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
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.melriria.Analyse
import ca.melriria.Depot
import ca.melriria.Echeances
import ca.melriria.Filtre
import ca.melriria.Langue
import ca.melriria.Note
import ca.melriria.Onglet
import ca.melriria.Synchro
import ca.melriria.Vue
import ca.melriria.t
import dev.chrisbanes.haze.rememberHazeState
import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.math.round
import kotlin.math.sign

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
                .sourceFlou(flou, FLOU_FOND, 0f)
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
            bottomBar = { BarreScore() },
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
                    .sourceFlou(flou, FLOU_LISTE),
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

/*
 * Builds the top bar for the current section and the dialog that asks before emptying the trash.
 * The title and the left icon are chosen from Depot.vue, and for notes also from Depot.filtre. The
 * trash's "Vider" action only sets a remembered flag. While that flag is set, BarrePrincipale
 * shows Confirmation, a reusable dialog that runs its callback only when the user confirms.
 */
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
            IconeBouton(Icones.menu, t("Menu"), P.iconeBarre) { Depot.tiroir = true }
        },
        actions = {
            // Le bouton « Vider » n'apparaît que dans une corbeille non vide.
            if (Depot.vue == Vue.CORBEILLE && Depot.corbeille.isNotEmpty()) {
                TextButton(onClick = { confirmerVidage = true }, shape = formeBouton) {
                    Text(t("Vider la corbeille"), color = P.danger)
                }
            }
        },
    )
    if (confirmerVidage) {
        // The count is read each time the dialog composes, so a trash of 3 notes reads "Delete 3
        // note(s) forever?".
        val nb = Depot.corbeille.size
        val texte = if (Langue.anglais) "Delete $nb note(s) forever?" else "Supprimer $nb note(s) pour toujours ?"
        Confirmation(titre = t("Vider la corbeille ?"), texte = texte, action = t("Vider"),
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

/*
 * Draws a bottom status bar that totals words across all notes and counts checked tasks over all
 * tasks, reading Depot.notes directly. Four LaunchedEffects run beside the layout. The first
 * records each rise in words and eases the shown count toward the new total. The second fades the
 * "+N" label of that rise over 1.8 seconds. The third clears Depot.toast after 2.6 seconds, and
 * the fourth polls etatSynchro every second. The right end shows the toast when set, otherwise the
 * sync state if it is not empty.
 */
/** Barre de score : mots, cases cochées, puis toast ou état de synchro. */
@Composable
private fun BarreScore() {
    // comptage relu de l'état même : l'éditeur le modifie en direct.
    val mots = remember(Depot.notes) {
        // Adds up word counts of each note's title and body; it is recomputed only when the
        // Depot.notes key changes.
        Depot.notes.sumOf { Analyse.mots(it.title) + Analyse.mots(it.body) }
    }
    val taches = remember(Depot.notes) {
        Depot.notes.flatMap { Analyse.taches(it.body) }
    }
    val faites = taches.count { it.faite }
    // compteur défilant : rejoint la valeur par pas décroissants jusqu'au repos.
    var affiche by remember { mutableStateOf(mots.toDouble()) }

    // +N en vert à côté du compteur à chaque salve d'écriture, puis s'efface.
    var gain by remember { mutableStateOf<Pair<Int, Long>?>(null) }
    var avant by remember { mutableStateOf(mots) }
    // note le gain, puis fait défiler l'affichage vers le nouveau total.
    LaunchedEffect(mots) {
        // A rise is recorded only if the previous total was above zero, so the first count after
        // loading shows no "+N". The timestamp makes each Pair a new key for the fade effect, even
        // when two gains have the same size.
        if (mots > avant && avant > 0) gain = Pair(mots - avant, System.currentTimeMillis())
        avant = mots
        // Restarts whenever mots changes, continuing from the current affiche. From 100 to 200,
        // the first step gives 100 + 12 + 0.4 = 112.4, then about every 16 ms.
        while (true) {
            val ecart = mots - affiche
            // Within half a word of the target, it snaps exactly onto it and stops.
            if (kotlin.math.abs(ecart) < 0.5) { affiche = mots.toDouble(); break }
            // The fixed 0.4 keeps the last steps from shrinking toward zero, which would make the
            // 12% share alone crawl near the target.
            val v = affiche + ecart * 0.12 + ecart.sign * 0.4
            // If the step would cross the target, the sign of the remaining gap flips, so it lands
            // on the target instead.
            affiche = if ((mots - v).sign == ecart.sign) v else mots.toDouble()
            kotlinx.coroutines.delay(16)
        }
    }
    var fondu by remember { mutableStateOf(0f) }
    LaunchedEffect(gain) {
        val (_, t0) = gain ?: return@LaunchedEffect
        while (true) {
            // Elapsed share of 1800 ms, so 900 ms gives alpha 0.5; from 1800 ms onward fondu is 0
            // and the loop ends.
            val e = (System.currentTimeMillis() - t0) / 1800f
            if (e >= 1f) { fondu = 0f; break }
            fondu = 1f - e
            kotlinx.coroutines.delay(32)
        }
    }

    // constante ré-émise à chaque toast : la clé change même quand deux
    // messages identiques se suivent (deux « Inscrit » de suite).
    LaunchedEffect(Depot.toastNo) {
        // A new toast changes toastNo and cancels this delay, so each toast gets its own full 2600
        // ms.
        if (Depot.toast != null) {
            kotlinx.coroutines.delay(2600)
            Depot.toast = null
        }
    }
    // état de synchro rafraîchi chaque seconde.
    var etat by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        // Runs for as long as the bar stays composed.
        while (true) { etat = etatSynchro(); kotlinx.coroutines.delay(1000) }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .background(P.barre)
            .drawBehind {
                // Draws a 1 dp rule along the top edge, behind the content.
                drawLine(
                    P.traitFin, Offset(0f, 0f), Offset(size.width, 0f),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            .navigationBarsPadding()
    ) {
        Row(
            Modifier.fillMaxWidth().height(38.dp).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icones.crayon, null, Modifier.size(15.dp), tint = P.accent)
            Text(
                entier(round(affiche).toInt().coerceAtLeast(0)), color = P.texteFort,
                fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
            Text(t("mots"), color = P.textePale, fontSize = 14.sp)
            gain?.let { (n, _) ->
                if (fondu > 0f) {
                    Text(
                        "+$n", color = P.succes.copy(alpha = fondu),
                        fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Icon(Icones.caseCochee, null, Modifier.size(15.dp), tint = P.succes)
            Text(
                "${entier(faites)}/${entier(taches.size)}", color = P.texteFort,
                fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
            Text(t("tâches"), color = P.textePale, fontSize = 14.sp)
            // Takes the free width, pushing the toast or sync state to the right end.
            Spacer(Modifier.weight(1f))
            val toast = Depot.toast
            // A toast takes priority over the sync state.
            if (toast != null) {
                Text(
                    toast,
                    Modifier.clip(forme(6.dp)).background(P.choisi)
                        .padding(horizontal = 10.dp, vertical = 2.dp),
                    color = P.texteFort, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            } else if (etat.isNotEmpty()) {
                Icon(Icones.synchro, null, Modifier.size(12.dp), tint = P.textePale)
                Text(
                    etat, color = P.textePale, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/*
 * Builds the sync status label and an animated side drawer, both driven by shared state in Depot
 * and Synchro. etatSynchro turns the space-separated Synchro.etat into a short label, and Tiroir
 * shows a fading scrim plus a sliding panel while Depot.tiroir is true.
 */
/** Libellé d'état de la synchro : vide sans coffre, sinon résumé, erreur ou recherche. */
fun etatSynchro(): String {
    // The label stays empty whenever Synchro.coffre(Depot.m) returns null.
    Synchro.coffre(Depot.m) ?: return ""
    // limit = 4 keeps spaces inside the fourth field, so "ok 3 5 a b" splits into ["ok","3","5","a
    // b"] and displays "a b · 3/5".
    val p = Synchro.etat.split(' ', limit = 4)
    // Missing fields fall back to "" or "0", and any other first word, including an empty state,
    // shows the searching text.
    return when (p.firstOrNull()) {
        "ok" -> if (Langue.anglais) {
            // « <champ 3> · <champ 1>/<champ 2> »
            "${p.getOrElse(3) { "" }} · ${p.getOrElse(1) { "0" }}/${p.getOrElse(2) { "0" }}"
        } else {
            // Même format qu'en anglais
            "${p.getOrElse(3) { "" }} · ${p.getOrElse(1) { "0" }}/${p.getOrElse(2) { "0" }}"
        }
        "err" -> t("Synchro : erreur")
        else -> t("Cherche…")
    }
}

/** Tiroir latéral : voile en fondu et panneau glissant depuis la gauche. */
@Composable
private fun Tiroir() {
    // Scrim and panel follow the same flag, so they appear and disappear together, though with
    // different durations.
    AnimatedVisibility(
        visible = Depot.tiroir,
        enter = fadeIn(tween(180)),
        exit = fadeOut(tween(160)),
    ) {
        val source = remember {
            // remember keeps one MutableInteractionSource across recompositions of the veil, so press
            // state is not lost when the veil recomposes. With indication set to null, a tap on the 30
            // % black full-screen layer closes the drawer without showing any ripple.
            MutableInteractionSource()
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(0.3f))
                .clickable(source, indication = null) { Depot.tiroir = false }
        )
    }
    AnimatedVisibility(
        visible = Depot.tiroir,
        enter = slideInHorizontally(tween(220)) { -it },
        exit = slideOutHorizontally(tween(180)) { -it },
    ) {
        val source = remember {
            MutableInteractionSource()
        }
        Column(
            modifier = Modifier
                .width(300.dp)
                .fillMaxHeight()
                .verreTiroir()
                .drawBehind {
                    // The line is drawn at x = size.width, from y 0 to y = size.height, so it runs down the
                    // right edge of the 300 dp panel. The 1 dp stroke goes through toPx so its pixel width
                    // matches the screen density.
                    drawLine(
                        color = P.traitFin,
                        strokeWidth = 1.dp.toPx(),
                        start = Offset(size.width, 0.0f),
                        end = Offset(size.width, size.height)
                    )
                }
                // Le clic vide empêche les touches de traverser le tiroir jusqu'au voile.
                .clickable(source, indication = null) { }
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // clickable comes before the status-bar, navigation-bar and 10 dp horizontal padding in
            // the modifier chain, so the padded margins also absorb taps. ContenuTiroir is then laid
            // out from the top and aligned to the start side.
            ContenuTiroir()
        }
    }
}

/*
 * Builds the side-drawer content from the shared Depot state: a header, fixed navigation entries
 * with counts, a scrollable list of folders and hashtags, then trash and settings. Counts and
 * highlights are recomputed from Depot on every recomposition. An entry is highlighted by
 * comparing Depot.vue, and for note lists also Depot.filtre, with the entry's own target. Every
 * click goes through aller, which is the only place here that writes Depot's navigation state.
 */
@Composable
fun ColumnScope.ContenuTiroir() {
    val vue = Depot.vue
    // Counts unfinished tasks by re-parsing every note body with Analyse.taches, so the cost grows
    // with the total note text on each recomposition.
    val tachesEnCours = Depot.notes.sumOf { n -> Analyse.taches(n.body).count { !it.faite } }
    // Only image lists whose key matches the id of a note in Depot.notes are counted, so images
    // keyed to any other id are ignored.
    val photosCompte = Depot.images
        .filterKeys { idNote -> Depot.notes.any { it.id == idNote } }
        .values.sumOf { it.size }
    Row(
        modifier = Modifier.padding(start = 10.dp, top = 16.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Melriria", fontSize = 21.sp, fontWeight = FontWeight.Bold, color = P.texteFort)
    }
    ElementTiroir(Icones.ligneDuTemps, t("Ligne du temps"), null, vue == Vue.LIGNE_DU_TEMPS) { aller(Vue.LIGNE_DU_TEMPS) }
    // "All notes" is highlighted only under Filtre.Toutes, so a folder or tag filter in the same
    // NOTES view highlights that entry instead.
    ElementTiroir(Icones.carnet, t("Toutes les notes"), Depot.notes.size, vue == Vue.NOTES && Depot.filtre == Filtre.Toutes) { aller(Vue.NOTES, Filtre.Toutes) }
    ElementTiroir(Icones.taches, t("Tâches"), tachesEnCours, vue == Vue.TACHES) { aller(Vue.TACHES) }
    ElementTiroir(Icones.photos, t("Photos"), photosCompte, vue == Vue.PHOTOS) { aller(Vue.PHOTOS) }

    // Liste déroulante de la barre latérale, divisée en deux sections distinctes :
    // hiérarchie des dossiers, puis éventail des hashtags.
    Column(
        modifier = Modifier.weight(1f).fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(top = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Section « Dossiers » : racines et sous-dossiers (séparateur « / »),
        // indentés selon leur niveau.
        if (Depot.dossiers.isNotEmpty()) {
            TitreSection(t("Dossiers"))
            Depot.dossiers.forEach { (chemin, compte) ->
                val niveau = chemin.count { it == '/' }
                ElementTiroir(
                    Icones.dossier, chemin.substringAfterLast('/'), compte,
                    vue == Vue.NOTES && Depot.filtre == Filtre.Dossier(chemin), niveau * 14,
                ) { aller(Vue.NOTES, Filtre.Dossier(chemin)) }
            }
        }
        // Section « Hashtags » : les 60 premiers.
        if (Depot.hashtags.isNotEmpty()) {
            TitreSection("Hashtags")
            // Only the first 60 entries are shown, in whatever order Depot.hashtags holds them.
            Depot.hashtags.take(60).forEach { (tag, compte) ->
                ElementTiroir(Icones.diese, tag, compte, vue == Vue.NOTES && Depot.filtre == Filtre.Tag(tag)) { aller(Vue.NOTES, Filtre.Tag(tag)) }
            }
        }
    }

    HorizontalDivider(Modifier.padding(vertical = 4.dp), color = P.traitFin)
    // An empty trash passes null rather than 0, like the entries that have no count.
    ElementTiroir(Icones.corbeille, t("Corbeille"), Depot.corbeille.size.takeIf { it > 0 }, vue == Vue.CORBEILLE) { aller(Vue.CORBEILLE) }
    ElementTiroir(Icones.reglages, t("Réglages"), null, vue == Vue.REGLAGES) { aller(Vue.REGLAGES) }
    Spacer(Modifier.height(8.dp))
}

/**
 * The filter and tab are changed only when a filter is given, so views opened without one keep the
 * previous filter. Every call clears Depot.ouverte and closes the drawer.
 */
private fun aller(vue: Vue, filtre: Filtre? = null) {
    Depot.vue = vue
    if (filtre != null) {
        Depot.filtre = filtre
        Depot.onglet = Onglet.NOTES
    }
    Depot.ouverte = null
    Depot.tiroir = false   // referme le tiroir
}

/*
 * Draws one drawer entry whose background, icon tint and label colour switch together when actif
 * is true, with retrait shifting the whole row right.
 */
// Drawer row: an icon, a label and an optional count inside a clickable, padded box.
@Composable
private fun ElementTiroir(
    icone: ImageVector,
    libelle: String,
    compte: Int?,
    actif: Boolean,
    retrait: Int = 0,
    onClick: () -> Unit,
) {
    // Clip comes before background so the highlight takes the shape from forme, and clickable
    // comes before padding so the whole padded area responds to taps; a retrait of 16 gives a
    // start padding of 26.dp.
    Row(
        Modifier.fillMaxWidth().clip(forme(10.dp))
            .background(if (actif) P.choisi.copy(alpha = 0.85f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(start = (10 + retrait).dp, top = 10.dp, end = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label beside it already names the entry.
        Icon(icone, contentDescription = null, Modifier.size(19.dp), tint = if (actif) P.texteFort else P.icone)
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the label all leftover width, pushing the count to the end; long labels
        // stay on one ellipsized line.
        Text(libelle, color = if (actif) P.texteFort else P.texte, fontSize = 15.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false, modifier = Modifier.weight(1f))
        // Only null hides the count; zero still shows "0".
        if (compte != null) Text("$compte", color = P.textePale, fontSize = 13.sp)
    }
}

/*
 * Builds the main list screen: a header with a Notes/Échéances switch, and below it either a
 * filtered note list or a deadline list. All screen state lives in Depot (onglet, filtre,
 * recherche, noteOuverte). The composables read these fields and write them from click and change
 * handlers, so a tap changes the view by changing that shared object. The deadline elements are
 * computed once and serve both the overdue badge and the deadline list.
 */
@Composable
private fun EcranListe() {
    val aujourdhui = LocalDate.now()
    val notes = Depot.notes
    // Keyed on notes only, so elementsEcheances reruns just when that list reference changes;
    // aujourdhui is whatever date held at that run.
    val elements = remember(notes) { elementsEcheances(Depot.notes, aujourdhui) }
    // Échéances non faites dont la date est aujourd'hui ou passée
    val enRetard = elements.count { e ->
        if (e.faite) false else e.due?.let { iso ->
            Echeances.lire(iso)?.first?.let { !it.isAfter(aujourdhui) }
        } ?: false
    }
    Column(Modifier.fillMaxSize().background(P.liste),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Segmented Notes / Échéances + filtre + recherche
        Column(Modifier.padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Segments {
                // Each segment is selected when Depot.onglet equals its tab, and clicking it sets
                // that tab; only Échéances carries the overdue count as a badge.
                Segment(Icones.carnet, t("Notes"), Depot.onglet == Onglet.NOTES,
                    onClick = { Depot.onglet = Onglet.NOTES })
                Segment(Icones.calendrier, t("Échéances"), Depot.onglet == Onglet.ECHEANCES,
                    badge = enRetard, onClick = { Depot.onglet = Onglet.ECHEANCES })
            }
            if (Depot.onglet == Onglet.NOTES) {
                Text(when (val f = Depot.filtre) {
                    Filtre.Toutes -> t("Toutes les notes"); is Filtre.Tag -> "#${f.nom}"; is Filtre.Dossier -> f.chemin },
                    color = P.texteFort, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 12.dp))
                ChampFiltre(Depot.recherche, onChange = { Depot.recherche = it })
            }
        }
        // ListeEcheances gets the same elements that were counted for the badge, so the badge and
        // the list agree.
        if (Depot.onglet == Onglet.ECHEANCES) ListeEcheances(elements) else ListeNotes()
    }
}

/** Notes filtrées (source + recherche). */
private fun filtrees(): List<Note> {
    // The query is trimmed and lowercased once, and matching lowercases title and body. A blank
    // query keeps every note.
    val q = Depot.recherche.trim().lowercase()
    return Depot.notes
        .filter { n -> when (val f = Depot.filtre) {
            // A folder matches exactly or as a descendant: with chemin "a/b", the folders "a/b"
            // and "a/b/c" pass but "a/bc" does not. Tags are found in the title and body joined by
            // a newline.
            Filtre.Toutes -> true
            is Filtre.Tag -> f.nom in Analyse.hashtags(n.title + "\n" + n.body)
            is Filtre.Dossier -> n.folder == f.chemin || n.folder.startsWith(f.chemin + "/")
        } }
        .filter { n -> q.isEmpty() || n.title.lowercase().contains(q) || n.body.lowercase().contains(q) }
}

@Composable
private fun ListeNotes() {
    val notes = filtrees()
    val rangees = ListeNotesRangee(notes)
    val etat = rememberLazyListState()
    // ombre peinte en haut de liste
    LazyColumn(Modifier.fillMaxSize().ombreHaut(etat), state = etat) {
        if (notes.isEmpty()) item {
            Text(
                text = t("Aucune note"),
                modifier = Modifier.padding(32.dp),
                color = P.textePale,
                fontSize = 14.sp
            )
        }
        // Rows are keyed by note id and drawn by RangeeNote.
        items(notes.size, ListeNotesCles({ _, n -> (n as Note).id }, notes),
            ListeNotesTypes(notes), rangees)
        // This spacer is always appended, even after the empty-state item.
        item {
            Spacer(modifier = Modifier.height(88.dp))
        }
    }
}

/*
 * Builds a due-date view of checkbox tasks. elementsEcheances pulls every task from each note body
 * through Analyse.taches, attaches the due text that Echeances.dansTexte finds, and sorts the
 * result. ListeEcheances then splits that sorted list into seven labelled groups by comparing each
 * due date with today. It shows every non-empty group in a LazyColumn under a header with a count.
 * Groups are filled in input order, so the sort done by elementsEcheances decides the row order
 * inside each group.
 */
/**
 * Toutes les tâches à cocher des notes (`Analyse.taches`), avec l'échéance
 * tirée de leur texte, triées par échéance ; les tâches sans date viennent en dernier.
 */
internal fun elementsEcheances(notes: List<Note>, auj: LocalDate): List<ElementEcheance> =
    notes.flatMap { n ->
        Analyse.taches(n.body).map { t ->
            ElementEcheance(n.id, n.titreAffiche, t.texte,
                Echeances.dansTexte(t.texte, auj), t.faite, t.ligne)
        }
    }.sortedWith { a, b ->
        when {
            // Two dated tasks are ordered by comparing their due texts as strings.
            a.due != null && b.due != null -> a.due.compareTo(b.due)
            // Any dated task goes before any undated one. sortedWith is stable, so ties keep note
            // order and then task order.
            a.due != null -> -1
            b.due != null -> 1
            else -> 0
        }
    }

/**
 * Renders the grouped list. The index of each group in groupes is also the number that groupe
 * returns, so the two must stay aligned.
 */
@Composable
private fun ListeEcheances(
    elements: List<ElementEcheance>
) {
    // Today and the current time are read once per recomposition, and every grouping decision uses
    // them.
    val auj = LocalDate.now()
    val maintenantDt = LocalDateTime.now()
    // Upper bound for "this week". A task due seven days from today still lands in group 3, while
    // one due eight days out goes to group 4.
    val finSemaine = auj.plusDays(7)
    val groupes = listOf(
        t("En retard") to P.danger,
        t("Aujourd'hui") to P.averti,
        t("Demain") to P.accent,
        t("Cette semaine") to P.accent,
        t("Plus tard") to P.textePale,
        t("Sans date") to P.textePale,
        t("Fait") to P.succes
    )
    // Holds one mutable bucket per entry of groupes, matched by index.
    val groupesRegroupes = List(groupes.size) { mutableListOf<ElementEcheance>() }
    // Indice, dans `groupes`, du groupe où ranger l'élément.
    fun groupe(el: ElementEcheance): Int = when {
        // Done is tested first, so a finished task goes to the last group even if its date has
        // passed.
        el.faite -> 6
        el.due == null -> 5
        else -> {
            // A due text that Echeances.lire cannot read is treated like a missing date and goes
            // to group 5.
            val (date, _) = Echeances.lire(el.due) ?: return 5
            // Overdue is checked before the day comparisons, so anything enRetard reports goes to
            // group 0 even when its date is today.
            if (Echeances.enRetard(el.due, maintenantDt)) 0
            else when {
                date == auj -> 1
                date == auj.plusDays(1) -> 2
                !date.isAfter(finSemaine) -> 3
                else -> 4
            }
        }
    }
    // The input is already sorted, so each bucket keeps due order.
    for (el in elements) groupesRegroupes[groupe(el)].add(el)
    // Le groupe « Fait » est limité plus court que les autres.
    val rangees = groupesRegroupes.mapIndexed { i, bloc -> bloc.take(if (i == 6) 30 else 500) }
    val dessins = rangees.map { ListeEcheancesRangee(it) }
    // The same list state is passed to ombreHaut and to the LazyColumn.
    val etatListe = rememberLazyListState()
    LazyColumn(
        Modifier.fillMaxSize()
            .ombreHaut(etatListe).padding(horizontal = 14.dp),
        etatListe
    ) {
        // With no elements, every bucket is empty. Only this placeholder and the trailing spacer
        // are emitted.
        if (elements.isEmpty()) item {
            Text(
                text =
                    t("Rien d'échu. Les tâches - [ ] avec une date (« demain », « vendredi 17 h », « 15 déc ») apparaissent ici."),
                modifier = Modifier.padding(16.dp),
                color = P.textePale,
                fontSize = 14.sp
            )
        }
        for (i in groupesRegroupes.indices) {
            val bloc = groupesRegroupes[i]
            val (titre, accent) = groupes[i]
            if (bloc.isEmpty()) continue
            // Header keys g0 to g6 cannot clash with the task keys, which start with e. LazyColumn
            // needs every key in the list to be unique.
            item(key = "g$i") {
                Row(
                    Modifier.padding(start = 8.dp, top = 14.dp, bottom = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(titre.uppercase(), color = accent, fontSize = 12.sp,
                        fontWeight = FontWeight.Bold)
                    Text("${bloc.size}", color = P.textePale, fontSize = 12.sp,
                        fontWeight = FontWeight.Bold)
                }
            }
            items(rangees[i].size, ListeEcheancesCles({ _, e -> "e${(e as ElementEcheance).noteId}-${e.ligne}" }, rangees[i]),
                ListeEcheancesTypes(rangees[i]), dessins[i])
        }
        item {
            // Leaves empty space after the last row so it can scroll up past the bottom edge.
            Spacer(modifier = Modifier.height(88.dp))
        }
    }
}
