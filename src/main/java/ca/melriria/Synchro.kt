/*
 * Syncs the store with its peers, sealed end to end by the vault's Coffre. The vault code and the
 * peer addresses live in the store's meta. A background loop, woken by maintenant or change and
 * every half minute, pushes each peer the changes made since its cursor (POST /tas/<idCoffre>, one
 * sealed blob a line), then pulls what the peer holds after the last number it gave (GET
 * /tas/<idCoffre>?depuis=N, one "seq blob" line each) and merges it. While a vault is set, the
 * device serves the same two calls over its own store, so another device can use it as a peer.
 */
package ca.melriria

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.time.LocalTime
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject

object Synchro {
    const val PORT = 47910
    private const val PAGE = 50

    /** "" sans coffre, "searching", "ok <répondu> <pairs> <HH:mm>" ou "err <message>". */
    @Volatile var etat = ""
        private set

    @Volatile private var magasin: Magasin? = null
    @Volatile private var recharge: () -> Unit = {}
    private val reveil = LinkedBlockingQueue<Unit>()
    private var boucle: Thread? = null
    @Volatile private var serveur: ServerSocket? = null

    fun demarrer(ctx: Context, m: Magasin, recharge: () -> Unit) {
        magasin = m
        this.recharge = recharge
        if (coffre(m) != null) { etat = "searching"; servir() }
        synchronized(this) {
            if (boucle == null) boucle = thread(isDaemon = true, name = "synchro") {
                while (true) {
                    reveil.poll(30, TimeUnit.SECONDS)
                    reveil.clear()
                    runCatching { tour() }
                }
            }
        }
        maintenant()
    }

    /** Réveille la boucle tout de suite. */
    fun maintenant() { reveil.offer(Unit) }

    /** Une écriture locale : la boucle la pousse aux pairs. */
    fun change(m: Magasin) { if (coffre(m) != null) maintenant() }

    fun coffre(m: Magasin): Coffre? =
        m.meta("coffre")?.takeIf { it.isNotEmpty() }?.let { runCatching { Coffre.lire(it) }.getOrNull() }

    /** Entre dans le coffre [cle] : les curseurs repartent de zéro et l'appareil sert. */
    fun rejoindre(m: Magasin, cle: Coffre) {
        m.ecrireMeta("coffre", cle.code())
        pairsManuels(m).forEach { m.ecrireMeta("envoi:$it", "0"); m.ecrireMeta("recu:$it", "0") }
        etat = "searching"
        servir()
    }

    /** Jumelage avec un serveur Melriria par son adresse et son code à 6 chiffres. */
    fun jumeler(m: Magasin, adresse: String, code: String) {
        val reponse = requete("POST", Coffre.url(adresse) + "/jumeler", code.trim())
        val cle = runCatching { Coffre.lire(reponse) }
            .getOrElse { throw IOException(t("Réponse du serveur illisible")) }
        ecrirePairs(m, listOf(adresse))
        rejoindre(m, cle)
    }

    fun quitter(m: Magasin) {
        m.ecrireMeta("coffre", "")
        etat = ""
        serveur?.close()
        serveur = null
    }

    fun ecrirePairs(m: Magasin, liste: List<String>) = m.ecrireMeta("pairs", liste.joinToString("\n"))

    fun pairsManuels(m: Magasin): List<String> =
        m.meta("pairs").orEmpty().split('\n').filter { it.isNotBlank() }

    /** Le port servi, 0 quand l'appareil ne sert pas. */
    fun portServi(): Int = serveur?.localPort ?: 0

    // --- La boucle ------------------------------------------------------------------------

    private fun tour() {
        val m = magasin ?: return
        val cle = coffre(m) ?: return
        val pairs = pairsManuels(m)
        if (pairs.isEmpty()) return
        var repondu = 0
        var erreur = ""
        for (pair in pairs) {
            try { echanger(m, cle, pair); repondu++ } catch (e: Exception) { erreur = e.message ?: e.toString() }
        }
        // Un tour fini après un déjumelage ne rallume pas l'état.
        if (coffre(m) == null) return
        etat = if (repondu > 0) "ok $repondu ${pairs.size} ${LocalTime.now().toString().take(5)}"
               else "err $erreur"
    }

    private fun echanger(m: Magasin, cle: Coffre, pair: String) {
        val tas = Coffre.url(pair) + "/tas/" + cle.idCoffre()
        // Pousser, page par page, depuis le curseur de ce pair.
        var envoi = m.meta("envoi:$pair")?.toLongOrNull() ?: 0L
        while (true) {
            val page = changements(m, cle, envoi)
            if (page.isEmpty()) break
            requete("POST", tas, page.joinToString("\n") { it.second })
            envoi = page.last().first
            m.ecrireMeta("envoi:$pair", envoi.toString())
        }
        // Tirer ce que le pair a reçu depuis le dernier numéro vu.
        var recu = m.meta("recu:$pair")?.toLongOrNull() ?: 0L
        var fusion = false
        while (true) {
            val avant = recu
            for (ligne in requete("GET", "$tas?depuis=$recu", null).lines()) {
                val seq = ligne.substringBefore(' ').toLongOrNull() ?: continue
                if (runCatching { appliquer(m, cle, ligne.substringAfter(' ')) }.getOrDefault(false)) fusion = true
                recu = maxOf(recu, seq)
            }
            m.ecrireMeta("recu:$pair", recu.toString())
            if (recu == avant) break
        }
        if (fusion) recharge()
    }

