/*
 * Writes all notes, including the trash, and every image into one zip, then reads such a zip back
 * into the store. On export, the image PNGs go first and one JSON file describing notes and images
 * goes last. On import, every entry is buffered in memory first, then notes are merged and images
 * applied using the buffered bytes.
 */
package ca.melriria

import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/** Export et import du carnet entier dans une archive zip. */
object Echange {

    /**
     * Returns the number of notes written, trash included, not the number of images.
     */
    fun exporter(m: Magasin, sortie: OutputStream): Int {
        val notes = m.notes() + m.corbeille()
        val images = m.toutesImages()
        // use closes the zip and with it the sortie stream.
        ZipOutputStream(sortie).use { zip ->
            for (im in images) {
                val f = m.cheminOriginal(im.id)
                if (!f.isFile) continue              // fichier introuvable : on le saute
                zip.putNextEntry(ZipEntry("images/${im.id}.png"))
                f.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
            val total = JSONObject()
                .put("melriria_export", 1)
                .put("notes", JSONArray().also { a -> notes.forEach { a.put(Json.note(it)) } })
                .put("images", JSONArray().also { a -> images.forEach { a.put(Json.image(it)) } })
            zip.putNextEntry(ZipEntry("melriria-export.json"))
            zip.write(total.toString(2).toByteArray())
            zip.closeEntry()
        }
        return notes.size
    }

    /** Renvoie (fusionnées, ignorées). */
    fun importer(m: Magasin, entree: InputStream): Pair<Int, Int> {
        val images = HashMap<String, ByteArray>()     // id → png
        var carnet: ByteArray? = null
        ZipInputStream(entree).use { zip ->
            while (true) {
                // Entries are matched by name only, wherever they sit in the archive. If several
                // JSON entries match, the last one read wins.
                val element = zip.nextEntry ?: break
                val nom = element.name.substringAfterLast('/')
                when {
                    element.name.endsWith("melriria-export.json") -> carnet = zip.readBytes()
                    element.name.contains("images/") && nom.endsWith(".png") ->
                        images[nom.removeSuffix(".png")] = zip.readBytes()
                }
            }
        }
        // An archive without the JSON entry is rejected with IllegalArgumentException, even when
        // it holds images.
        val racine = JSONObject(String(carnet ?: throw IllegalArgumentException("melriria-export.json absent")))
        var ajoutees = 0; var ignorees = 0
        for (i in 0 until (racine.optJSONArray("notes")?.length() ?: 0)) {
            // A note counts as merged when fusionnerNote returns true, and as ignored otherwise.
            if (m.fusionnerNote(Json.note(racine.optJSONArray("notes")!!.getJSONObject(i)))) ajoutees++ else ignorees++
        }
        for (i in 0 until (racine.optJSONArray("images")?.length() ?: 0)) {
            val im = Json.image(racine.optJSONArray("images")!!.getJSONObject(i))
            // A missing PNG is passed as null. Any failure on one image is swallowed, so the other
            // images and the returned counts are unaffected.
            runCatching { m.appliquerImage(im, images[im.id]) }
        }
        return ajoutees to ignorees
    }
}
