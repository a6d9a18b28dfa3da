/*
 * Renders one note as a tappable list row that passes the note's id to Depot.ouvrir when clicked.
 * The preview and the task list are derived from the body inside remember blocks, so they are
 * recomputed only when their keys change rather than on every recomposition. A footer appears only
 * when the note has a folder or tasks.
 */
package ca.melriria.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.melriria.Analyse
import ca.melriria.Depot
import ca.melriria.Note
import ca.melriria.Secrets
import ca.melriria.t

// Draws a single note row: title, date, masked preview, folder and task count.
@Composable
fun RangeeNote(note: Note) {
    // Keyed on both body and secretsYes, so changing either one rebuilds the preview. Runs of
    // whitespace collapse to single spaces, so "a\n\n  b" becomes "a b". The text is cut to 120
    // characters before Secrets.masquer sees it.
    val apercu = remember(note.body, note.secretsYes) {
        val brut = note.body.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ").take(120)
        Secrets.masquer(brut, note.secretsYes)
    }
    val taches = remember(note.body) { Analyse.taches(note.body) }
    // The outer padding comes before clip and clickable, so the 14dp side margins are outside the
    // rounded click area. The inner padding is inside that area.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp).clip(forme(10.dp)).clickable { Depot.ouvrir(note.id) }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (note.pinned) {
                Icon(Icones.epingle, contentDescription = null, modifier = Modifier.size(13.dp), tint = P.averti)
                Spacer(Modifier.width(6.dp))
            }
            // weight(1f) gives the title the leftover width, so a long title ellipsizes and the
            // date stays visible at the right edge.
            Text(
                note.titreAffiche.ifEmpty { t("Nouvelle note") },
                color = P.texteFort,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            Text(dateCourte(note.modified), color = P.textePale, fontSize = 12.sp)
        }
        // A blank or whitespace-only body leaves the preview empty, and then no preview line is
        // drawn.
        if (apercu.isNotEmpty()) {
            Text(apercu, color = P.apercu, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (taches.isNotEmpty() || note.folder.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                if (note.folder.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icones.dossier, contentDescription = null, modifier = Modifier.size(12.dp), tint = P.textePale)
                        Spacer(Modifier.width(4.dp))
                        Text(note.folder, color = P.textePale, fontSize = 12.sp, maxLines = 1)
                    }
                }
                if (taches.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icones.caseCochee, contentDescription = null, modifier = Modifier.size(12.dp), tint = P.textePale)
                        Spacer(Modifier.width(4.dp))
                        // This is counted on each recomposition rather than cached. For example,
                        // three tasks with one done shows "1/3".
                        val faites = taches.count { it.faite }
                        Text("$faites/${taches.size}", color = P.textePale, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/*
 * Draws one row of a due-item list. Tapping the row opens the item's note through Depot, while
 * tapping the small box on the left toggles the task identified by noteId and ligne. The faite
 * flag drives the icon, its tint, the text colour and the strike-through together, so all four
 * change on the same toggle.
 */
@Composable
internal fun RangeeEcheance(e: ElementEcheance) {
    // The row is clipped before it is made clickable, so the ripple keeps the 8 dp rounded
    // corners. The padding comes after clickable, so the padded margin also responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(forme(8.dp))
            .clickable { Depot.ouvrir(e.noteId) }
            .padding(horizontal = 8.dp, vertical = 7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Case à gauche AFFICHE l'état et bascule.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(forme(6.dp))
                .clickable { Depot.basculerTache(e.noteId, e.ligne) },
            contentAlignment = Alignment.Center,
        ) {
            // The inner box has its own clickable, so a tap on it toggles the task rather than
            // opening the note.
            Icon(
                if (e.faite) Icones.caseCochee else Icones.caseVide,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                tint = if (e.faite) P.succes else P.icone,
            )
        }
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text column whatever width is left after the 28 dp box and the 8 dp
        // spacer.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(top = 3.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                e.texte,
                color = if (e.faite) P.textePale else P.texteFort,
                fontSize = 15.sp,
                textDecoration = if (e.faite) TextDecoration.LineThrough else null,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When due is null, no chip is drawn and the note title starts at the left edge.
                e.due?.let { PuceEcheance(it) }
                // The note title is kept to one line and ends in an ellipsis, so a long title
                // never makes the row taller.
                Text(e.titreNote, color = P.textePale, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
