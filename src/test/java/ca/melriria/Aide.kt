/*
 * Ce que les tests partagent : un Depot remis à neuf avant que la règle ne lance MainActivity,
 * et les raccourcis pour trouver un texte à l'écran.
 */
package ca.melriria

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule

/** Chaque test part d'un Depot neuf : MainActivity le redémarre sur le magasin du test. */
fun appli(): Pair<TestRule, AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>> {
    val regle = createAndroidComposeRule<MainActivity>()
    val remise = object : ExternalResource() {
        override fun before() {
            oublierDemarrage()
            Depot.vue = Vue.NOTES; Depot.filtre = Filtre.Toutes; Depot.onglet = Onglet.NOTES
            Depot.ouverte = null; Depot.tiroir = false; Depot.recherche = ""
        }
    }
    return RuleChain.outerRule(remise).around(regle) to regle
}

/** Le prochain MainActivity redémarre Depot, comme un nouveau lancement de l'appli. */
fun oublierDemarrage() =
    Depot::class.java.getDeclaredField("demarre").apply { isAccessible = true }.setBoolean(null, false)

/** Fait défiler l'écran jusqu'à [texte], puis le touche. */
fun AndroidComposeTestRule<*, *>.atteindre(texte: String) {
    onAllNodesWithText(texte)[0].performScrollTo().performClick()
    waitForIdle()
}

fun AndroidComposeTestRule<*, *>.voit(texte: String, sousTexte: Boolean = false) =
    onAllNodesWithText(texte, substring = sousTexte).fetchSemanticsNodes().isNotEmpty()

fun AndroidComposeTestRule<*, *>.touche(texte: String, sousTexte: Boolean = false) {
    onAllNodesWithText(texte, substring = sousTexte)[0].performClick()
    waitForIdle()
}

/** Une note posée dans le magasin, comme si elle avait été écrite plus tôt. */
fun AndroidComposeTestRule<*, *>.poser(titre: String, corps: String = "", dossier: String = ""): Note {
    var n: Note? = null
    runOnUiThread { n = Depot.m.enregistrer(Note.nouvelle(titre, corps, dossier)); Depot.recharger() }
    waitForIdle()
    return n!!
}

/** Le bouton Retour d'Android. */
fun AndroidComposeTestRule<*, MainActivity>.retour() {
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}

/** Ouvre le tiroir et va à l'entrée [entree]. */
fun AndroidComposeTestRule<*, *>.aller(entree: String) {
    onNodeWithContentDescription("Menu").performClick()
    waitForIdle()
    touche(entree)
}

/** Répond au sélecteur du système que l'appli vient d'ouvrir avec le fichier [f]. */
fun AndroidComposeTestRule<*, MainActivity>.choisir(f: java.io.File) {
    val ombre = org.robolectric.Shadows.shadowOf(activity)
    val demande = ombre.nextStartedActivityForResult
    runOnUiThread {
        ombre.receiveResult(demande.intent, android.app.Activity.RESULT_OK,
            android.content.Intent().setData(android.net.Uri.fromFile(f)))
    }
    waitForIdle()
}

/** Une petite image PNG, écrite par le test. */
fun imagePng(f: java.io.File, couleur: Int = android.graphics.Color.RED): java.io.File {
    val bmp = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
    bmp.eraseColor(couleur)
    f.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    return f
}
