/*
 * Maps a list index to its note-and-tasks pair's content type, null included.
 */
package ca.melriria.ui

import ca.melriria.Analyse
import ca.melriria.Note

private class EcranTachesContentType(
    private val contentType: (Pair<Note, List<Analyse.Tache>>) -> Any?,
    private val items: List<Pair<Note, List<Analyse.Tache>>>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
