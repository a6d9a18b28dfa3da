/*
 * Adapts a two-argument key function so a lazy list fetches keys by index alone.
 */
package ca.melriria.ui

// Clé stable par note : (index, élément)
internal fun ListeNotesCles(
    key: (Int, Any?) -> Any,
    items: List<Any?>,
): (Int) -> Any {
    return { index -> key(index, items[index]) }
}
