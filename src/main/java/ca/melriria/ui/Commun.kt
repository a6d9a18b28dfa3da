/*
 * Holds the small pieces that every screen shares: the top bar, icon and text buttons, the input
 * fields, the segmented switch, section titles, the due-date chip, a task row, the icon set, and
 * the date and number labels. Labels follow Langue.anglais at the moment they are composed.
 */
package ca.melriria.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.melriria.Analyse
import ca.melriria.Echeances
import ca.melriria.Langue
import ca.melriria.t
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle as StyleTexte
import java.util.Locale

/** Les icônes de l'appli, toutes tirées de material-icons-extended. */
object Icones {
    /**
     * Each field names one stock Material vector, so screens pick icons by these names. The set is
     * fixed when the object is first read, and nothing here changes it.
     */
    val menu = Icons.Filled.Menu
    val carnet = Icons.Filled.Book
    val calendrier = Icons.Filled.CalendarMonth
    val caseCochee = Icons.Filled.CheckBox
    val caseVide = Icons.Filled.CheckBoxOutlineBlank
    val coche = Icons.Filled.Check
    /**
     * coche uses the Check vector and cocher uses the Done vector, so the two names draw different
     * marks even though they sound alike.
     */
    val cocher = Icons.Filled.Done
    val corbeille = Icons.Filled.Delete
    val crayon = Icons.Filled.Edit
    val diese = Icons.Filled.Tag
    val dossier = Icons.Filled.Folder
    /**
     * The note bar chooses between epingle (filled pin) and epingleVide (outlined pin) using the
     * note's pinned flag.
     */
    val epingle = Icons.Filled.PushPin
    val epingleVide = Icons.Outlined.PushPin
    val image = Icons.Filled.Image
    val info = Icons.Filled.Info
    val langues = Icons.Filled.Language
    val ligneDuTemps = Icons.Filled.Timeline
    val loupe = Icons.Filled.Search
    val photos = Icons.Filled.PhotoLibrary
    val plus = Icons.Filled.Add
    val reglages = Icons.Filled.Settings
    /**
     * The AutoMirrored variant flips in right-to-left layouts, so the back arrow always points
     * toward the start edge.
     */
    val retour = Icons.AutoMirrored.Filled.ArrowBack
    val synchro = Icons.Filled.Sync
    val taches = Icons.Filled.Checklist
    val telecharger = Icons.Filled.Download
    val televerser = Icons.Filled.Upload
}

/** Barre du haut, en verre sur le contenu qui défile. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarreHaut(
    title: @Composable () -> Unit,
    // Contenu vide.
    navigationIcon: @Composable () -> Unit = {
    },
    // Contenu de rangée vide.
    actions: @Composable RowScope.() -> Unit = {
    },
) = TopAppBar(
    title = title,
    modifier = Modifier.barreFloutee(),
    navigationIcon = navigationIcon,
    actions = actions,
    colors = TopAppBarDefaults.topAppBarColors(
        containerColor = Color.Transparent, scrolledContainerColor = Color.Transparent,
        titleContentColor = P.texteBarre, navigationIconContentColor = P.iconeBarre,
        actionIconContentColor = P.iconeBarre,
    ),
)

/** Bouton d'icône ; [description] est lue par l'accessibilité. */
@Composable
fun IconeBouton(
    icone: ImageVector, description: String, teinte: Color = P.icone, taille: Dp = 22.dp,
    onClick: () -> Unit,
) = IconButton(onClick = onClick) {
    // The size modifier draws the glyph at taille, 22 dp unless the caller passes another size,
    // while the IconButton keeps its own larger touch area around it. The tint defaults to
    // P.icone, and bars pass P.iconeBarre instead.
    Icon(icone, contentDescription = description, tint = teinte, modifier = Modifier.size(taille))
}

/** Bouton de texte : plein d'accent s'il est [primaire], rouge s'il porte un [danger]. */
@Composable
fun Bouton(texte: String, primaire: Boolean = false, danger: Color? = null, onClick: () -> Unit) =
    TextButton(
        onClick = onClick, shape = formeBouton,
        modifier = if (primaire) Modifier.clip(formeBouton).background(P.accentPlein) else Modifier,
    ) {
        // Colour precedence works like this: a non-null danger wins over everything, then primaire
        // picks P.surAccent to sit on the accent fill set just above, and otherwise the text is
        // plain accent on no background. For example, Bouton("x", primaire = true, danger = red)
        // gives red text on the accent fill.
        Text(texte, color = danger ?: if (primaire) P.surAccent else P.accent, fontWeight = FontWeight.SemiBold)
    }

