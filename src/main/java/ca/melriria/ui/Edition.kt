/*
 * Keeps an editable copy of a note as Compose state. enregistrer writes to Depot only while sale
 * is set, and clears the flag first. remplacer swaps the body text and saves it at once.
 */
package ca.melriria.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import ca.melriria.Depot
import ca.melriria.Note

// Copie de travail en cours d'édition
internal class Edition(n: Note) {

    val id = n.id
    var titre by mutableStateOf(n.title)
    var corps by mutableStateOf(TextFieldValue(n.body))
    var sale by mutableStateOf(false)
    var vueTaches by mutableStateOf(false)
    val nouvelle = n.title.isEmpty() && Depot.m.note(n.id) == null

    fun enregistrer() {
        if (!sale) return
        sale = false
        Depot.enregistrer(id, titre, corps.text)
    }

    fun remplacer(texte: String) {
        // Clamps the cursor to the new text: a cursor at 12 with 5-character text moves to 5.
        val pos = corps.selection.start.coerceAtMost(texte.length)
        corps = TextFieldValue(texte, TextRange(pos))
        sale = true
        enregistrer()
    }
}
