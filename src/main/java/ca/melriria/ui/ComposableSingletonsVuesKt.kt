/*
 * Holds shared composable rows for the list and grid views. These are trailing spacers for lazy
 * lists and grids, an empty-state line asking for a first note, and two action labels: "Ouvrir la
 * note" in P.accent and "Fermer" in P.texte. The spacers come in LazyItemScope and
 * LazyGridItemScope forms because each scope can only be used by its own kind of lazy container.
 * For that reason the grid keeps a separate copy even though its content matches the list spacers.
 */
package ca.melriria.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ca.melriria.t

/**
 * Most trailing spacers are 88 dp tall, but the last one is 40 dp, so the list that uses it ends
 * with less blank space than the others.
 */
internal object `ComposableSingletons$VuesKt` {
  /**
   * ComposableSingletons$VuesKt.lambda$-1869397023.<anonymous> (Vues.kt:172)
   */
  internal var `lambda$-1869397023`: @Composable LazyItemScope.() -> Unit = {
      Spacer(modifier = Modifier.height(88.dp))
  }

  /**
   * ComposableSingletons$VuesKt.lambda$594730479.<anonymous> (Vues.kt:187)
   */
  internal var `lambda$594730479`: @Composable LazyItemScope.() -> Unit = {
      Text(t("Rien encore. Écris ta première note!"),
        modifier = Modifier.padding(16.dp), color = P.textePale)
  }

  /**
   * ComposableSingletons$VuesKt.lambda$241444970.<anonymous> (Vues.kt:202)
   */
  internal var `lambda$241444970`: @Composable LazyItemScope.() -> Unit = {
      Spacer(modifier = Modifier.height(88.dp))
  }

  /**
   * ComposableSingletons$VuesKt.lambda$1349540969.<anonymous> (Vues.kt:272)
   */
  internal var `lambda$1349540969`: @Composable LazyGridItemScope.() -> Unit = {
      Spacer(modifier = Modifier.height(88.dp))
  }

  /**
   * ComposableSingletons$VuesKt.lambda$-39257498.<anonymous> (Vues.kt:313)
   */
  internal var `lambda$-39257498`: @Composable RowScope.() -> Unit = {
      Text(t("Ouvrir la note"), color = P.accent)
  }

  /**
   * ComposableSingletons$VuesKt.lambda$1734584417.<anonymous> (Vues.kt:315)
   */
  internal var `lambda$1734584417`: @Composable RowScope.() -> Unit = {
      Text(text = t("Fermer"), color = P.texte)
  }

  /**
   * ComposableSingletons$VuesKt.lambda$1746090713.<anonymous> (Vues.kt:362)
   */
  internal var `lambda$1746090713`: @Composable LazyItemScope.() -> Unit = {
      Spacer(modifier = Modifier.height(40.dp))
  }
}
