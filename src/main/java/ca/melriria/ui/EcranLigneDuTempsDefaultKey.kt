/*
 * Key selector that ignores its argument and always returns null.
 */
package ca.melriria.ui

object EcranLigneDuTempsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
