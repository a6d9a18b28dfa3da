/*
 * Supplies the blur-behind effects for the app's bars, drawer, dimming veil and floating button,
 * built on the Haze library. Screens tag their content with sourceFlou into a HazeState passed
 * down through LocalFlou. barreFloutee, verreTiroir, voileFlou and verreClair read that state and
 * blur only sources keyed "liste" or "fond". When LocalFlou holds null, each of them paints a
 * plain background instead. Separately, rememberApparition turns a condition read from scroll
 * state into an animated 0 to 1 value, which fonduBords uses to fade a list's top edge through a
 * DstIn mask.
 */
package ca.melriria.ui

import android.os.Build
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ca.melriria.t
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeSourceSelection
import dev.chrisbanes.haze.blur.HazeBlurStyle
import dev.chrisbanes.haze.blur.HazeColorEffect
import dev.chrisbanes.haze.blur.hazeBlur
import dev.chrisbanes.haze.glass.GlassStyle
import dev.chrisbanes.haze.glass.hazeGlass
import dev.chrisbanes.haze.hazeSource
import kotlinx.coroutines.flow.collectLatest

/**
 * Le flou par arrière-plan. Le contenu sous les barres est peint dans un état
 * partagé ; chaque barre y applique son propre verre. Là où le flou manque,
 * hazeBlur se replie sur un aplat semi-transparent.
 *
 * Les écrans marquent leur contenu par une étiquette ([FLOU_FOND], [FLOU_LISTE])
 * via sourceFlou, et les barres décident ce qu'elles embuent.
 */
// État partagé entre la source (le contenu qui défile) et les verres. Consommé
// par chaque barre.
val LocalFlou = staticCompositionLocalOf<HazeState?> { null }

// Étiquette de la liste.
const val FLOU_LISTE = "liste"

// Étiquette du fond.
const val FLOU_FOND = "fond"

// Les sources qu'une barre embue : la liste et le fond seulement.
val SELECTION_LISTE = HazeSourceSelection.Behind.where { it.key == FLOU_LISTE || it.key == FLOU_FOND }

// Rendu des barres du haut et du bas : un flou doux et un voile presque dense
// du fond.
private val STYLE_BARRE = HazeBlurStyle {
    // The fallback tint is denser than the live tint (0.94 against 0.68), so content seen through
    // a bar that cannot blur is hidden more.
    blurRadius(24.dp)
    noiseFactor(0.05f)
    colorEffects(listOf(HazeColorEffect.tint(voileBarre(0.68f))))
    fallbackColorEffect(HazeColorEffect.tint(voileBarre(0.94f)))
}

// Rendu du tiroir : un flou un peu plus marqué et un voile plus dense.
private val STYLE_TIROIR = HazeBlurStyle {
    // Each value sits a little above STYLE_BARRE (28 against 24 dp, 0.74 against 0.68 alpha), so
    // the drawer reads as a heavier pane than the bars.
    blurRadius(28.dp)
    noiseFactor(0.06f)
    colorEffects(listOf(HazeColorEffect.tint(voileBarre(0.74f))))
    fallbackColorEffect(HazeColorEffect.tint(voileBarre(0.96f)))
}

// Rendu du voile : un flou léger assombri de noir.
private val STYLE_VOILE = HazeBlurStyle {
    // The tint is plain black rather than voileBarre, so it darkens the same way whatever the menu
    // colour is.
    blurRadius(18.dp)
    noiseFactor(0.04f)
    colorEffects(listOf(HazeColorEffect.tint(Color.Black.copy(alpha = 0.28f))))
    fallbackColorEffect(HazeColorEffect.tint(Color.Black.copy(alpha = 0.55f)))
}

// Durée et hauteur du fondu du haut des listes.
private const val DUREE_OMBRE_HAUT = 150
/**
 * HAUTEUR_OMBRE_HAUT is the band that fonduBords masks at the top. DUREE_OMBRE_HAUT, in
 * milliseconds, becomes rememberApparition's dureeMs.
 */
private val HAUTEUR_OMBRE_HAUT = 28.dp

