/*
 * Holds shared composable content for the settings screen: a column of three language choices, a
 * flow row of sync actions, a column wrapping ChoixIcone, and an about row. Each language row
 * compares Langue.choix with its own code ("auto", "fr" or "en") to decide whether it shows as
 * selected, and calls Langue.choisir with that code on click. Because the comparison runs on every
 * composition, the selected mark follows whatever choice is stored. "Français" and "English" are
 * written out directly with an empty subtitle, while only the automatic entry goes through t.
 */
package ca.melriria.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ca.melriria.Depot
import ca.melriria.Langue
import ca.melriria.Synchro
import ca.melriria.t

/**
 * Dividers are inset 52 dp on the leading side only, so they start 52 dp in and run to the
 * trailing edge. The about row passes false and an empty click handler, so it never shows as
 * selected and a tap does nothing.
 */
internal object `ComposableSingletons$ReglagesKt` {
  /**
   * ComposableSingletons$ReglagesKt.lambda$-273779960.<anonymous> (Reglages.kt:132)
   */
  internal var `lambda$-273779960`: @Composable ColumnScope.() -> Unit = {
      ChoixRangee(Icones.langues, t("Automatique"),
        t("La langue du téléphone"), Langue.choix == "auto") { Langue.choisir("auto") }
      HorizontalDivider(modifier = Modifier.padding(52.dp, 0.dp, 0.dp, 0.dp),
        color = P.traitFin)
      ChoixRangee(Icones.langues, "Français", "", Langue.choix == "fr") { Langue.choisir("fr") }
      HorizontalDivider(modifier = Modifier.padding(52.dp, 0.dp, 0.dp, 0.dp),
        color = P.traitFin)
      ChoixRangee(Icones.langues, "English", "", Langue.choix == "en") { Langue.choisir("en") }
  }

  /**
   * ComposableSingletons$ReglagesKt.lambda$1328722161.<anonymous> (Reglages.kt:155)
   */
  @OptIn(ExperimentalLayoutApi::class)
  internal var `lambda$1328722161`: @Composable FlowRowScope.() -> Unit = {
      Bouton(t("Synchroniser"), primary = true) {
    // Synchro.maintenant runs before the notice is posted, so if this call throws, the "Synchro
    // lancée" message is never shown.
    Synchro.maintenant()
    // The notice text goes through t like the button labels. The unpair button calls
    // Depot.dejumeler directly, with no message of its own.
    Depot.annoncer(t("Synchro lancée"))
  }
      Bouton(t("Se déjumeler"), danger = P.danger) { Depot.dejumeler() }
  }

  /**
   * ComposableSingletons$ReglagesKt.lambda$-1285545169.<anonymous> (Reglages.kt:195)
   */
  internal var `lambda$-1285545169`: @Composable ColumnScope.() -> Unit = {
      ChoixIcone()
  }

  /**
   * ComposableSingletons$ReglagesKt.lambda$-1049866994.<anonymous> (Reglages.kt:200)
   */
  internal var `lambda$-1049866994`: @Composable ColumnScope.() -> Unit = {
      ChoixRangee(Icones.info, "Melriria 0.1.0",
        t("Par Alex Martin"), false) { }
  }
}
