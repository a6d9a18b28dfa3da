/*
 * Click handler forwarding the note's id and the task's line to Depot.basculerTache.
 */
package ca.melriria.ui

import ca.melriria.Analyse
import ca.melriria.Depot
import ca.melriria.Note

internal class EcranTachesBasculerTache(private val note: Note, private val tache: Analyse.Tache) : () -> Unit {
    override fun invoke() { Depot.basculerTache(note.id, tache.ligne) }
}
