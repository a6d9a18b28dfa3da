/*
 * Click handler that passes the note's id to Depot.ouvrir.
 */
package ca.melriria.ui

import ca.melriria.Depot
import ca.melriria.Note

internal class EcranTachesOuvrirNote(private val note: Note) : () -> Unit {
    override fun invoke() { Depot.ouvrir(note.id) }
}
