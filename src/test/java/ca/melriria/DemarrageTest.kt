/*
 * Checks the welcome note that shows on first launch: by default its texts are in English, and
 * under Robolectric's fr qualifier the same note shows in French.
 */
package ca.melriria

import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.compose.ui.test.onNodeWithContentDescription
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class DemarrageTest {
    /**
     * The pair from appli() splits in two: its first element is registered as the JUnit rule, and
     * its second is the handle the tests drive.
     */
    private val regles = appli()
    @get:Rule val chaine = regles.first
    private val app = regles.second

    @Test fun laNoteDeBienvenueEstEnAnglaisParDefaut() {
        app.waitForIdle()
        assertTrue(app.voit("Welcome to Melriria!", sousTexte = true))
        assertTrue(app.voit("Melriria"))
        assertTrue(app.voit("words"))
        app.onNodeWithContentDescription("New note").assertExists()
    }

    @Config(qualifiers = "fr")
    @Test fun laNoteDeBienvenueEstEnFrancaisSurUnTelephoneFrancais() {
        app.waitForIdle()
        assertTrue(app.voit("Bienvenue dans Melriria!", sousTexte = true))
        assertTrue(app.voit("mots"))
    }
}
