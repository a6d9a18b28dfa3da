/*
 * Builds the app theme and the shared shape and colour helpers from the palette in P. Every
 * rounded shape goes through forme, so carte, flottant and formeChamp all share one corner rule.
 * Field modifiers stack a minimum height with carte and take their radius from that height.
 * MelririaTheme first sets up the system bars, then wraps its content in a dark Material scheme
 * drawn from P.
 */
package ca.melriria.ui

import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Shapes
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Forme circulaire. */
val formeRonde: Shape = CircleShape

/** Pilule : coins arrondis à 50 %. */
val formePilule: Shape = RoundedCornerShape(percent = 50)

/** Forme des boutons. */
val formeBouton: Shape = CircleShape
// Coin des champs : le rayon est DÉRIVÉ de la hauteur, d'où un coin circulaire.
val HAUT_CHAMP = 44.dp                    // hauteur minimale des champs
/**
 * At the 44 dp minimum the ends are full semicircles; a field that grows taller keeps 22 dp
 * corners, so its ends are no longer round.
 */
val RAYON_CHAMP = HAUT_CHAMP / 2          // = 22.dp, on ne saisit qu'une valeur
// Fond et bord des champs en style surface : un cran au-dessus du champ, bord discret.
val fondChampSurface = c(0x3A3A3C)
/**
 * Used both by champSurface and by couleursChamp, so the modifier and the outlined text field show
 * the same border.
 */
val bordChampSurface = c(0x4A4A4E)

/** Construit une [Color] opaque depuis un hexa sans alpha (0xRRVVBB). */
fun couleur(hex: Long): Color = Color(hex or 0xFF000000)
/**
 * This short internal alias is what P uses to write its colours.
 */
internal fun c(hex: Long) = couleur(hex)

/** Forme arrondie de rayon [r] — point d'entrée unique, ajustable partout à la fois. */
fun forme(r: Dp): Shape = RoundedCornerShape(r)

/** La forme des champs, dérivée de leur hauteur. Passe par [forme]. */
val formeChamp: Shape
    get() = forme(RAYON_CHAMP)

/**
 * Fond arrondi de rayon [r], découpé à la forme donnée par [forme].
 * Bord de 1 dp seulement s'il est visible ([P.bordCarte] par défaut, transparent).
 */
fun Modifier.carte(r: Dp, fond: Color = P.surface, bord: Color = P.bordCarte): Modifier {
    val f = forme(r)
    // The clip comes before the background, so the fill is painted only inside the rounded shape;
    // the border below uses the same shape, so it follows those corners.
    val m = clip(f).background(fond)
    // Bord seulement s'il est visible.
    return if (bord.alpha > 0f) m.border(1.dp, bord, f) else m
}

/**
 * Un CHAMP (zone de saisie) : hauteur minimale [HAUT_CHAMP], coins circulaires
 * (rayon = moitié de la hauteur), fond de surface.
 */
fun Modifier.champRond(): Modifier =
    heightIn(min = HAUT_CHAMP).carte(RAYON_CHAMP)

/** Champ en style surface : fond un cran au-dessus du champ, bord discret. */
fun Modifier.champSurface(): Modifier =
    heightIn(min = HAUT_CHAMP).carte(RAYON_CHAMP, fondChampSurface, bordChampSurface)

/** Couleurs des champs en style surface : fond et bord du contenant, curseur et
 *  bord actif en accent. */
@Composable
fun couleursChamp(): TextFieldColors {
    val accent = P.accent
    // Focused and unfocused fields share the surface fill; only the border changes to the accent
    // on focus. Roles not listed here keep their Material defaults.
    return OutlinedTextFieldDefaults.colors(
        focusedContainerColor = fondChampSurface,
        unfocusedContainerColor = fondChampSurface,
        cursorColor = accent,
        focusedBorderColor = accent,
        unfocusedBorderColor = bordChampSurface,
    )
}

/** Élément flottant avec ombre portée discrète. */
fun Modifier.flottant(r: Dp): Modifier {
    val f = forme(r)
    // The shadow is placed before the clip, so it is drawn from the shape's outline instead of
    // being cut off; the menu colour then fills the clipped area.
    return shadow(elevation = 8.dp, shape = f).clip(f).background(P.menu)
}

/**
 * Passe les barres système (statut et navigation) en style sombre, bord à bord,
 * sur un fond transparent.
 */
@Composable
@Suppress("DEPRECATION")
private fun BarresSysteme() {
    // If the context is not a ComponentActivity, the function returns and the system bars are left
    // as they are.
    val activite = LocalContext.current as? ComponentActivity ?: return
    // With Unit as the key, the effect runs once when the theme enters composition, not on every
    // recomposition.
    DisposableEffect(Unit) {
        // A scrim colour of 0 is fully transparent; the dark style applies to both bars.
        val barres = SystemBarStyle.dark(0)
        activite.enableEdgeToEdge(statusBarStyle = barres, navigationBarStyle = barres)
        // À partir de l'API 29, pas de voile de contraste sur la barre de navigation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activite.window.isNavigationBarContrastEnforced = false
        }
        // Nothing is restored on dispose, so the bar styling stays on the activity after the theme
        // leaves composition.
        onDispose { }
    }
}

/** Thème de l'appli : palette sombre tirée de [P] et barres système. */
@Composable
fun MelririaTheme(contenu: @Composable () -> Unit) {
    // This is called on every use of the theme, but its effect only runs on the first composition.
    BarresSysteme()
    // Background and surface share P.fond, so screens and default Material surfaces show the same
    // grey; roles not set here keep darkColorScheme's defaults.
    val scheme = darkColorScheme(
        primary = P.accent,
        onPrimary = Color.White,
        secondary = P.expediteur,
        background = P.fond,
        onBackground = P.texteFort,
        surface = P.fond,
        onSurface = P.texteFort,
        surfaceVariant = P.surface,
        onSurfaceVariant = P.texte,
        error = P.danger,
        outline = P.traitFin,
        outlineVariant = P.traitFin,
        surfaceContainer = P.menu,
        surfaceContainerHigh = P.menu,
        surfaceContainerHighest = P.champ,
    )
    // Formes et typographie par défaut de Material 3.
    MaterialTheme(
        colorScheme = scheme,
        shapes = Shapes(),
        typography = Typography(),
        content = contenu
    )
}
