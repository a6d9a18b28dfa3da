/*
 * Maps a grid index to its image's key via items[i].
 */
package ca.melriria.ui

import ca.melriria.ImageInfo

private class EcranPhotosItemKey(
    private val key: (ImageInfo) -> Any,
    private val items: List<ImageInfo>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
