package ca.melriria

/** Les vues de l'application. */
enum class Vue { LIGNE_DU_TEMPS, NOTES, TACHES, PHOTOS, CORBEILLE, REGLAGES }
