/*
 * Stand-in for the Haze 2 glass API that Flou.kt calls (not served for Android here): a glass style
 * and a modifier that hands on to haze-android 1.7.3's hazeEffect, clipped to the style's shape,
 * with its specular sheen and edge shadow drawn over it.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.effet

class GlassStyle private constructor(
    internal var forme: Shape = RectangleShape,
    internal var teinte: Color = Color.Transparent,
    internal var brillance: Float = 0f,
    internal var ombreBord: Color = Color.Transparent,
) {
    fun shape(s: Shape) { forme = s }
    fun tint(c: Color) { teinte = c }
    fun specularIntensity(f: Float) { brillance = f }
    fun edgeShadow(c: Color) { ombreBord = c }

    /** Une copie de ce style, changée par [bloc]. */
    fun then(bloc: GlassStyle.() -> Unit) = GlassStyle(forme, teinte, brillance, ombreBord).apply(bloc)

    companion object {
        val Regular = GlassStyle()
    }
}

fun Modifier.hazeGlass(input: HazeInput, style: GlassStyle): Modifier =
    clip(style.forme)
        .effet(input, HazeStyle(backgroundColor = Color.Unspecified, tints = listOf(HazeTint(style.teinte)),
            blurRadius = 20.dp, noiseFactor = 0f, fallbackTint = HazeTint(style.teinte)))
        .drawWithContent {
            drawContent()
            drawRect(Brush.verticalGradient(listOf(Color.White.copy(alpha = style.brillance), Color.Transparent, style.ombreBord)))
        }
