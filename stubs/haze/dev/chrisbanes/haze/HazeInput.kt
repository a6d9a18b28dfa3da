/*
 * Stand-in for the Haze 2 input API that Flou.kt calls (Haze 2 is not served for Android here):
 * what an effect blurs, and which source areas it takes. It hands on to haze-android 1.7.3.
 */
package dev.chrisbanes.haze

/** Ce qu'un effet embue : les sources d'un état, filtrées par une sélection. */
sealed interface HazeInput {
    class Sources(val state: HazeState, val selection: HazeSourceSelection) : HazeInput
}

/** Les zones sources qu'un effet accepte. */
fun interface HazeSourceSelection {
    fun accepte(zone: HazeArea): Boolean

    /** Les sources derrière l'effet, retenues par [where]. */
    object Behind {
        fun where(filtre: (HazeArea) -> Boolean) = HazeSourceSelection { filtre(it) }
    }
}

/** Passe à haze-android 1.7.3 : son hazeEffect, limité aux zones que la sélection accepte. */
@OptIn(ExperimentalHazeApi::class)
internal fun androidx.compose.ui.Modifier.effet(input: HazeInput, style: HazeStyle) = when (input) {
    is HazeInput.Sources -> hazeEffect(input.state, style) { canDrawArea = input.selection::accepte }
}
