/*
 * When invoked, stores its image info in the shared ouverte state, replacing the previous value.
 */
package ca.melriria.ui

import androidx.compose.runtime.MutableState

import ca.melriria.ImageInfo

class EcranPhotosOuverture(
    private val info: ImageInfo,
    private val ouverte: MutableState<ImageInfo?>
) : () -> Unit {
    override fun invoke() {
        ouverte.value = info
    }
}
