/*
 * Maps a list index to the key of the note-and-tasks pair at that position.
 */
package ca.melriria.ui

import ca.melriria.Analyse
import ca.melriria.Note

private class EcranTachesItemKey(
    private val key: (Pair<Note, List<Analyse.Tache>>) -> Any,
    private val items: List<Pair<Note, List<Analyse.Tache>>>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
