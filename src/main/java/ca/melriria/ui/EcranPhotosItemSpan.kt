/*
 * Adapts a per-image span function to the index form that a lazy grid's span callback takes. It
 * reads items[i] and forwards the scope unchanged.
 */
package ca.melriria.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import ca.melriria.ImageInfo

private class EcranPhotosItemSpan(
    private val span: (LazyGridItemSpanScope, ImageInfo) -> GridItemSpan,
    private val items: List<ImageInfo>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan = span(scope, items[i])
}