// La pastille flottante (bouton Nouveau). L'alpha fait le verre.
private val STYLE_CLAIR = GlassStyle.Regular.then {
    // The 16 dp corners match verreClair's default shape and the corner radius of the border it
    // strokes.
    shape(RoundedCornerShape(16.dp))
    // This 0.10 white tint is lighter than the 0.16 white background verreClair paints below
    // Android 12, where no blur adds body.
    tint(Color.White.copy(alpha = 0.10f))
    // Deux brillances : le reflet, et l'ombre sous la bordure.
    specularIntensity(0.45f)
    edgeShadow(Color.Black.copy(alpha = 0.22f))
}

/** Le voile d'une barre : la teinte du menu, à peine tirée vers l'accent. */
private fun voileBarre(opacite: Float) = lerp(P.menu, P.accent, 0.05f).copy(alpha = opacite)

/**
 * Marque ce contenu comme source du flou, sous la clé [cle]. Sans état, ne fait
 * rien. [z] ordonne les sources entre elles.
 */
fun Modifier.sourceFlou(etat: HazeState?, cle: String, z: Float = 1f): Modifier =
    if (etat == null) this else hazeSource(etat, z, cle)

/** Une barre en verre. */
@Composable
fun Modifier.barreFloutee(
    selection: HazeSourceSelection = SELECTION_LISTE,
    opaque: Color = P.liste,
): Modifier {
    // The state comes from the nearest LocalFlou provider, whose default is null, so a bar outside
    // any provider takes the fallback branch.
    val etat = LocalFlou.current
    // In the fallback, a fully transparent opaque colour such as Color.Transparent returns the
    // modifier unchanged instead of adding an empty background.
    return when {
        // Hors flou : l'aplat opaque, s'il en a un.
        etat == null -> if (opaque.alpha > 0f) this.background(opaque) else this
        else -> this.hazeBlur(HazeInput.Sources(etat, selection), STYLE_BARRE)
    }
}

/** Le fond du tiroir : flou et voile dense. */
@Composable
fun Modifier.verreTiroir(): Modifier {
    val etat = LocalFlou.current
    return when {
        // Unlike barreFloutee, this fallback always paints P.liste, whatever its alpha.
        etat == null -> this.background(P.liste)
        else -> this.hazeBlur(HazeInput.Sources(etat, SELECTION_LISTE), STYLE_TIROIR)
    }
}

/**
 * Un voile de flou sur le fond : le fond reste visible mais assombri, si bien
 * qu'un panneau par-dessus se lit sans se battre contre le texte. Hors flou, un
 * voile noir.
 */
@Composable
fun Modifier.voileFlou(): Modifier {
    val etat = LocalFlou.current
    return when {
        // Without blur the black is denser than STYLE_VOILE's live tint (0.55 against 0.28), since
        // nothing softens the text behind it.
        etat == null -> this.background(Color.Black.copy(alpha = 0.55f))
        else -> this.hazeBlur(HazeInput.Sources(etat, SELECTION_LISTE), STYLE_VOILE)
    }
}

/**
 * Une part d'un élément, de 0 (absent) à 1 (là), animée. [condition] donne la
 * valeur de départ, puis est suivie par snapshotFlow.
 */
@Composable
fun rememberApparition(dureeMs: Int = 180, condition: () -> Boolean): State<Float> {
    // rememberUpdatedState lets the long-lived effect always call the latest condition lambda,
    // without restarting when the caller passes a new lambda on each recomposition.
    val derniere = rememberUpdatedState(condition)
    // The Animatable starts at the condition's current answer, so an element already visible on
    // first composition shows at 1 without animating in.
    val anime = remember { Animatable(if (condition()) 1f else 0f) }
    // Keyed on Unit, the effect runs once for the composable's lifetime, and changes reach it only
    // through snapshotFlow.
    LaunchedEffect(Unit) {
        // snapshotFlow re-evaluates the lambda when a state it reads changes and emits only
        // distinct values. collectLatest cancels a running animateTo when the condition flips. For
        // example, flipping to false at 0.5 animates from 0.5 to 0 over the full dureeMs.
        snapshotFlow { derniere.value() }.collectLatest { oui ->
            anime.animateTo(if (oui) 1f else 0f, tween(dureeMs))
        }
    }
    // Callers get a read-only State. fonduBords reads it only inside its layer and draw lambdas,
    // so an animating value touches just those phases.
    return anime.asState()
}

