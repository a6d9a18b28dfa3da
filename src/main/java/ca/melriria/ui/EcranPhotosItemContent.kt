/*
 * Renders grid cell i as a square, clipped Vignette at width 360. Clicking it runs an EcranPhotosOuverture
 * built from the image and the shared ouverte state.
 */
package ca.melriria.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import ca.melriria.ImageInfo

private class EcranPhotosItemContent(
    private val items: List<ImageInfo>,
    private val ouverte: MutableState<ImageInfo?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val c = items[i]
        // remember(c) reuses the click handler until the image at this index changes.
        Vignette(
            c,
            Modifier.aspectRatio(1f).clip(forme(8.dp)).clickable(onClick = remember(c) { EcranPhotosOuverture(c, ouverte) }),
            cote = 360,
        )
    }
}
