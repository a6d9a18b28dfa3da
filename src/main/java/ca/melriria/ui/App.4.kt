/*
 * Builds the sync status label and an animated side drawer, both driven by shared state in Depot
 * and Synchro. etatSynchro turns the space-separated Synchro.etat into a short label, and Tiroir
 * shows a fading scrim plus a sliding panel while Depot.tiroir is true.
 */
package ca.melriria.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import ca.melriria.Depot
import ca.melriria.Langue
import ca.melriria.Synchro
import ca.melriria.t

/** Libellé d'état de la synchro : vide sans coffre, sinon résumé, erreur ou recherche. */
fun etatSynchro(): String {
    // The label stays empty whenever Synchro.coffre(Depot.m) returns null.
    Synchro.coffre(Depot.m) ?: return ""
    // limit = 4 keeps spaces inside the fourth field, so "ok 3 5 a b" splits into ["ok","3","5","a
    // b"] and displays "a b · 3/5".
    val p = Synchro.etat.split(' ', limit = 4)
    // Missing fields fall back to "" or "0", and any other first word, including an empty state,
    // shows the searching text.
    return when (p.firstOrNull()) {
        "ok" -> if (Langue.anglais) {
            // « <champ 3> · <champ 1>/<champ 2> »
            "${p.getOrElse(3) { "" }} · ${p.getOrElse(1) { "0" }}/${p.getOrElse(2) { "0" }}"
        } else {
            // Même format qu'en anglais
            "${p.getOrElse(3) { "" }} · ${p.getOrElse(1) { "0" }}/${p.getOrElse(2) { "0" }}"
        }
        "err" -> t("Synchro : erreur")
        else -> t("Cherche…")
    }
}

/** Tiroir latéral : voile en fondu et panneau glissant depuis la gauche. */
@Composable
private fun Tiroir() {
    // Scrim and panel follow the same flag, so they appear and disappear together, though with
    // different durations.
    AnimatedVisibility(
        visible = Depot.tiroir,
        enter = fadeIn(tween(180)),
        exit = fadeOut(tween(160)),
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)))
    }
    AnimatedVisibility(
        visible = Depot.tiroir,
        enter = slideInHorizontally(tween(220)) { -it },
        exit = slideOutHorizontally(tween(180)) { -it },
    ) {
        Box(Modifier.fillMaxHeight())
    }
}
