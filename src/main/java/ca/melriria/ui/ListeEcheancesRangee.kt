/*
 * Builds a row renderer that uses the index only to fetch its item, casts it to ElementEcheance,
 * and draws it with RangeeEcheance; any other item type fails the cast.
 */
package ca.melriria.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Une rangée d'échéance en excluant son index
@Composable
internal fun ListeEcheancesRangee(
    items: List<Any?>
): @Composable LazyItemScope.(Int) -> Unit {
    return { index ->
        val e = items[index] as ElementEcheance
        RangeeEcheance(e)
    }
}
