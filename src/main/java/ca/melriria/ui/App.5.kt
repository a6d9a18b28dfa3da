/*
 * Builds the side-drawer content from the shared Depot state: a header, fixed navigation entries
 * with counts, a scrollable list of folders and hashtags, then trash and settings. Counts and
 * highlights are recomputed from Depot on every recomposition. An entry is highlighted by
 * comparing Depot.vue, and for note lists also Depot.filtre, with the entry's own target. Every
 * click goes through aller, which is the only place here that writes Depot's navigation state.
 */
package ca.melriria.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.melriria.Analyse
import ca.melriria.Depot
import ca.melriria.Filtre
import ca.melriria.Onglet
import ca.melriria.Vue
import ca.melriria.t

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
