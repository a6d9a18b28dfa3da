/*
 * Clears Depot.ouverte only when note is null, id is set, and the view is NOTES.
 */
package ca.melriria.ui

import ca.melriria.Depot
import ca.melriria.Note
import ca.melriria.Vue

// Note en cours d'édition fermée
internal fun fermerNoteOuverte(note: Note?, id: String?) {
    if (note == null && id != null && Depot.vue == Vue.NOTES) Depot.ouverte = null
}
