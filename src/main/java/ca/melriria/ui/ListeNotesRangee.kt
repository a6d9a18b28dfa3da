/*
 * Builds a row renderer that uses the index only to fetch its item, casts it to Note, and draws it
 * with RangeeNote; any item that is not a Note fails the cast.
 */
package ca.melriria.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ca.melriria.Note

// Une rangée de note en excluant son index
@Composable
internal fun ListeNotesRangee(
    items: List<Any?>
): @Composable LazyItemScope.(Int) -> Unit {
    return { index ->
        val n = items[index] as Note
        RangeeNote(n)
    }
}
