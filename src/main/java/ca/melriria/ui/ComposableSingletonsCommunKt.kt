/*
 * Holds two empty composable lambdas, one plain and one with a RowScope receiver, shared wherever
 * a caller needs content that draws nothing.
 */
package ca.melriria.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$CommunKt` {
  /**
   * Contenu vide (Commun.kt:60).
   */
  internal var `lambda$-1874487362`: @Composable () -> Unit = {
  }

  /**
   * Contenu de rangée vide (Commun.kt:61).
   */
  internal var `lambda$20361760`: @Composable RowScope.() -> Unit = {
  }
}
