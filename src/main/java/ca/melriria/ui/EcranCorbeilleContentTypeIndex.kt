/*
 * Maps a list position to the content type of the note there.
 */
package ca.melriria.ui

import ca.melriria.Note

class EcranCorbeilleContentTypeIndex(
    private val contentType: (Note) -> Any?,
    private val items: List<Note>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
