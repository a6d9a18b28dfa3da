/*
 * Renders list row i as a column. It starts with a clickable header showing an icon and the note's
 * one-line title, then adds one RangeeTache per task of that note. The header runs
 * EcranTachesOuvrirNote, and each task row gets its own EcranTachesBasculerTache.
 */
package ca.melriria.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ca.melriria.Analyse
import ca.melriria.Note
import ca.melriria.t

internal class EcranTachesItemContent(
    private val items: List<Pair<Note, List<Analyse.Tache>>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // An empty task list yields a header with no task rows beneath it.
        val (note, taches) = items[i]
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Clip comes before clickable so the press ripple stays inside the rounded shape.
            // Padding comes after clickable so the touch area includes it.
            Row(
                Modifier
                    .clip(forme(8.dp))
                    .clickable(onClick = remember(note) { EcranTachesOuvrirNote(note) })
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icones.carnet, null, Modifier.size(16.dp), tint = P.icone)
                Spacer(Modifier.width(8.dp))
                // An empty titreAffiche shows t("Nouvelle note") instead, and long titles are cut
                // to one line with an ellipsis.
                Text(
                    note.titreAffiche.ifEmpty { t("Nouvelle note") },
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = P.texteFort,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            for (tache in taches) {
                // Keying remember on both note and task gives each row its own handler, reused
                // until either changes.
                RangeeTache(tache = tache, onClick = remember(note, tache) { EcranTachesBasculerTache(note, tache) })
            }
        }
    }
}
