/*
 * Le démarrage, pas un test : lance MainActivity sous Robolectric, laisse tourner l'horloge et
 * écrit l'écran d'un téléphone dans target/demarrage.png. Lancé seul par
 * `mvn test -Dtest=Lancement` ; son nom ne finit pas par Test, la suite normale le laisse.
 */
package ca.melriria

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp-xhdpi")
class Lancement {
    private val regles = appli()
    @get:Rule val chaine = regles.first

    @Test fun demarrer() {
        val app = regles.second
        app.mainClock.advanceTimeBy(3000)
        app.waitForIdle()
        File("target/demarrage.png").outputStream().use {
            app.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Écran écrit dans target/demarrage.png")
    }
}
