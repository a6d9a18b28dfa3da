/*
 * Builds the main list screen: a header with a Notes/Échéances switch, and below it either a
 * filtered note list or a deadline list. All screen state lives in Depot (onglet, filtre,
 * recherche, noteOuverte). The composables read these fields and write them from click and change
 * handlers, so a tap changes the view by changing that shared object. The deadline elements are
 * computed once and serve both the overdue badge and the deadline list.
 */
package ca.melriria.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ca.melriria.Analyse
import ca.melriria.Depot
import ca.melriria.Echeances
import ca.melriria.Filtre
import ca.melriria.Note
import ca.melriria.Onglet
import ca.melriria.t

import java.time.LocalDate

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
    val etat = rememberLazyListState()
    // ombre peinte en haut de liste
    LazyColumn(Modifier.fillMaxSize().ombreHaut(etat), state = etat) {
        if (notes.isEmpty()) item { Vide(t("Aucune note — « + » pour en créer une, ou synchronisez votre profil Nextcloud")) }
        // Rows are keyed by note id, and odd indices are drawn clair, so rows alternate starting
        // with a non-clair row at index 0.
        itemsIndexed(notes, key = { _, n -> n.id }) { i, n ->
            Ligne(clair = i % 2 == 1, onClick = { Depot.noteOuverte = n.id }) {
                LigneLabel(n.title.ifEmpty { t("Sans titre") }, mult = true)
                Text(Analyse.excerpt(n.body, n.title), color = P.texteEstompe, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth().padding(top = 1.dp))
            }
        }
        // This 40dp spacer is always appended, even after the empty-state item.
        item { Spacer(Modifier.height(40.dp)) }
    }
}
