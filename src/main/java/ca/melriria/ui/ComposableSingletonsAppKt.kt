/*
 * Holds ready-made composable lambdas for the main screen: the score bar, the menu button, button
 * labels, the dimmed veil and drawer panel, and empty-state and spacer rows for lazy lists. Each
 * lambda sits in a var on one object, so every caller reuses the same lambda instance instead of
 * building one on each composition. The drawer pieces share Depot.tiroir. The menu button sets it
 * to true, and a tap on the veil sets it to false. The drawer panel swallows its own taps so they
 * never fall through to the veil beneath it. The 88 dp spacers leave blank room after the last
 * item of a list.
 */
package ca.melriria.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ca.melriria.Depot
import ca.melriria.t

/**
 * Each field's receiver scope (none, RowScope, AnimatedVisibilityScope or LazyItemScope) decides
 * which layout block may invoke it, so a LazyItemScope lambda can only be used as an item of a
 * lazy list.
 */
internal object `ComposableSingletons$AppKt` {
  /**
   * ComposableSingletons$AppKt.lambda$-10316193.<anonymous> (App.kt:96)
   */
  internal var `lambda$-10316193`: @Composable () -> Unit = {
    BarreScore()
  }

  /**
   * ComposableSingletons$AppKt.lambda$-753341407.<anonymous> (App.kt:138)
   */
  internal var `lambda$-753341407`: @Composable () -> Unit = {
    IconeBouton(Icones.menu, t("Menu"), P.iconeBarre) { Depot.tiroir = true }
  }

  /**
   * ComposableSingletons$AppKt.lambda$-1540712528.<anonymous> (App.kt:142)
   */
  internal var `lambda$-1540712528`: @Composable RowScope.() -> Unit = {
    Text(t("Vider la corbeille"), color = P.danger)
  }

  /**
   * ComposableSingletons$AppKt.lambda$-1254431166.<anonymous> (App.kt:170)
   */
  internal var `lambda$-1254431166`: @Composable RowScope.() -> Unit = {
    Text(t("Annuler"))
  }

  /**
   * ComposableSingletons$AppKt.lambda$-738107054.<anonymous> (App.kt:283)
   */
  internal var `lambda$-738107054`: @Composable AnimatedVisibilityScope.() -> Unit = {
      val modifier:  Modifier = Modifier
          .fillMaxSize()
          .background(Color.Black.copy(0.3f))
      var source:  MutableInteractionSource = remember {
      	// remember keeps one MutableInteractionSource across recompositions of the veil, so press
      	// state is not lost when the veil recomposes. With indication set to null, a tap on the 30
      	// % black full-screen layer closes the drawer without showing any ripple.
      	MutableInteractionSource()
      }
      Box(
          modifier = modifier.clickable(
              source,
              indication = null as Indication?
          ) { Depot.tiroir = false }
      )
  }

  /**
   * ComposableSingletons$AppKt.lambda$-5040389.<anonymous> (App.kt:293)
   */
  internal var `lambda$-5040389`: @Composable AnimatedVisibilityScope.() -> Unit = {
      var modifier:  Modifier = verreTiroir(Modifier.width(300.dp).fillMaxHeight())
      modifier = modifier.drawBehind {
      	// The line is drawn at x = size.width, from y 0 to y = size.height, so it runs down the
      	// right edge of the 300 dp panel. The 1 dp stroke goes through toPx so its pixel width
      	// matches the screen density.
      	drawLine(
      	    color = P.traitFin,
      	    strokeWidth = 1.dp.toPx(),
      	    start = Offset(size.width, 0.0f),
      	    end = Offset(size.width, size.height)
    	)
    }
      var source:  MutableInteractionSource = remember {
      	MutableInteractionSource()
      }
      // Le clic vide empêche les touches de traverser le tiroir jusqu'au voile.
      var modifierTiroir:  Modifier = modifier.clickable(
          source,
          indication = null as Indication?
      ) { }
          .statusBarsPadding()
          .navigationBarsPadding()
          .padding(horizontal = 10.dp)
      var horizontalAlignment:  Alignment.Horizontal = Alignment.Companion.Start
      Column(
          modifier = modifierTiroir,
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = horizontalAlignment
      ) {
      	// clickable comes before the status-bar, navigation-bar and 10 dp horizontal padding in
      	// the modifier chain, so the padded margins also absorb taps. ContenuTiroir is then laid
      	// out from the top and aligned to the start side.
      	ContenuTiroir()
    }
  }

  /**
   * ComposableSingletons$AppKt.lambda$-208898855.<anonymous> (App.kt:417)
   */
  internal var `lambda$-208898855`: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = t("Aucune note"),
        modifier = Modifier.padding(32.dp),
        color = P.textePale,
        fontSize = 14.sp
    )
  }

  /**
   * ComposableSingletons$AppKt.lambda$929131092.<anonymous> (App.kt:421)
   */
  internal var `lambda$929131092`: @Composable LazyItemScope.() -> Unit = {
      Spacer(modifier = Modifier.height(88.dp))
  }

  /**
   * ComposableSingletons$AppKt.lambda$1791257827.<anonymous> (App.kt:520)
   */
  internal var `lambda$1791257827`: @Composable LazyItemScope.() -> Unit = {
      Text(
          text =
            t("Rien d'échu. Les tâches - [ ] avec une date (« demain », « vendredi 17 h », « 15 déc ») apparaissent ici."),
          modifier = Modifier.padding(16.dp),
          color = P.textePale,
          fontSize = 14.sp
      )
  }

  /**
   * ComposableSingletons$AppKt.lambda$1437972318.<anonymous> (App.kt:537)
   */
  internal var `lambda$1437972318`: @Composable LazyItemScope.() -> Unit = {
      Spacer(modifier = Modifier.height(88.dp))
  }
}