/** Une ligne de saisie nue, avec son [indice] tant qu'elle est vide. */
@Composable
private fun Saisie(valeur: String, indice: String, modifier: Modifier, onChange: (String) -> Unit) =
    Box(modifier, contentAlignment = Alignment.CenterStart) {
        // The hint is drawn under the text field in the same Box, and only while valeur is empty,
        // so the first typed character removes it. Both children align at CenterStart, so the hint
        // sits where the cursor starts.
        if (valeur.isEmpty()) Text(indice, color = P.textePale, fontSize = 15.sp)
        // singleLine keeps Enter from inserting a newline, so the value stays one line, and longer
        // text scrolls sideways inside the field. The field fills the Box width, so the modifier
        // the caller passes sets the whole field's extent.
        BasicTextField(
            valeur, onChange, Modifier.fillMaxWidth(), singleLine = true,
            textStyle = TextStyle(color = P.texteFort, fontSize = 15.sp), cursorBrush = SolidColor(P.accent),
        )
    }

/** Champ de saisie d'une ligne, arrondi. */
@Composable
fun ChampTexte(valeur: String, indice: String, modifier: Modifier = Modifier, onChange: (String) -> Unit) =
    Saisie(valeur, indice, modifier.champSurface().padding(horizontal = 14.dp), onChange)

/** Champ de recherche, loupe devant. */
@Composable
fun ChampFiltre(valeur: String, indice: String = t("Rechercher"), onChange: (String) -> Unit) =
    Row(Modifier.fillMaxWidth().champRond().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        // The loupe has a null description because the field and its hint already carry the
        // meaning for accessibility.
        Icon(Icones.loupe, null, Modifier.size(17.dp), tint = P.textePale)
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the input all the width the icon and spacer leave, so the row itself
        // never grows past the parent's width.
        Saisie(valeur, indice, Modifier.weight(1f), onChange)
    }

/** Interrupteur segmenté : une rangée de [Segment]. */
@Composable
fun Segments(contenu: @Composable RowScope.() -> Unit) =
    Row(Modifier.fillMaxWidth().champRond().padding(3.dp), horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically, content = contenu)

/** Un segment ; un [badge] positif s'affiche en pastille rouge. */
@Composable
fun RowScope.Segment(icone: ImageVector, libelle: String, choisi: Boolean, badge: Int = 0, onClick: () -> Unit) =
    Row(
        Modifier.weight(1f).clip(formePilule).background(if (choisi) P.choisi else Color.Transparent)
            .clickable(onClick = onClick).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each segment takes weight(1f), so a bar of three segments splits evenly into thirds.
        // Only the colours change with choisi: the pale background, the strong icon tint and the
        // strong label. The icon has no description because the label names the segment.
        Icon(icone, null, Modifier.size(16.dp), tint = if (choisi) P.texteFort else P.icone)
        Spacer(Modifier.width(6.dp))
        Text(libelle, color = if (choisi) P.texteFort else P.texte, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // Only strictly positive counts draw a pill. Zero or a negative count leaves just the icon
        // and label, so callers can pass a raw count unchecked. For example, badge = 3 adds a red
        // pill reading 3.
        if (badge > 0) {
            Spacer(Modifier.width(6.dp))
            Text("$badge", color = P.surAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(formePilule).background(P.danger).padding(horizontal = 6.dp))
        }
    }

/** Titre de section du tiroir. */
@Composable
fun TitreSection(texte: String) =
    Text(texte.uppercase(), color = P.textePale, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 10.dp, top = 14.dp, bottom = 4.dp))

