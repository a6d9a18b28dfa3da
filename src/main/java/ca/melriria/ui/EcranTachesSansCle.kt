/*
 * Singleton that ignores its note-and-tasks row, so every row is treated alike.
 */
package ca.melriria.ui

import ca.melriria.Analyse
import ca.melriria.Note

// Default item type: always null.
private object EcranTachesSansCle : (Pair<Note, List<Analyse.Tache>>) -> Nothing? {
    override fun invoke(item: Pair<Note, List<Analyse.Tache>>): Nothing? = null
}
