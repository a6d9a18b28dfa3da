/*
 * Les réglages : la langue gardée d'un démarrage à l'autre, l'export et l'import par les
 * sélecteurs de documents du système, l'icône du lanceur et la fiche « À propos ».
 */
package ca.melriria

import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ReglagesTest {
    private val regles = appli()
    @get:Rule val chaine = regles.first
    @get:Rule val dossier = TemporaryFolder()
    private val app = regles.second

    @Test fun laLangueSuitLeChoixEtResteApresUnRedemarrage() {
        app.aller("Settings")
        // Choosing Français relabels the screens at once, without a restart.
        app.atteindre("Français")
        assertTrue(app.voit("Réglages") && app.voit("Langue") && app.voit("Automatique"))
        // Un nouveau démarrage relit le choix enregistré.
        Langue::class.java.getDeclaredField("choixState").apply { isAccessible = true }
            .let { (it.get(null) as androidx.compose.runtime.MutableState<String>).value = "auto" }
        // choixState was just reset to auto by reflection, so after the recreate the fr choice can
        // only come from what was stored.
        oublierDemarrage()
        app.activityRule.scenario.recreate()
        app.waitForIdle()
        assertEquals("fr", Langue.choix)
        assertTrue(app.voit("Réglages") && app.voit("mots"))
        // Choosing English relabels the screens again.
        app.atteindre("English")
        assertTrue(app.voit("Settings") && app.voit("words"))
    }

    @Test fun lExportEcritUnZipQueLImportRelit() {
        app.aller("Settings")
        app.atteindre("Export everything…")
        val zip = dossier.newFile("copie.zip")
        // The system document picker is answered with this file, so the export lands in it as a
        // zip whose melriria-export.json entry holds the notes.
        app.choisir(zip)
        val json = ZipFile(zip).use { z -> String(z.getInputStream(z.getEntry("melriria-export.json")).readBytes()) }
        assertTrue(json.contains("Welcome to Melriria!"))
        assertEquals("1 note(s) exported", Depot.toast)

        // Un zip d'un autre carnet, fait par le test.
        val autre = Magasin(app.activity, dossier.newFolder("autre"))
        autre.enregistrer(Note.nouvelle("Importée", "depuis l'ordinateur"))
        val archive = dossier.newFile("autre.zip")
        archive.outputStream().use { Echange.exporter(autre, it) }
        app.atteindre("Import…")
        app.choisir(archive)
        // The toast counts newly imported notes and notes already up to date separately. Importing
        // the same archive again moves the note from the first count to the second.
        assertEquals("1 note(s) imported, 0 already up to date", Depot.toast)
        assertTrue(Depot.notes.any { it.title == "Importée" })
        // Relire la même archive n'ajoute rien.
        app.atteindre("Import…")
        app.choisir(archive)
        assertEquals("0 note(s) imported, 1 already up to date", Depot.toast)
    }

    @Test fun lIconeDuLanceurBasculeEntreLesDeuxAliasEtLaFicheSAffiche() {
        app.aller("Settings")
        val pm = app.activity.packageManager
        // Reads the package manager's enabled setting for a launcher alias, given its class name.
        fun etat(nom: String) = pm.getComponentEnabledSetting(ComponentName(app.activity, nom))
        // Choosing one icon enables its alias and disables the other, so one of the two stays
        // enabled.
        app.atteindre("White")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, etat("ca.melriria.LanceurBlanc"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, etat("ca.melriria.LanceurSombre"))
        app.atteindre("Dark")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, etat("ca.melriria.LanceurSombre"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, etat("ca.melriria.LanceurBlanc"))
        // The first node with the version text is scrolled into view, which brings the about
        // card's author line on screen.
        app.onAllNodesWithText("Melriria 0.1.0")[0].performScrollTo()
        assertTrue(app.voit("Par Alex Martin"))
    }
}
