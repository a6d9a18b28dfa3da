/*
 * Keeps the user's language choice (auto, fr or en) in Compose state backed by shared preferences,
 * and decides from it whether English is served. charger must run before choisir can persist
 * anything. Until then, choices live only in memory because prefs is null.
 */
package ca.melriria

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import androidx.compose.runtime.mutableStateOf

object Langue {

    private const val PREFS = "reglages"
    private const val CLE = "langue"   // "auto" · "fr" · "en"

    private var prefs: SharedPreferences? = null
    private val choixState = mutableStateOf("auto")
    var choix: String
        get() = choixState.value
        private set(value) { choixState.value = value }

    fun charger(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored value outside the three known ones falls back to auto.
        choix = prefs?.getString(CLE, "auto")
            ?.takeIf { it in listOf("auto", "fr", "en") } ?: "auto"
    }

    fun choisir(valeur: String) {
        choix = valeur
        // The value is not checked here, and anything other than fr or en acts as auto in anglais.
        prefs?.edit()?.putString(CLE, valeur)?.apply()
    }

    // La langue du téléphone est-elle le français ?
    fun telephoneFrancais(): Boolean {
        val locales = Resources.getSystem().configuration.locales
        // Only the first, preferred locale counts, so fr-CA gives true. An empty list gives false,
        // which makes auto serve English.
        if (locales.size() > 0) return locales[0].language.startsWith("fr")
        return false
    }

    // Faut-il servir la version anglaise ?
    val anglais: Boolean
        get() = when (choix) {
            "fr" -> false
            "en" -> true
            else -> !telephoneFrancais()   // auto : anglais sauf si le téléphone est en français
        }
}
