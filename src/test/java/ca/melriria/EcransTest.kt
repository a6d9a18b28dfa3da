/*
 * Les écrans que MainActivity montre : la liste, le tiroir, les tâches, les échéances, la ligne du
 * temps, la corbeille et le bouton Retour, chacun mené comme une personne le ferait.
 */
package ca.melriria

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class EcransTest {
    private val regles = appli()
    @get:Rule val chaine = regles.first
    private val app = regles.second

    /**
     * The query is typed in capitals but still keeps Rapport, so the search ignores case, and it
     * hides the note that does not match.
     */
    @Test fun laListeCherchePuisPasseAuxEcheances() {
        app.poser("Courses", "pain et lait")
        app.poser("Rapport", "à rendre")
        assertTrue(app.voit("Courses") && app.voit("Rapport") && app.voit("Melriria"))
        app.onNode(hasSetTextAction()).performTextInput("RAPP")
        app.waitForIdle()
        assertTrue(app.voit("Rapport"))
        assertFalse(app.voit("Courses"))
        app.onNode(hasSetTextAction()).performTextReplacement("")
        // The query is emptied first. The Due tab then reads a date in the welcome note's task
        // text and puts that task under TOMORROW.
        app.touche("Due")
        assertTrue(app.voit("TOMORROW"))
        assertTrue(app.voit("Write my first note tomorrow 9am"))
    }

    @Test fun leTiroirCompteEtFiltreParDossierEtParTag() {
        // Devis sits in the nested folder Travail/Clients and Plan in its parent, so picking
        // Clients keeps only Devis.
        app.poser("Devis", "#travail chiffrer", "Travail/Clients")
        app.poser("Plan", "#travail", "Travail")
        app.onNodeWithContentDescription("Menu").performClick()
        app.waitForIdle()
        // Trois notes, deux tâches à faire, un dossier qui compte ses descendants.
        assertTrue(app.voit("Timeline") && app.voit("All notes") && app.voit("Photos") && app.voit("Settings"))
        assertTrue(app.voit("3") && app.voit("2"))
        assertTrue(app.voit("Clients") && app.voit("travail") && app.voit("welcome"))
        // Picking a drawer entry closes the drawer and filters by that folder alone, without its
        // parent.
        app.touche("Clients")
        assertFalse(Depot.tiroir)
        assertTrue(app.voit("Devis"))
        assertFalse(app.voit("Plan"))
        // The tag filter replaces the folder filter rather than adding to it. Both #travail notes
        // show, and the welcome note drops out.
        app.aller("travail")
        assertTrue(app.voit("Devis") && app.voit("Plan"))
        assertFalse(app.voit("Welcome to Melriria!", sousTexte = true))
        // Le voile referme le tiroir.
        app.onNodeWithContentDescription("Menu").performClick()
        app.waitForIdle()
        assertTrue(Depot.tiroir)
        // A tap 20 px from the right edge, halfway down, lands on the scrim beside the open drawer
        // rather than on the drawer itself.
        app.onRoot().performTouchInput { click(Offset(width - 20f, height / 2f)) }
        app.waitForIdle()
        assertFalse(Depot.tiroir)
    }

    @Test fun lesTachesSAjoutentEtSeCochent() {
        app.aller("Tasks")
        assertTrue(app.voit("Connect another device with a code (Settings)"))
        // Sending the IME action appends an unchecked '- [ ] ' line to the end of the note titled
        // Tâches.
        app.onNode(hasSetTextAction()).performTextInput("Acheter du pain")
        app.onNode(hasSetTextAction()).performImeAction()
        app.waitForIdle()
        assertTrue(Depot.notes.first { it.title == "Tâches" }.body.endsWith("- [ ] Acheter du pain"))
        // Tapping the task rewrites its mark as [x] in that note's body and hides it from the
        // to-do list. It shows again under Done.
        app.touche("Acheter du pain")
        assertTrue(Depot.notes.first { it.title == "Tâches" }.body.endsWith("- [x] Acheter du pain"))
        assertFalse(app.voit("Acheter du pain"))
        app.touche("Done")
        assertTrue(app.voit("Acheter du pain"))
        // Reads as one checked out of three tasks: the welcome note's two to-do tasks plus the new
        // one.
        assertTrue(app.voit("1/3"))
    }

    @Test fun lesEcheancesSeGroupentEtSeCochent() {
        val auj = LocalDate.now()
        // Dates are built from today, so the groups hold on any run day. Three days back is
        // OVERDUE, thirty days ahead is LATER, and the line with a bare number gets NO DATE.
        // TOMORROW comes from the welcome note.
        app.poser("Factures", "- [ ] Payer ${auj.minusDays(3)}\n- [ ] Relancer ${auj.plusDays(30)}\n- [ ] Appeler 3 clients\n")
        app.touche("Due")
        assertTrue(app.voit("OVERDUE") && app.voit("TOMORROW") && app.voit("LATER") && app.voit("NO DATE"))
        // Le badge de l'onglet compte la tâche en retard.
        app.onNode(hasText("Due") and hasText("1")).assertExists()
        // The clickable node nested under the Payer row is its box. Clicking it checks the task,
        // moves it to DONE and rewrites the first body line.
        app.onNode(hasClickAction() and hasAnyAncestor(hasText("Payer", substring = true))).performClick()
        app.waitForIdle()
        assertTrue(app.voit("DONE"))
        assertTrue(Depot.notes.first { it.title == "Factures" }.body.startsWith("- [x] Payer"))
        // Tapping a task's text instead of its box opens the note that holds it.
        app.touche("Relancer", sousTexte = true)
        assertEquals(Depot.notes.first { it.title == "Factures" }.id, Depot.ouverte)
    }

    @Test fun laLigneDuTempsMontreLesNotesDuJour() {
        app.poser("Journal", "#perso une journée calme\n- [x] marcher")
        app.aller("Timeline")
        assertTrue(app.voit("Today"))
        // '✓ 1/1' is checked tasks over all tasks in that note, shown next to its title and tag.
        assertTrue(app.voit("Journal") && app.voit("#perso") && app.voit("✓ 1/1"))
        assertTrue(app.voit("6 words"))
        // Opening a timeline entry switches the view back to NOTES with that note open.
        app.touche("Journal")
        assertEquals(Vue.NOTES, Depot.vue)
        assertEquals(Depot.notes.first { it.title == "Journal" }.id, Depot.ouverte)
    }

    @Test fun laCorbeilleRestaurePurgeEtSeVide() {
        val a = app.poser("Vieux brouillon", "à jeter")
        val b = app.poser("Autre", "aussi")
        // Both notes are trashed directly through Depot on the UI thread rather than through the
        // screens.
        app.runOnUiThread { Depot.mettreALaCorbeille(a.id); Depot.mettreALaCorbeille(b.id) }
        app.aller("Trash")
        assertTrue(app.voit("2 note(s)", sousTexte = true))
        // One Restore tap brings back a single note, leaving exactly one of the two in the trash.
        app.touche("Restore")
        assertEquals(1, Depot.corbeille.size)
        // Delete forever asks for confirmation, and the dialog's Delete empties the trash.
        app.onNodeWithContentDescription("Delete forever").performClick()
        app.waitForIdle()
        app.touche("Delete")
        assertTrue(app.voit("The trash is empty."))
        // A third note is trashed for Empty trash, which also confirms. Afterwards both the
        // in-memory list and the store behind Depot.m are empty.
        app.runOnUiThread { Depot.mettreALaCorbeille(Depot.notes.first().id) }
        app.touche("Empty trash")
        app.touche("Empty")
        assertTrue(Depot.corbeille.isEmpty())
        assertTrue(Depot.m.corbeille().isEmpty())
    }

    @Test fun retourRemonteDUnCranAChaquePression() {
        // The tag filter is set first so the last presses can show that it survives closing a note
        // and is cleared only by the next Back.
        app.runOnUiThread { Depot.filtre = Filtre.Tag("welcome") }
        app.aller("Tasks")
        app.onNodeWithContentDescription("Menu").performClick()
        app.waitForIdle()
        // Each Back removes one layer, in this order: the drawer, the Tasks view, the open note
        // (saving what was typed), then the tag filter.
        app.retour()
        assertFalse(Depot.tiroir)
        assertEquals(Vue.TACHES, Depot.vue)
        app.retour()
        assertEquals(Vue.NOTES, Depot.vue)
        app.touche("Melriria")
        // In an open note, text field 0 is the title and field 1 the body.
        app.onAllNodes(hasSetTextAction())[1].performTextInput("Relu. ")
        app.retour()
        assertEquals(null, Depot.ouverte)
        assertTrue(Depot.notes.first().body.startsWith("Relu. "))
        assertEquals(Filtre.Tag("welcome"), Depot.filtre)
        app.retour()
        assertEquals(Filtre.Toutes, Depot.filtre)
    }
}
