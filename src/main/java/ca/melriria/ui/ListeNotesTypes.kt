/*
 * Always yields null as content type, though it still reads the item at that index.
 */
package ca.melriria.ui

// Aucun type de contenu par note
internal fun ListeNotesTypes(
    items: List<Any?>
): (Int) -> Any? {
    return { index ->
        items[index]
        null
    }
}
