/*
 * Holds shared composable labels for the note view: "Classer" in P.accent, "Annuler" in the
 * default text colour, and a "Dossier" title in P.texteFort, each passed through t.
 */
package ca.melriria.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ca.melriria.t

/**
 * The two RowScope lambdas can only be placed inside a row block, while the plain one fits any
 * composable slot.
 */
internal object `ComposableSingletons$NoteUiKt` {
  /**
   * ComposableSingletons$NoteUiKt.lambda$308358692.<anonymous> (NoteUi.kt:217)
   */
  internal var `lambda$308358692`: @Composable RowScope.() -> Unit = {
    Text(t("Classer"), color = P.accent)
  }

  /**
   * ComposableSingletons$NoteUiKt.lambda$-1632223322.<anonymous> (NoteUi.kt:219)
   */
  internal var `lambda$-1632223322`: @Composable RowScope.() -> Unit = {
    Text(t("Annuler"))
  }

  /**
   * ComposableSingletons$NoteUiKt.lambda$1796716523.<anonymous> (NoteUi.kt:195)
   */
  internal var `lambda$1796716523`: @Composable () -> Unit = {
    Text(text = t("Dossier"), color = P.texteFort)
  }
}
