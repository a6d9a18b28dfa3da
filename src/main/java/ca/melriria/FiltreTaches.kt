package ca.melriria

/** Filtre des tâches : à faire, faites, ou toutes. */
enum class FiltreTaches {
    A_FAIRE, FAITES, TOUTES
}
