/*
 * Stand-in for the Haze 2 blur API that Flou.kt calls (not served for Android here): a style built
 * from a small block, and a modifier that hands on to haze-android 1.7.3's hazeEffect.
 */
package dev.chrisbanes.haze.blur

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.effet

/** Un effet de couleur posé sur le flou. */
class HazeColorEffect private constructor(val teinte: HazeTint) {
    companion object {
        fun tint(couleur: Color) = HazeColorEffect(HazeTint(couleur))
    }
}

/** Le style d'un flou : rayon, grain, teintes, et la teinte de repli sans flou. */
class HazeBlurStyle internal constructor() {
    internal var rayon: Dp = 20.dp
    internal var grain = 0f
    internal var effets = emptyList<HazeColorEffect>()
    internal var repli: HazeColorEffect? = null

    fun blurRadius(r: Dp) { rayon = r }
    fun noiseFactor(f: Float) { grain = f }
    fun colorEffects(l: List<HazeColorEffect>) { effets = l }
    fun fallbackColorEffect(e: HazeColorEffect) { repli = e }

    internal fun enHaze() = HazeStyle(
        backgroundColor = Color.Unspecified, tints = effets.map { it.teinte }, blurRadius = rayon,
        noiseFactor = grain, fallbackTint = repli?.teinte ?: HazeTint.Unspecified,
    )
}

fun HazeBlurStyle(bloc: HazeBlurStyle.() -> Unit): HazeBlurStyle = HazeBlurStyle().apply(bloc)

fun Modifier.hazeBlur(input: HazeInput, style: HazeBlurStyle): Modifier = effet(input, style.enHaze())
