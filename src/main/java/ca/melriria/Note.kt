/*
 * Holds one note as an immutable data class, plus a factory that builds new notes. Copies made
 * with copy() keep every field that isn't given, and equality compares all fields of the
 * constructor.
 */
package ca.melriria

import java.util.UUID

/**
 * Une note du melriria.
 */
data class Note(
    val id: String,
    val title: String = "",
    val body: String = "",
    val folder: String = "",
    val created: Long,
    val modified: Long,
    val deleted: Boolean = false,
    val purged: Boolean = false,
    val pinned: Boolean = false,
    val source: String = "",
    val secretsYes: List<String> = emptyList(),
    val secretsNo: List<String> = emptyList(),
) {
    /** Titre affiché, calculé par Analyse à partir du titre et du corps. */
    val titreAffiche: String
        get() = Analyse.titreAffiche(title, body)

    /**
     * nouvelle reads the clock once and sets both created and modified to that value, so a new
     * note starts with the two equal.
     */
    companion object {
        /** Construit une note neuve : nouvel id, créée et modifiée
         *  maintenant. */
        fun nouvelle(titre: String = "", corps: String = "", dossier: String = ""): Note {
            // titreAffiche is a getter with no stored value, so Analyse recomputes it on every
            // read.
            val now = System.currentTimeMillis()
            return Note(
                id = UUID.randomUUID().toString(),
                title = titre,
                body = corps,
                folder = dossier,
                created = now,
                modified = now,
            )
        }
    }
}
