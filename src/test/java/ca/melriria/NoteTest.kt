/*
 * La note ouverte (nouvelle note, édition, barre de la note, offres de l'appli) et l'écran des
 * photos, menés depuis MainActivity ; le sélecteur d'images répond avec un PNG fait ici.
 */
package ca.melriria

import android.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NoteTest {
    private val regles = appli()
    @get:Rule val chaine = regles.first
    /**
     * Holds the files the image picker is answered with; JUnit deletes the folder after each test.
     */
    @get:Rule val dossier = TemporaryFolder()
    private val app = regles.second

    /**
     * Used for icon-only buttons, found by content description; waits for the UI to settle after
     * the click.
     */
    private fun icone(description: String) {
        app.onNodeWithContentDescription(description).performClick()
        app.waitForIdle()
    }

    /**
     * Reads from the store behind Depot.m, so the assertions see what was saved.
     */
    private fun bienvenue() = Depot.m.notes().first { it.title == "Melriria" }

    @Test fun uneNouvelleNoteSEnregistreAuRetourEtUnBrouillonVideNon() {
        icone("New note")
        // Field 0 takes the title and field 1 the body. Back then saves the draft and closes it.
        app.onAllNodes(hasSetTextAction())[0].performTextInput("Courses")
        app.onAllNodes(hasSetTextAction())[1].performTextInput("pain\nlait")
        app.retour()
        assertNull(Depot.ouverte)
        assertEquals("Courses", Depot.notes.first().title)
        assertEquals("pain\nlait", Depot.notes.first().body)
        assertTrue(app.voit("Courses"))
        // A new note closed with Back while still empty is not saved, so the store keeps two
        // notes: the welcome note and Courses.
        icone("New note")
        app.retour()
        assertEquals(2, Depot.m.notes().size)
        // Une image illisible sur un brouillon : la note écrite reste ouverte.
        icone("New note")
        app.onAllNodes(hasSetTextAction())[0].performTextInput("Photo")
        icone("Add a picture")
        // The picker gets a file of zero bytes that cannot be decoded. The toast reports it, and
        // the draft with its typed title stays open.
        app.choisir(dossier.newFile("rien.png"))
        assertEquals("Unreadable image", Depot.toast)
        assertEquals("Photo", Depot.note(Depot.ouverte)?.title)
    }

    @Test fun laBarreEpingleClasseAjouteUneImageMontreLesTachesEtJette() {
        app.touche("Melriria")
        icone("Pin")
        assertTrue(bienvenue().pinned)
        icone("Folder")
        // The folder is typed with spaces around the name and around the slash, and is stored
        // trimmed.
        app.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(" Perso / Idées ")
        app.touche("File")
        assertEquals("Perso/Idées", bienvenue().folder)
        icone("Add a picture")
        // Adding an image stores one image record for the note and appends a markdown image line
        // that points at it through the melriria: scheme and the image id.
        app.choisir(imagePng(dossier.newFile("photo.png")))
        val images = Depot.m.imagesDe(bienvenue().id)
        assertEquals(1, images.size)
        assertTrue(bienvenue().body.endsWith("![photo](melriria:${images[0].id})\n"))
        // The Tasks icon lists the note's tasks, and tapping one checks it in the body.
        icone("Tasks")
        app.touche("Connect another device with a code (Settings)")
        assertTrue(bienvenue().body.contains("- [x] Connect another device"))
        // Trashing asks first, and confirming closes the note. The image's noteId leads back to
        // the welcome note, now flagged deleted and alone in the trash.
        icone("Move to trash")
        assertTrue(app.voit("Move to trash?"))
        app.touche("Move to trash")
        assertNull(Depot.ouverte)
        assertTrue(Depot.m.note(images[0].noteId)!!.deleted)
        assertEquals(listOf("Melriria"), Depot.corbeille.map { it.title })
    }

    @Test fun lesPucesDeviennentDesTachesEtLeMotDePasseSeCache() {
        // The two '*' lines form one run of bullets. Convert turns them into unchecked boxes and
        // leaves the password line untouched.
        app.poser("Compte", "* pain\n* lait\nmot de passe : Tr0ub4dor&3")
        app.touche("Compte")
        app.touche("Convert")
        val note = Depot.m.notes().first { it.title == "Compte" }
        assertEquals("- [ ] pain\n- [ ] lait\nmot de passe : Tr0ub4dor&3", note.body)
        assertEquals("Turned into tasks", Depot.toast)
        // The body is scanned for a password and a prompt offers to hide it. Later only dismisses
        // the prompt, so the list preview still shows the value.
        assertTrue(app.voit("Password : Tr0ub4dor&3"))
        app.touche("Later")
        assertFalse(app.voit("Password : Tr0ub4dor&3"))
        app.retour()
        assertTrue(app.voit("Tr0ub4dor&3", sousTexte = true))
        app.touche("Compte")
        // The store keeps the value's fingerprint, not the value, in secretsYes, and from then on
        // the preview masks it with dots.
        app.touche("Yes, hide it")
        assertEquals(listOf(Secrets.empreinte("Tr0ub4dor&3")), Depot.m.notes().first { it.title == "Compte" }.secretsYes)
        assertFalse(app.voit("Password : Tr0ub4dor&3"))
        app.retour()
        assertTrue(app.voit("••••••••", sousTexte = true))
        assertFalse(app.voit("Tr0ub4dor&3", sousTexte = true))
    }

    @Test fun lesPhotosSeFiltrentEtPrennentDesMotsCles() {
        val octets = imagePng(dossier.newFile("plage.png")).readBytes()
        val n = bienvenue()
        // The image is added directly through Depot on the UI thread, together with the note's
        // title and body.
        app.runOnUiThread { Depot.ajouterImage(n.id, octets, n.title, n.body) }
        app.aller("Photos")
        // Une version plus récente de l'image, venue d'un autre appareil, remplace celle qu'on voit.
        val bleue = imagePng(dossier.newFile("bleue.png"), Color.BLUE).readBytes()
        val info = Depot.m.imagesDe(n.id)[0]
        // The copy is stamped one second later than the stored one. recharger then refreshes what
        // the screen shows.
        app.runOnUiThread { Depot.m.appliquerImage(info.copy(modified = info.modified + 1000), bleue); Depot.recharger() }
        // Polls screenshots for up to five seconds until some pixel is exactly Color.BLUE, which
        // shows the newer image is drawn.
        app.waitUntil(5000) {
            val ecran = app.onRoot().captureToImage().asAndroidBitmap()
            IntArray(ecran.width * ecran.height).also { ecran.getPixels(it, 0, ecran.width, 0, 0, ecran.width, ecran.height) }
                .any { it == Color.BLUE }
        }
        // A photo tile is matched as a clickable node with no text, no content description and no
        // text field.
        val tuile = SemanticsMatcher("tuile") {
            it.config.contains(SemanticsActions.OnClick) && !it.config.contains(SemanticsProperties.Text) &&
                !it.config.contains(SemanticsProperties.ContentDescription) && !it.config.contains(SemanticsActions.SetText)
        }
        app.onNode(tuile).performClick()
        app.waitForIdle()
        // The keyword is typed with a leading space, a hash and a capital, and is stored trimmed,
        // without the hash and in lowercase.
        app.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(" #Plage")
        app.touche("Add")
        assertEquals(listOf("plage"), Depot.m.imagesDe(n.id)[0].words)
        // The chip's label holds the keyword and a ✕, and tapping it removes that keyword.
        app.touche("#plage  ✕")
        assertEquals(emptyList<String>(), Depot.m.imagesDe(n.id)[0].words)
        app.touche("Open the note")
        assertEquals(n.id, Depot.ouverte)
        app.retour()
        app.aller("Photos")
        // With no keywords left, the lowercase prefix still finds the tile through its note's
        // text, while an unrelated word gives No results.
        app.onNode(hasSetTextAction()).performTextInput("melri")
        app.waitForIdle()
        app.onNode(tuile).assertExists()
        app.onNode(hasSetTextAction()).performTextReplacement("chat")
        app.waitForIdle()
        assertTrue(app.voit("No results"))
    }
}
