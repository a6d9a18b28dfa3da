/*
 * Draws one row of a due-item list. Tapping the row opens the item's note through Depot, while
 * tapping the small box on the left toggles the task identified by noteId and ligne. The faite
 * flag drives the icon, its tint, the text colour and the strike-through together, so all four
 * change on the same toggle.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.melriria.Depot

@Composable
private fun RangeeEcheance(e: ElementEcheance) {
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
