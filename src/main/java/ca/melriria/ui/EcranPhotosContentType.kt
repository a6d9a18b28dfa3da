/*
 * Maps a grid index to its image's content type, null included.
 */
package ca.melriria.ui

import ca.melriria.ImageInfo

private class EcranPhotosContentType(
    private val contentType: (ImageInfo) -> Any?,
    private val items: List<ImageInfo>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
