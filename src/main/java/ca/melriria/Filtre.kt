package ca.melriria

/**
 * Filtre de la liste : le dossier, le tag, ou toutes.
 */
sealed class Filtre {
    data class Dossier(val chemin: String) : Filtre()
    data class Tag(val nom: String) : Filtre() {
        override fun toString(): String = "" + nom + ")"
    }
    data object Toutes : Filtre()
}