    /** Les changements après la révision [depuis], scellés, dans l'ordre des révisions. */
    private fun changements(m: Magasin, cle: Coffre, depuis: Long): List<Pair<Long, String>> {
        val notes = m.notesDepuisRev(depuis, PAGE)
        val images = m.imagesDepuisRev(depuis, PAGE)
        // Notes et images partagent le compteur : une page pleine borne ce qui part.
        val borne = listOfNotNull(notes.takeIf { it.size == PAGE }?.last()?.first,
            images.takeIf { it.size == PAGE }?.last()?.first).minOrNull() ?: Long.MAX_VALUE
        return (notes.map { (rev, n) -> rev to JSONObject().put("note", Json.note(n)) } +
            images.map { (rev, i) ->
                val png = m.cheminOriginal(i.id).takeIf { it.isFile }?.readBytes()
                rev to JSONObject().put("image", Json.image(i))
                    .put("png", png?.let { Base64.getEncoder().encodeToString(it) } ?: "")
            })
            .filter { it.first <= borne }.sortedBy { it.first }
            .map { (rev, o) -> rev to cle.sceller(o.toString().toByteArray()) }
    }

    /** Ouvre un blob et le fusionne ; vrai s'il a changé le magasin. */
    private fun appliquer(m: Magasin, cle: Coffre, blob: String): Boolean {
        val o = JSONObject(String(cle.ouvrir(blob)))
        o.optJSONObject("note")?.let { return m.fusionnerNote(Json.note(it)) }
        val image = o.optJSONObject("image") ?: return false
        val png = o.optString("png").takeIf { it.isNotEmpty() }?.let { Base64.getDecoder().decode(it) }
        return m.appliquerImage(Json.image(image), png)
    }

    /** Une requête HTTP ; un statut d'erreur lève une IOException avec le texte de la réponse. */
    private fun requete(methode: String, url: String, corps: String?): String {
        val c = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            c.requestMethod = methode
            c.connectTimeout = 5000
            c.readTimeout = 15000
            if (corps != null) {
                c.doOutput = true
                c.outputStream.use { it.write(corps.toByteArray()) }
            }
            val statut = c.responseCode
            val texte = (if (statut < 400) c.inputStream else c.errorStream)?.use { String(it.readBytes()) }.orEmpty()
            if (statut >= 400) throw IOException(texte.trim().ifEmpty { "HTTP $statut" })
            return texte
        } finally { c.disconnect() }
    }

    // --- L'appareil sert ------------------------------------------------------------------

    private fun servir() {
        if (serveur != null) return
        val s = runCatching { ServerSocket(PORT) }.getOrElse { ServerSocket(0) }
        serveur = s
        thread(isDaemon = true, name = "synchro-serveur") {
            while (!s.isClosed) {
                val client = runCatching { s.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { client.use { runCatching { repondre(it) } } }
            }
        }
    }

    /** Une requête /tas sur ce magasin : GET scelle nos changements, POST fusionne les blobs. */
    private fun repondre(client: Socket) {
        val entree = client.getInputStream().buffered()
        fun ligne() = generateSequence { entree.read().takeIf { it >= 0 } }
            .takeWhile { it != '\n'.code }.map { it.toByte() }.toList().toByteArray().let(::String).trimEnd('\r')
        val (methode, chemin) = ligne().split(' ').let { it[0] to it.getOrElse(1) { "" } }
        var longueur = 0
        while (true) {
            val entete = ligne()
            if (entete.isEmpty()) break
            if (entete.lowercase().startsWith("content-length:")) longueur = entete.substringAfter(':').trim().toInt()
        }
        val corps = String(ByteArray(longueur).also { java.io.DataInputStream(entree).readFully(it) })
        val m = magasin
        val cle = m?.let { coffre(it) }
        val (statut, reponse) = when {
            m == null || cle == null || !chemin.startsWith("/tas/" + cle.idCoffre()) -> 404 to "coffre inconnu"
            methode == "GET" -> {
                val depuis = chemin.substringAfter("depuis=", "0").toLongOrNull() ?: 0L
                200 to changements(m, cle, depuis).joinToString("") { (rev, blob) -> "$rev $blob\n" }
            }
            else -> {
                val fusion = corps.lines().filter { it.isNotBlank() }
                    .count { runCatching { appliquer(m, cle, it) }.getOrDefault(false) }
                if (fusion > 0) recharge()
                200 to "ok"
            }
        }
        val octets = reponse.toByteArray()
        client.getOutputStream().apply {
            write(("HTTP/1.1 $statut ${if (statut == 200) "OK" else "Not Found"}\r\n" +
                "Content-Type: text/plain; charset=utf-8\r\nContent-Length: ${octets.size}\r\n" +
                "Connection: close\r\n\r\n").toByteArray())
            write(octets)
            flush()
        }
    }
}
