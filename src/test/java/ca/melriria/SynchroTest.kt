/*
 * La synchro : le test lance le serveur de stubs/serveur sur un port libre de cette machine, puis
 * jumelle l'appli par les Réglages, pousse et tire des notes scellées, et joue l'« autre appareil »
 * en scellant lui-même avec le code du coffre.
 */
package ca.melriria

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import ca.melriria.ui.etatSynchro
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SynchroTest {
    private val regles = appli()
    @get:Rule val chaine = regles.first
    private val app = regles.second
    /**
     * The server is a separate JVM process, started before each test and destroyed after it.
     */
    private lateinit var serveur: Process
    private var port = 0
    private lateinit var code: String

    @Before fun lancerLeServeur() {
        // Runs the server's source file with the current JVM's java launcher. Its first two output
        // lines, read in this order, give the port and the pairing code.
        serveur = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
            "stubs/serveur/ServeurMelriria.java", "0").redirectErrorStream(true).start()
        val sortie = serveur.inputStream.bufferedReader()
        port = sortie.readLine().removePrefix("port ").toInt()
        code = sortie.readLine().removePrefix("code ")
    }

    @After fun arreter() {
        // Unpairing before the server stops leaves Depot unpaired for the next test.
        app.runOnUiThread { Depot.dejumeler() }
        serveur.destroy()
    }

    /**
     * Polls every 100 ms for up to 15 seconds and lets the UI settle before each check. Once the
     * deadline passes it fails with 'délai dépassé'.
     */
    private fun attendre(condition: () -> Boolean) {
        val fin = System.currentTimeMillis() + 15_000
        while (true) {
            app.waitForIdle()
            if (condition()) return
            assertTrue("délai dépassé", System.currentTimeMillis() < fin)
            Thread.sleep(100)
        }
    }

    private fun jumelerParLesReglages(codeTape: String) {
        app.aller("Settings")
        // Field 0 takes the server address and field 1 the code.
        app.onAllNodes(hasSetTextAction())[0].performTextInput("127.0.0.1:$port")
        app.onAllNodes(hasSetTextAction())[1].performTextInput(codeTape)
        app.atteindre("Pair")
    }

    /**
     * Plain HTTP to the local server. A body, when given, is written as the request output, and
     * the response comes back as text.
     */
    private fun http(methode: String, chemin: String, corps: String? = null): String {
        val c = URI("http://127.0.0.1:$port$chemin").toURL().openConnection() as HttpURLConnection
        c.requestMethod = methode
        if (corps != null) { c.doOutput = true; c.outputStream.use { it.write(corps.toByteArray()) } }
        return c.inputStream.use { String(it.readBytes()) }
    }

    private fun coffre() = Synchro.coffre(Depot.m)!!
    /**
     * The server path for this pairing is /tas/ followed by the coffre's id, shared by the app and
     * the test.
     */
    private fun tas() = "/tas/" + coffre().idCoffre()

    /** Ce que le serveur garde, ouvert avec la clé du coffre. */
    private fun ouverts(): List<JSONObject> = http("GET", "${tas()}?depuis=0").lines().filter { it.isNotBlank() }
        .map { JSONObject(String(coffre().ouvrir(it.substringAfter(' ')))) }

    /** Ce que l'autre appareil dépose : [o] scellé avec la clé du coffre. */
    private fun deposer(o: JSONObject) = http("POST", tas(), coffre().sceller(o.toString().toByteArray()))

    /**
     * Starts a sync on the UI thread without waiting for it; callers poll with attendre.
     */
    private fun synchroniser() { app.runOnUiThread { Synchro.maintenant() } }

    @Test fun deuxAppareilsSEchangentDesNotesSceleesParLeServeur() {
        jumelerParLesReglages(code)
        attendre { Synchro.coffre(Depot.m) != null }
        assertTrue(app.voit("Paired with the server 127.0.0.1:$port"))
        app.poser("Recette de famille", "farine, beurre")
        app.atteindre("Sync now")
        attendre { ouverts().any { it.optJSONObject("note")?.optString("title") == "Recette de famille" } }
        // Once the note opens with the key, the raw listing must still not contain its plain text.
        assertFalse(http("GET", "${tas()}?depuis=0").contains("farine"))

        // L'autre appareil scelle une note et la dépose sur le serveur.
        val venue = Note.nouvelle("Venue d'ailleurs", "écrite sur l'ordinateur")
        deposer(JSONObject().put("note", Json.note(venue)))
        app.atteindre("Sync now")
        // The deposited note, sealed with the same key, arrives with the next sync under its own
        // id.
        attendre { Depot.notes.any { it.id == venue.id } }
        app.retour()
        assertTrue(app.voit("Venue d'ailleurs"))

        app.aller("Settings")
        app.atteindre("Unpair")
        assertNull(Synchro.coffre(Depot.m))
        assertTrue(app.voit("Pair"))
    }

    @Test fun unMauvaisCodeEstRefuseAvecUnMessageLisible() {
        // Types a code that is sure to differ from the one the server printed, so pairing must
        // fail.
        jumelerParLesReglages(if (code == "000000") "111111" else "000000")
        attendre { Depot.toast == "Code refusé par le serveur" }
        assertNull(Synchro.coffre(Depot.m))
        // A refused pairing leaves no coffre and an empty status line.
        assertEquals("", etatSynchro())
    }

    @Test fun lesPurgesLesImagesEtLesEtatsVoyagentSansEcraserPlusRecent() {
        app.runOnUiThread { Depot.jumeler("127.0.0.1:$port", code) {} }
        // Pairing goes straight through Depot here, and the test waits for Synchro.etat to report
        // the first sync.
        attendre { Synchro.etat.startsWith("ok 1 1 ") }
        assertTrue(etatSynchro().endsWith(" · 1/1"))
        val bienvenue = Depot.notes.first()

        // Une copie plus ancienne n'écrase pas la nôtre.
        val ancienne = bienvenue.copy(body = "vieux", modified = bienvenue.modified - 1000)
        deposer(JSONObject().put("note", Json.note(ancienne)))
        // Une image d'ailleurs arrive avec son PNG.
        val png = imagePng(File.createTempFile("ailleurs", ".png"))
        // The image record points at the welcome note and carries its PNG bytes in base64 under
        // the png key. After the sync it exists both as a record and as a file.
        val image = ImageInfo("11111111-2222-3333-4444-555555555555", bienvenue.id, 1L, 2L)
        deposer(JSONObject().put("image", Json.image(image))
            .put("png", java.util.Base64.getEncoder().encodeToString(png.readBytes())))
        synchroniser()
        attendre { Depot.m.image(image.id) != null }
        assertTrue(Depot.m.cheminImage(image.id).isFile)
        assertEquals(bienvenue.body, Depot.m.note(bienvenue.id)!!.body)

        // Une purge et une image d'ici partent vers le serveur.
        val n = app.poser("À purger", "bientôt")
        // An image is added, and a note is trashed and then purged, all in one UI-thread block.
        // The wait expects a purged flag on that note's record, plus an image record other than
        // the deposited one, with a non-empty png.
        app.runOnUiThread {
            Depot.ajouterImage(bienvenue.id, png.readBytes(), bienvenue.title, bienvenue.body)
            Depot.mettreALaCorbeille(n.id); Depot.purger(n.id)
        }
        attendre {
            val tout = ouverts()
            tout.any { it.optJSONObject("note")?.let { o -> o.getString("id") == n.id && o.getBoolean("purged") } == true } &&
                tout.any { it.has("image") && it.getJSONObject("image").getString("id") != image.id && it.getString("png").isNotEmpty() }
        }

        // Joint, l'appareil sert lui aussi ses changements, scellés.
        assertTrue(Synchro.portServi() > 0)
        val servi = URI("http://127.0.0.1:${Synchro.portServi()}${tas()}?depuis=0").toURL().readText()
        assertTrue(servi.lines().filter { it.isNotBlank() }
            .any { JSONObject(String(coffre().ouvrir(it.substringAfter(' ')))).optJSONObject("note")?.optString("id") == n.id })

        // Serveur arrêté : l'état dit l'erreur.
        serveur.destroy(); serveur.waitFor()
        synchroniser()
        attendre { Synchro.etat.startsWith("err ") }
        assertEquals("Sync: error", etatSynchro())
    }
}
