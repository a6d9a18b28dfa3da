/*
 * Draws one drawer entry whose background, icon tint and label colour switch together when actif
 * is true, with retrait shifting the whole row right.
 */
package ca.melriria.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Drawer row: an icon, a label and an optional count inside a clickable, padded box.
@Composable
private fun ElementTiroir(
    icone: ImageVector,
    libelle: String,
    compte: Int?,
    actif: Boolean,
    retrait: Int = 0,
    onClick: () -> Unit,
) {
    // Clip comes before background so the highlight takes the shape from forme, and clickable
    // comes before padding so the whole padded area responds to taps; a retrait of 16 gives a
    // start padding of 26.dp.
    Row(
        Modifier.fillMaxWidth().clip(forme(10.dp))
            .background(if (actif) P.choisi.copy(alpha = 0.85f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(start = (10 + retrait).dp, top = 10.dp, end = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label beside it already names the entry.
        Icon(icone, contentDescription = null, Modifier.size(19.dp), tint = if (actif) P.texteFort else P.icone)
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the label all leftover width, pushing the count to the end; long labels
        // stay on one ellipsized line.
        Text(libelle, color = if (actif) P.texteFort else P.texte, fontSize = 15.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false, modifier = Modifier.weight(1f))
        // Only null hides the count; zero still shows "0".
        if (compte != null) Text("$compte", color = P.textePale, fontSize = 13.sp)
    }
}
