/*
 * Value record of one due entry; data class equality compares every field.
 */
package ca.melriria.ui

internal data class ElementEcheance(
    val noteId: String,
    val titreNote: String,
    val texte: String,
    val due: String?,
    val faite: Boolean,
    val ligne: Int
)