/** Pastille d'échéance : le libellé de la date, rouge si elle est passée. */
@Composable
fun PuceEcheance(due: String) {
    // When Echeances.libelle gives null for this due value, the early return composes nothing, so
    // no empty chip is drawn.
    val libelle = Echeances.libelle(due, LocalDate.now(), Langue.anglais) ?: return
    // The label comes from today's date, but lateness is asked with the current date and time, so
    // the colour can depend on the hour and not only the day. A late due date draws in P.danger,
    // and any other in P.averti.
    Text(libelle, color = if (Echeances.enRetard(due, LocalDateTime.now())) P.danger else P.averti,
        fontSize = 12.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(forme(5.dp)).background(P.carte).padding(horizontal = 6.dp, vertical = 2.dp))
}

/** Une tâche : sa case, qui bascule au toucher, et son libellé. */
@Composable
fun RangeeTache(tache: Analyse.Tache, onClick: () -> Unit) =
    Row(Modifier.fillMaxWidth().clip(forme(8.dp)).clickable(onClick = onClick).padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // A done task shows the ticked box in the success tint. The icon has no description, so
        // accessibility reads only the task text.
        Icon(if (tache.faite) Icones.caseCochee else Icones.caseVide, null, Modifier.size(19.dp),
            tint = if (tache.faite) P.succes else P.icone)
        Spacer(Modifier.width(10.dp))
        // Done tasks are greyed and struck through. The whole row carries onClick, so touching the
        // text acts just like touching the box.
        Text(tache.texte, color = if (tache.faite) P.textePale else P.texte, fontSize = 15.sp,
            textDecoration = if (tache.faite) TextDecoration.LineThrough else null)
    }

// --- Dates et nombres ---------------------------------------------------------------------

private fun langueLocale(): Locale = if (Langue.anglais) Locale.ENGLISH else Locale.FRENCH

/** L'instant [this], en millisecondes, à l'heure du téléphone. */
fun Long.local(): LocalDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(this), ZoneId.systemDefault())

/**
 * The pattern and locale are both chosen from Langue.anglais at the moment of the call, so a label
 * keeps its language until it is composed again. For example, the same instant formatted with "d
 * MMM" reads "15 déc." in French, and with "MMM d" reads "Dec 15" in English.
 */
private fun motif(ms: Long, fr: String, en: String): String =
    ms.local().format(DateTimeFormatter.ofPattern(if (Langue.anglais) en else fr, langueLocale()))

/** « 14:30 ». */
fun heure(ms: Long): String = motif(ms, "HH:mm", "HH:mm")

/** L'heure si c'est aujourd'hui, le jour et le mois cette année, sinon la date en chiffres. */
fun dateCourte(ms: Long): String {
    // ms.local() converts to the phone's time zone first, so "today" and "this year" are judged in
    // local time rather than UTC.
    val d = ms.local().toLocalDate()
    val auj = LocalDate.now()
    // The cases run from nearest to farthest. The same local day shows only the time, the same
    // year drops the year (for example "3 mars" or "Mar 3"), and any other year, past or future,
    // gets the full numeric date.
    return when {
        d == auj -> heure(ms)
        d.year == auj.year -> motif(ms, "d MMM", "MMM d")
        else -> motif(ms, "dd/MM/yyyy", "MM/dd/yyyy")
    }
}

/** « 15 décembre 2026, 14:30 ». */
fun dateLongue(ms: Long): String = motif(ms, "d MMMM yyyy, HH:mm", "MMMM d, yyyy, HH:mm")

/** « décembre 2026 ». */
fun moisLibelle(annee: Int, mois: Int): String =
    java.time.Month.of(mois).getDisplayName(StyleTexte.FULL_STANDALONE, langueLocale()) + " $annee"

/** « Aujourd'hui », « Hier », sinon « mardi 15 ». */
fun jourLibelle(jour: LocalDate): String = when (jour) {
    // LocalDate.now() is read on every call, so the label follows the device date at composition.
    // Any day that is neither today nor yesterday, tomorrow included, falls to the
    // weekday-and-number pattern.
    LocalDate.now() -> t("Aujourd'hui")
    // minusDays(1) crosses month and year boundaries, so on 1 January a date of 31 December reads
    // as yesterday.
    LocalDate.now().minusDays(1) -> t("Hier")
    else -> jour.format(DateTimeFormatter.ofPattern("EEEE d", langueLocale()))
}

/** Un entier avec ses milliers séparés. */
fun entier(n: Int): String = String.format(langueLocale(), "%,d", n)
