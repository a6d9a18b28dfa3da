/*
 * Holds the metadata, ink strokes and word list of one image attached to a note.
 */
package ca.melriria

data class ImageInfo(
    val id: String,
    val noteId: String,
    val created: Long,
    val modified: Long,
    val deleted: Boolean = false,
    val strokes: List<Stroke> = emptyList(),
    val words: List<String> = emptyList(),
)
