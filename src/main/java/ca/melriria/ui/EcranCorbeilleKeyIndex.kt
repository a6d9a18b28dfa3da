/*
 * Maps a list position to the key of the note there.
 */
package ca.melriria.ui

import ca.melriria.Note

/**
 * An index outside items throws rather than returning null.
 */
class EcranCorbeilleKeyIndex(
    private val key: (Note) -> Any?,
    private val items: List<Note>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
