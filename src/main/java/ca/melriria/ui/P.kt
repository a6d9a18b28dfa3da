/*
 * Holds the app's named colours as opaque values built through c, which forces full alpha, so each
 * entry is written as a plain 0xRRGGBB hex. Theme.kt maps these fields onto the Material colour
 * scheme, and its modifiers and field colours read them directly. Object properties initialise top
 * to bottom, so every alias, such as tag or the bar entries, must stay below the field it copies.
 * Several names share one value, so changing a base colour also changes every alias that points to
 * it.
 */
package ca.melriria.ui

import androidx.compose.ui.graphics.Color

/**
 * Palette nommée de l'appli, en gris, couleur réservée à l'accent et aux statuts.
 * Theme.kt y puise le colorScheme Material.
 */
object P {
    // --- Arrière-plans & surfaces ---
    val fond = c(0x1C1C1E)          // app-bg
    val ecran = c(0x1C1C1E)         // screen-bg
    val barre = c(0x1C1C1E)         // bar-bg
    val liste = c(0x252527)         // list-bg
    val fil = c(0x000000)           // feed-bg
    val surface = c(0x2C2C2E)       // surface
    /**
     * Because this is fully transparent, Modifier.carte sees alpha 0 and draws no border at all,
     * so cards have no edge unless a caller passes another colour.
     */
    val bordCarte = Color.Transparent // elev-edge — bord des cartes (aucun en mode sombre)
    val filet = c(0x1C1C1E)         // divider
    val champ = c(0x333336)         // field-bg
    val choisi = c(0x3A3A3C)        // picked-bg — option choisie
    val survol = c(0x2E2E30)        // pressed-bg
    val traitFin = c(0x333335)      // hairline

    // --- Menus contextuels & interrupteurs ---
    val menu = c(0x2C2C2E)          // menu-bg
    val carte = c(0x1C1C1E)         // card-bg — même valeur que le fond d'écran
    val interrupteurEteint = c(0x48484A) // switch-off

    // --- Texte, par niveau d'importance ---
    val texteFort = c(0xFFFFFF)     // t-strong — emphase
    val texte = c(0xC7C7CC)         // t-body
    val textePale = c(0x8E8E93)     // t-muted
    val apercu = c(0xA0A0A5)        // t-preview (entre muted et body)
    val icone = c(0xA0A0A5)         // t-icon = t-preview
    // Titres : clair, lisible sur fond sombre.
    val titre = c(0xFFFFFF)

    // --- Accent (bleu) ---
    val accent = c(0x2F6BFF)
    val accentPlein = c(0x2F6BFF)   // accent-strong — surface remplie de l'accent
    /**
     * Taken straight from Color.White rather than through c, so it does not follow the accent and
     * stays white.
     */
    val surAccent = Color.White        // text-on-accent — texte sur fond d'accent

    // --- Expéditeur, tags et jour courant ---
    val expediteur = c(0xF08A6C)
    /**
     * Holds the same value as expediteur, so tags in notes, which TransfoNote colours with this
     * field, always match the sender colour.
     */
    val tag = expediteur            // = expéditeur
    val jourFond = c(0x2C2C2E)      // day-bg — pastille du jour courant (= surface)

    // --- Statut ---
    val trouve = c(0xFFD60A)        // notice
    val danger = c(0xFF453A)        // erreur
    val succes = c(0x30D158)        // succès
    val averti = c(0xD97706)        // avertissement

    // --- Alias ---
    val texteBarre = titre             // t-on-bar
    val iconeBarre = icone             // t-icon-bar = icône
    val accentBarre = accent           // accent-on-bar = accent
    val selection = choisi             // picked-bg = sélection
}
