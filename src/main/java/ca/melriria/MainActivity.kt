/*
 * Sets up the single activity: transparent system bars, start of Depot, then the Compose content;
 * it also triggers a sync on each resume.
 */
package ca.melriria

import android.graphics.Color as AndroidColor
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import ca.melriria.ui.App
import ca.melriria.ui.MelririaTheme

class MainActivity : ComponentActivity() {
    /** Plein écran : barres du haut et du bas transparentes, icônes
     *  claires (SystemBarStyle.dark). */
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(AndroidColor.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(AndroidColor.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        // This runs before setContent, so Depot has started by the time AppMelriria first composes.
        Depot.demarrer(this)
        setContent { AppMelriria() }
    }

    /** Au retour au premier plan, on relance la synchro. */
    override fun onResume() {
        super.onResume()
        // This runs on every resume, including the first one right after onCreate.
        Synchro.maintenant()
    }
}

/** L'appli : l'écran racine dans le thème Melriria. */
@Composable
fun AppMelriria() = MelririaTheme { App() }