/** Le fondu du haut que prend une liste remontée sous les vitres. */
@Composable
fun Modifier.ombreHaut(etat: LazyListState): Modifier =
    fonduBords(
        HAUTEUR_OMBRE_HAUT,
        rememberApparition(DUREE_OMBRE_HAUT) {
            // A later first item or a partial scroll of the first both count as scrolled. Only
            // index 0 at offset 0 fades the shade out.
            etat.firstVisibleItemIndex != 0 || etat.firstVisibleItemScrollOffset != 0
        },
    )

/** Idem pour un contenu qui défile d'un bloc. */
@Composable
fun Modifier.ombreHaut(etat: ScrollState): Modifier =
    fonduBords(
        HAUTEUR_OMBRE_HAUT,
        rememberApparition(DUREE_OMBRE_HAUT) { etat.value != 0 },
    )

/**
 * Estompe les bords haut et bas d'un panneau qui défile, par un masque DstIn.
 *
 * Chaque bord a l'intensité de SA trace : ombreHaut ne déclare que le haut. Au
 * repos aucun DstIn ne tourne.
 */
fun Modifier.fonduBords(
    hauteur: Dp,
    hautVisible: State<Float>?,
    basVisible: State<Float>? = null,
): Modifier =
    this
        .graphicsLayer {
            // Le DstIn ne doit effacer que le contenu du panneau : il lui faut une
            // couche à part, créée seulement pendant un fondu.
            compositingStrategy = when {
                (hautVisible?.value ?: 0f) > 0f -> CompositingStrategy.Offscreen
                (basVisible?.value ?: 0f) > 0f -> CompositingStrategy.Offscreen
                else -> CompositingStrategy.Auto
            }
        }
        .drawWithCache {
            // The pixel height is computed when the cache is built, not on every frame.
            val hauteurPx = hauteur.toPx()
            // The visibility states are read here, inside onDrawWithContent, so an animating value
            // triggers a redraw without rebuilding the cache.
            onDrawWithContent {
                // Content is drawn first because DstIn keeps the destination scaled by the mask's
                // alpha, so the rectangles below thin out pixels that are already drawn.
                drawContent()
                val haut = hautVisible?.value ?: 0f
                // Worked case: at haut = 0.25 the gradient runs from alpha 0.75 at the top to 1 at
                // hauteurPx, so the top row keeps 75% of its alpha. At haut = 1 the top row
                // vanishes. Below hauteurPx nothing is drawn, so that content is untouched.
                if (haut > 0f) {
                    // Fondu du bord haut : effacé en haut selon la trace, plein en bas.
                    drawRect(
                        brush = Brush.verticalGradient(
                            listOf(Color.Black.copy(alpha = 1f - haut), Color.Black),
                            startY = 0f,
                            endY = hauteurPx,
                        ),
                        size = Size(size.width, hauteurPx),
                        blendMode = BlendMode.DstIn,
                    )
                }
                val bas = basVisible?.value ?: 0f
                if (bas > 0f) {
                    // debut places the band at the bottom. For example, with a 400 px panel and 28
                    // dp at density 2 (56 px), the mask covers 344 to 400.
                    val debut = size.height - hauteurPx
                    // Fondu du bord bas, en miroir.
                    drawRect(
                        brush = Brush.verticalGradient(
                            listOf(Color.Black, Color.Black.copy(alpha = 1f - bas)),
                            startY = debut,
                            endY = size.height,
                        ),
                        topLeft = Offset(0f, debut),
                        size = Size(size.width, hauteurPx),
                        blendMode = BlendMode.DstIn,
                    )
                }
            }
        }

/**
 * Le verre clair des boutons flottants : ombre légère, verre, reflet vertical et
 * bordure lumineuse.
 */
