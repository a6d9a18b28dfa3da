/*
 * Renders the note at a list index by passing it to CarteTemps; an out-of-range index throws.
 */
package ca.melriria.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ca.melriria.Note

class EcranLigneDuTempsItem(
    private val items: List<Note>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val note = items[index]
        CarteTemps(note)
    }
}
