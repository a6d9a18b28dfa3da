/*
 * Lists the two tabs the app can show, notes and due dates.
 */
package ca.melriria

enum class Onglet { NOTES, ECHEANCES }
