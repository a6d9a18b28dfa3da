/*
 * Draws one row of the trash list: the title, a one-line body preview and a deletion label,
 * followed by a restore button and a permanent-delete icon. The invoke extension reads the note at
 * the given index from items, and the delete icon only writes to the shared purger state.
 */
package ca.melriria.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ca.melriria.Depot
import ca.melriria.Langue
import ca.melriria.Note
import ca.melriria.Secrets
import ca.melriria.t

class EcranCorbeilleItem(
    private val items: List<Note>,
    private val purger: MutableState<Note?>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside items throws.
        val note = items[index]
        Row(
            Modifier.fillMaxWidth().carte(12.dp).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                val titreAffiche = note.titreAffiche
                // An empty titreAffiche falls back to the translated "Nouvelle note" label.
                Text(
                    text = if (titreAffiche.isEmpty()) t("Nouvelle note") else titreAffiche,
                    color = P.texteFort,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Body preview with secrets masked and whitespace collapsed
                val texte = Secrets.masquer(note.body, note.secretsYes)
                val words = ArrayList<String>()
                // Splitting on whitespace runs yields empty strings at the edges, e.g. " a\n b "
                // gives "", "a", "b", ""; only non-empty pieces are kept, giving "a b".
                for (o in Regex("\\s+").split(texte, 0)) {
                    if (o.length > 0) words.add(o)
                }
                // The 160-character cap applies after rejoining, so a word may be cut mid-way.
                val apercu = words.joinToString(" ").take(160)
                // A body that is empty or only whitespace gives no preview line.
                if (apercu.length > 0) {
                    Text(
                        text = apercu,
                        color = P.textePale,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // This label is picked from Langue.anglais instead of going through t, and the
                // date shown is note.modified.
                Text((if (Langue.anglais) "deleted " else "supprimée ") + dateLongue(note.modified),
                    color = P.textePale, fontSize = 12.sp)
            }
            Spacer(Modifier.width(10.dp))
            Bouton(t("Restaurer"), true, onClick = { Depot.restaurer(note.id) })
            Spacer(Modifier.width(4.dp))
            // Nothing is deleted here; the icon only stores this note in purger.
            IconeBouton(
                Icones.corbeille,
                t("Supprimer pour toujours"),
                P.danger,
                19.dp,
                onClick = { purger.value = note }
            )
        }
    }
}