fun Modifier.verreClair(etat: HazeState?, forme: Shape = RoundedCornerShape(16.dp)): Modifier =
    this
        // L'ombre, posée avant le clip.
        .shadow(elevation = 8.dp, shape = forme, clip = false, ambientColor = Color.Black.copy(alpha = 0.3f), spotColor = Color.Black.copy(alpha = 0.4f))
        .then(
            // hazeGlass porte sur RenderEffect (Android 12+). Au-dessous, le même
            // verre tient par un fond translucide, sans flou.
            if (etat != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                Modifier.hazeGlass(HazeInput.Sources(etat, SELECTION_LISTE), STYLE_CLAIR)
            else Modifier.background(Color.White.copy(alpha = 0.16f), forme)
        )
        // Le reflet vitreux, peint par-dessus le flou.
        .clip(forme)
        .drawWithCache {
            // bord is the stroke width. The border is inset by half of it so the whole line falls
            // inside the clip.
            val bord = 1.dp.toPx()
            // Stops at 0, 0.5 and 1 make the border brightest at the top, faint at mid-height and
            // a little brighter again at the bottom.
            val reflet = Brush.verticalGradient(
                0f to Color.White.copy(alpha = 0.45f),
                0.5f to Color.White.copy(alpha = 0.08f),
                1f to Color.White.copy(alpha = 0.18f),
            )
            // This gradient spans only the top 45% of the height and reaches transparent at its
            // end. It is drawn in a rectangle of that same height.
            val refletHaut = Brush.verticalGradient(
                listOf(Color.White.copy(alpha = 0.25f), Color.Transparent),
                startY = 0f, endY = size.height * 0.45f,
            )
            // Both highlights are drawn inside the clip set just before, so the top band follows
            // the rounded corners.
            onDrawWithContent {
                // Reflet vitreux en haut
                drawRect(brush = refletHaut, size = Size(size.width, size.height * 0.45f))
                // Bordure lumineuse
                drawRoundRect(
                    brush = reflet,
                    topLeft = Offset(bord / 2, bord / 2),
                    size = Size(size.width - bord, size.height - bord),
                    cornerRadius = CornerRadius(16.dp.toPx() - bord / 2),
                    style = Stroke(bord),
                )
                // drawContent runs last, so whatever follows verreClair in the chain paints over
                // these highlights. In BoutonNouveau, that means the accent background and the
                // icon.
                drawContent()
            }
        }

/** Le bouton d'action flottant (Nouveau), en verre clair. */
@Composable
fun BoutonNouveau(description: String = t("Nouvelle note"), onClick: () -> Unit) {
    // Rétrécit à la pression.
    val interaction = remember { MutableInteractionSource() }
    // collectIsPressedAsState watches the same interaction source that clickable receives, so
    // presses on the button drive the scale.
    val presse by interaction.collectIsPressedAsState()
    // The medium-bouncy spring overshoots slightly around 1 on release, instead of settling flat.
    val echelle by animateFloatAsState(
        targetValue = if (presse) 0.9f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium),
        label = "echelle",
    )
    // One shape is shared by the outer shadow and verreClair, so the halo, glass, clip and border
    // line up.
    val forme = RoundedCornerShape(16.dp)
    // Le halo lumineux est peint à part, derrière le verre.
    val etat = LocalFlou.current
    // Modifier order matters here. graphicsLayer comes first, so the scale applies to everything
    // after it, including shadows, glass and ripple. size precedes the shadows, so they take the
    // 56 dp bounds.
    Box(
        modifier = Modifier
            .graphicsLayer {
                scaleX = echelle
                scaleY = echelle
            }
            // Bords lumineux autour du verre
            .size(56.dp)
            .shadow(elevation = 2.dp, shape = forme, clip = false, ambientColor = Color.White, spotColor = Color.White.copy(alpha = 0.2f))
            .verreClair(etat, forme)
            .background(P.accent.copy(alpha = 0.35f))
            .clickable(
                interactionSource = interaction,
                indication = ripple(color = Color.White),
                onClick = onClick,
            )
            .semantics { role = Role.Button },
        contentAlignment = Alignment.Center,
    ) {
        // The icon's contentDescription carries description, the label accessibility services read
        // for this button.
        Icon(Icons.Filled.Add, contentDescription = description, tint = Color.White, modifier = Modifier.size(28.dp))
    }
}
