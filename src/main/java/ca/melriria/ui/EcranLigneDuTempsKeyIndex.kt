/*
 * Maps a list position to the key of the note there.
 */
package ca.melriria.ui

import ca.melriria.Note

class EcranLigneDuTempsKeyIndex(
    private val key: (Note) -> Any?,
    private val items: List<Note>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
