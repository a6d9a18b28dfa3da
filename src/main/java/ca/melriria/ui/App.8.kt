/*
 * Builds a due-date view of checkbox tasks. elementsEcheances pulls every task from each note body
 * through Analyse.taches, attaches the due text that Echeances.dansTexte finds, and sorts the
 * result. ListeEcheances then splits that sorted list into seven labelled groups by comparing each
 * due date with today. It shows every non-empty group in a LazyColumn under a header with a count.
 * Groups are filled in input order, so the sort done by elementsEcheances decides the row order
 * inside each group.
 */
package ca.melriria.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.melriria.Analyse
import ca.melriria.Echeances
import ca.melriria.Note
import ca.melriria.t
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Toutes les tâches à cocher des notes (`Analyse.taches`), avec l'échéance
 * tirée de leur texte, triées par échéance ; les tâches sans date viennent en dernier.
 */
fun elementsEcheances(notes: List<Note>, auj: LocalDate): List<ElementEcheance> =
    notes.flatMap { n ->
        Analyse.taches(n.body).map { t ->
            ElementEcheance(n.id, n.titreAffiche, t.texte,
                Echeances.dansTexte(t.texte, auj), t.faite, t.ligne)
        }
    }.sortedWith { a, b ->
        when {
            // Two dated tasks are ordered by comparing their due texts as strings.
            a.due != null && b.due != null -> a.due.compareTo(b.due)
            // Any dated task goes before any undated one. sortedWith is stable, so ties keep note
            // order and then task order.
            a.due != null -> -1
            b.due != null -> 1
            else -> 0
        }
    }

/**
 * Renders the grouped list. The index of each group in groupes is also the number that groupe
 * returns, so the two must stay aligned.
 */
@Composable
private fun ListeEcheances(
    elements: List<ElementEcheance>
) {
    // Today and the current time are read once per recomposition, and every grouping decision uses
    // them.
    val auj = LocalDate.now()
    val maintenantDt = LocalDateTime.now()
    // Upper bound for "this week". A task due seven days from today still lands in group 3, while
    // one due eight days out goes to group 4.
    val finSemaine = auj.plusDays(7)
    val groupes = listOf(
        t("En retard") to P.danger,
        t("Aujourd'hui") to P.averti,
        t("Demain") to P.accent,
        t("Cette semaine") to P.accent,
        t("Plus tard") to P.textePale,
        t("Sans date") to P.textePale,
        t("Fait") to P.succes
    )
    // Holds one mutable bucket per entry of groupes, matched by index.
    val groupesRegroupes = List(groupes.size) { mutableListOf<ElementEcheance>() }
    // Indice, dans `groupes`, du groupe où ranger l'élément.
    fun groupe(el: ElementEcheance): Int = when {
        // Done is tested first, so a finished task goes to the last group even if its date has
        // passed.
        el.faite -> 6
        el.due == null -> 5
        else -> {
            // A due text that Echeances.lire cannot read is treated like a missing date and goes
            // to group 5.
            val (date, _) = Echeances.lire(el.due) ?: return 5
            // Overdue is checked before the day comparisons, so anything enRetard reports goes to
            // group 0 even when its date is today.
            if (Echeances.enRetard(el.due, maintenantDt)) 0
            else when {
                date == auj -> 1
                date == auj.plusDays(1) -> 2
                !date.isAfter(finSemaine) -> 3
                else -> 4
            }
        }
    }
    // The input is already sorted, so each bucket keeps due order.
    for (el in elements) groupesRegroupes[groupe(el)].add(el)
    // The same list state is passed to ombreHaut and to the LazyColumn.
    val etatListe = rememberLazyListState()
    LazyColumn(
        Modifier.fillMaxSize()
            .ombreHaut(etatListe).padding(horizontal = 14.dp),
        etatListe
    ) {
        // With no elements, every bucket is empty. Only this placeholder and the trailing spacer
        // are emitted.
        if (elements.isEmpty()) item { Etat("", t("Aucune échéance")) }
        for (i in groupesRegroupes.indices) {
            val bloc = groupesRegroupes[i]
            val (titre, accent) = groupes[i]
            if (bloc.isEmpty()) continue
            // Header keys g0 to g6 cannot clash with the task keys, which start with e. LazyColumn
            // needs every key in the list to be unique.
            item(key = "g$i") {
                Row(
                    Modifier.padding(start = 8.dp, top = 14.dp, bottom = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(titre.uppercase(), color = accent, fontSize = 12.sp,
                        fontWeight = FontWeight.Bold)
                    Text("${bloc.size}", color = P.textePale, fontSize = 12.sp,
                        fontWeight = FontWeight.Bold)
                }
            }
            // Le groupe « Fait » est limité plus court que les autres.
            itemsIndexed(bloc.take(if (i == 6) 30 else 500),
                key = { _, e -> "e${e.noteId}-${e.ligne}" }) { _, el ->
                Row(
                    Modifier.fillMaxWidth()
                        .padding(start = 0.dp, end = 12.dp, top = 8.dp, bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Passing null as onCheckedChange gives the box no click handler, so it only
                    // displays the done state. It is shifted up 11dp.
                    Checkbox(el.faite, null,
                        Modifier.offset(y = (-11).dp), colors = CheckboxDefaults.colors(
                            checkedColor = P.succes, uncheckedColor = P.textePale,
                            checkmarkColor = Color.Black))
                    // weight(1f) gives the text column all the width left after the checkbox.
                    Column(Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(el.texte, color = P.texte, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                            maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Row(verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The due chip turns danger-coloured when the task is overdue at the
                            // moment of drawing, and uses the warning colour otherwise.
                            if (el.due != null) Text(
                                el.due,
                                Modifier.background(P.carte, RoundedCornerShape(5.dp))
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                color = if (Echeances.enRetard(el.due, LocalDateTime.now())) P.danger else P.averti,
                                fontSize = 12.sp, fontWeight = FontWeight.Bold
                            )
                            // The note title fills the rest of the row and is cut to one
                            // ellipsized line.
                            Text(el.titreNote.uppercase(), color = P.textePale, fontSize = 12.sp,
                                fontWeight = FontWeight.Bold, maxLines = 1,
                                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
        item {
            // Leaves 80dp of empty space after the last row so it can scroll up past the bottom
            // edge.
            Spacer(Modifier.height(80.dp))
        }
    }
}
