/*
 * Draws a bottom status bar that totals words across all notes and counts checked tasks over all
 * tasks, reading Depot.notes directly. Four LaunchedEffects run beside the layout. The first
 * records each rise in words and eases the shown count toward the new total. The second fades the
 * "+N" label of that rise over 1.8 seconds. The third clears Depot.toast after 2.6 seconds, and
 * the fourth polls etatSynchro every second. The right end shows the toast when set, otherwise the
 * sync state if it is not empty.
 */
package ca.melriria.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.melriria.Analyse
import ca.melriria.Depot
import ca.melriria.t
import kotlin.math.round
import kotlin.math.sign

/** Barre de score : mots, cases cochées, puis toast ou état de synchro. */
@Composable
private fun BarreScore() {
    // comptage relu de l'état même : l'éditeur le modifie en direct.
    val mots = remember(Depot.notes) {
        // Adds up word counts of each note's title and body; it is recomputed only when the
        // Depot.notes key changes.
        Depot.notes.sumOf { Analyse.mots(it.title) + Analyse.mots(it.body) }
    }
    val taches = remember(Depot.notes) {
        Depot.notes.flatMap { Analyse.taches(it.body) }
    }
    val faites = taches.count { it.faite }
    // compteur défilant : rejoint la valeur par pas décroissants jusqu'au repos.
    var affiche by remember { mutableStateOf(mots.toDouble()) }

    // +N en vert à côté du compteur à chaque salve d'écriture, puis s'efface.
    var gain by remember { mutableStateOf<Pair<Int, Long>?>(null) }
    var avant by remember { mutableStateOf(mots) }
    // note le gain, puis fait défiler l'affichage vers le nouveau total.
    LaunchedEffect(mots) {
        // A rise is recorded only if the previous total was above zero, so the first count after
        // loading shows no "+N". The timestamp makes each Pair a new key for the fade effect, even
        // when two gains have the same size.
        if (mots > avant && avant > 0) gain = Pair(mots - avant, System.currentTimeMillis())
        avant = mots
        // Restarts whenever mots changes, continuing from the current affiche. From 100 to 200,
        // the first step gives 100 + 12 + 0.4 = 112.4, then about every 16 ms.
        while (true) {
            val ecart = mots - affiche
            // Within half a word of the target, it snaps exactly onto it and stops.
            if (kotlin.math.abs(ecart) < 0.5) { affiche = mots.toDouble(); break }
            // The fixed 0.4 keeps the last steps from shrinking toward zero, which would make the
            // 12% share alone crawl near the target.
            val v = affiche + ecart * 0.12 + ecart.sign * 0.4
            // If the step would cross the target, the sign of the remaining gap flips, so it lands
            // on the target instead.
            affiche = if ((mots - v).sign == ecart.sign) v else mots.toDouble()
            kotlinx.coroutines.delay(16)
        }
    }
    var fondu by remember { mutableStateOf(0f) }
    LaunchedEffect(gain) {
        val (_, t0) = gain ?: return@LaunchedEffect
        while (true) {
            // Elapsed share of 1800 ms, so 900 ms gives alpha 0.5; from 1800 ms onward fondu is 0
            // and the loop ends.
            val e = (System.currentTimeMillis() - t0) / 1800f
            if (e >= 1f) { fondu = 0f; break }
            fondu = 1f - e
            kotlinx.coroutines.delay(32)
        }
    }

    // constante ré-émise à chaque toast : la clé change même quand deux
    // messages identiques se suivent (deux « Inscrit » de suite).
    LaunchedEffect(Depot.toastNo) {
        // A new toast changes toastNo and cancels this delay, so each toast gets its own full 2600
        // ms.
        if (Depot.toast != null) {
            kotlinx.coroutines.delay(2600)
            Depot.toast = null
        }
    }
    // état de synchro rafraîchi chaque seconde.
    var etat by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        // Runs for as long as the bar stays composed.
        while (true) { etat = etatSynchro(); kotlinx.coroutines.delay(1000) }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .background(P.barre)
            .drawBehind {
                // Draws a 1 dp rule along the top edge, behind the content.
                drawLine(
                    P.traitFin, Offset(0f, 0f), Offset(size.width, 0f),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            .navigationBarsPadding()
    ) {
        Row(
            Modifier.fillMaxWidth().height(38.dp).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icones.crayon, null, Modifier.size(15.dp), tint = P.accent)
            Text(
                entier(round(affiche).toInt().coerceAtLeast(0)), color = P.texteFort,
                fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
            Text(t("mots"), color = P.textePale, fontSize = 14.sp)
            gain?.let { (n, _) ->
                if (fondu > 0f) {
                    Text(
                        "+$n", color = P.succes.copy(alpha = fondu),
                        fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Icon(Icones.caseCochee, null, Modifier.size(15.dp), tint = P.succes)
            Text(
                "${entier(faites)}/${entier(taches.size)}", color = P.texteFort,
                fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
            Text(t("tâches"), color = P.textePale, fontSize = 14.sp)
            // Takes the free width, pushing the toast or sync state to the right end.
            Spacer(Modifier.weight(1f))
            val toast = Depot.toast
            // A toast takes priority over the sync state.
            if (toast != null) {
                Text(
                    toast,
                    Modifier.clip(forme(6.dp)).background(P.choisi)
                        .padding(horizontal = 10.dp, vertical = 2.dp),
                    color = P.texteFort, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            } else if (etat.isNotEmpty()) {
                Icon(Icones.synchro, null, Modifier.size(12.dp), tint = P.textePale)
                Text(
                    etat, color = P.textePale, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
