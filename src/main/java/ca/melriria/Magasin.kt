/*
 * Keeps notes and images on the device: rows in a SQLite database under `dossier`, and each image
 * as two PNG files in its "images" subfolder, an untouched original and a rendered copy with the
 * strokes drawn over it. Every row write goes through poserNote or poserImage, which, in one
 * transaction under `verrou`, take the next number from the shared "rev" counter in meta and stamp
 * it on the row. That lets notesDepuisRev and imagesDepuisRev page through changes in write order.
 * Local edits push `modified` forward, while fusionnerNote and appliquerImage keep whichever side
 * has the later `modified`. Deletion is soft: rows are flagged, never removed.
 */
package ca.melriria

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Le magasin local : notes et images dans une base SQLite, les PNG des
 * images à côté, dans le dossier "images".
 */
class Magasin(contexte: Context, val dossier: File = File(contexte.filesDir, "melriria")) {

    /**
     * mkdirs also creates `dossier` itself, which must exist before the helper opens the database
     * file inside it.
     */
    init { File(dossier, "images").mkdirs() }

    /**
     * Given a full path, the helper puts the database under `dossier`. With the version fixed at
     * 1, onUpgrade never runs, so column additions are handled in onOpen.
     */
    private val aide = object : SQLiteOpenHelper(
        contexte, File(dossier, "melriria.db").path, null, 1
    ) {
        // Write-ahead logging lets reads proceed while a write transaction is open.
        override fun onConfigure(db: SQLiteDatabase) { db.enableWriteAheadLogging() }

        // Runs only when the database is empty; execSQL takes one statement at a time, so SCHEMA
        // must contain no ';' inside a statement.
        override fun onCreate(db: SQLiteDatabase) {
            // Une instruction par « ; ».
            SCHEMA.split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach(db::execSQL)
        }

        // onOpen runs on every open, even right after onCreate; on a fresh database all three
        // columns already exist and every ALTER fails silently, as would any other error.
        override fun onOpen(db: SQLiteDatabase) {
            // Ajoute les colonnes manquantes ; l'échec d'un ALTER sur une
            // colonne déjà présente est ignoré.
            listOf(
                "ALTER TABLE images ADD COLUMN words TEXT NOT NULL DEFAULT '[]'",
                "ALTER TABLE notes ADD COLUMN rev INTEGER NOT NULL DEFAULT 0",
                "ALTER TABLE images ADD COLUMN rev INTEGER NOT NULL DEFAULT 0",
            ).forEach { runCatching { db.execSQL(it) } }
        }

        override fun onUpgrade(db: SQLiteDatabase, old: Int, i: Int) {}
    }

    /**
     * Every call goes through writableDatabase; the helper opens the database once and hands back
     * the same instance afterwards.
     */
    private val db get() = aide.writableDatabase
    /**
     * Guards the read-then-write sequences (rev counter, timestamp comparisons); synchronized is
     * reentrant, so fusionnerNote can call poserNote while holding it.
     */
    private val verrou = Any()

    fun meta(cle: String): String? =
        db.rawQuery("SELECT value FROM meta WHERE key=?", arrayOf(cle))
            .use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * CONFLICT_REPLACE turns the insert into an upsert on the key.
     */
    fun ecrireMeta(cle: String, valeur: String) {
        db.insertWithOnConflict("meta", null,
            ContentValues().apply { put("key", cle); put("value", valeur) },
            SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Numéro de révision suivant, gardé dans meta("rev"). */
    private fun prochaineRev(): Long {
        // A missing or unparsable value starts the count at 1; for example "41" gives 42 and
        // stores "42". Notes and images share this counter, and since it is only called inside a
        // write transaction, a rollback also undoes the increment.
        val n = (meta("rev")?.toLongOrNull() ?: 0L) + 1
        ecrireMeta("rev", n.toString())
        return n
    }

    /**
     * `off` skips leading columns, as in notesDepuisRev where rev is column 0; the indexes follow
     * the order of COLS_NOTE.
     */
    private fun note(c: Cursor, off: Int = 0): Note {
        // Unparsable secrets JSON yields null, and both lists come back empty.
        val json = runCatching { JSONObject(c.getString(off + 9)) }.getOrNull()
        fun liste(champ: String): List<String> {
            val tableau = json?.optJSONArray(champ) ?: return emptyList()
            return List(tableau.length()) { tableau.getString(it) }
        }
        // The deleted column has three states: 0 live, 1 in the trash, 2 purged; for example 2
        // gives deleted = true and purged = true.
        val etat = c.getLong(off + 6)
        return Note(c.getString(off), c.getString(off + 1), c.getString(off + 2),
            c.getString(off + 3), c.getLong(off + 4), c.getLong(off + 5),
            etat != 0L, etat == 2L, c.getLong(off + 7) != 0L, c.getString(off + 8),
            liste("yes"), liste("no"))
    }

    /**
     * `clause` and `suffixe` are pasted into the SQL text; only `args` is bound, so values belong
     * there.
     */
    private fun notesOu(clause: String, args: Array<String> = emptyArray(),
                        suffixe: String = "") = db.rawQuery(
        "SELECT $COLS_NOTE FROM notes WHERE $clause $suffixe", args).use {
            buildList { while (it.moveToNext()) add(note(it)) }
        }

    fun notes() = notesOu("deleted=0", suffixe = "ORDER BY modified DESC")
    /**
     * Also returns trashed and purged notes; null when the id is absent.
     */
    fun note(id: String): Note? = notesOu("id=?", arrayOf(id)).firstOrNull()
    /**
     * Purged notes (deleted=2) are left out of the trash.
     */
    fun corbeille() = notesOu("deleted=1", suffixe = "ORDER BY modified DESC")

    /** Écrit la note telle quelle, sans toucher à sa date. */
    fun poserNote(n: Note) = synchronized(verrou) { db.beginTransaction(); try {
        // The counter increment and the row write commit or roll back together.
        val rev = prochaineRev()
        // REPLACE rewrites the whole row, so `created` and every other column come from `n`.
        db.insertWithOnConflict("notes", null, ContentValues().apply {
            put("id", n.id); put("title", n.title); put("body", n.body); put("folder", n.folder)
            put("created", n.created); put("modified", n.modified)
            // Purged wins over deleted: a purged note is stored as 2 whatever its deleted flag
            // says.
            put("deleted", when { n.purged -> 2; n.deleted -> 1; else -> 0 }); put("pinned", if (n.pinned) 1 else 0)
            put("source", n.source)
            put("secrets", JSONObject()
                .put("yes", JSONArray(n.secretsYes)).put("no", JSONArray(n.secretsNo)).toString())
            put("rev", rev)
        }, SQLiteDatabase.CONFLICT_REPLACE)
        db.setTransactionSuccessful() } finally { db.endTransaction() }
    }

    /** Une modification locale : la date avance toujours d'au moins une milliseconde. */
    fun enregistrer(n: Note): Note {
        // Example: a note at modified=1000 with the clock at 900 is stored at 1001, so the edit
        // still beats the older copy in fusionnerNote.
        val portee = n.copy(modified = max(System.currentTimeMillis(), n.modified + 1))
        poserNote(portee)
        return portee
    }

    /** La plus récente gagne. */
    fun fusionnerNote(n: Note): Boolean = synchronized(verrou) {
        // Strictly later only: an incoming note with the same `modified` leaves the local one and
        // returns false.
        val actuelle = note(n.id)
        if (actuelle == null || actuelle.modified < n.modified) { poserNote(n); true }
        else false
    }

    /**
     * Goes through enregistrer, so the trashing gets a newer `modified` and a new rev; an unknown
     * id does nothing.
     */
    fun supprimer(id: String) { note(id)?.let { enregistrer(it.copy(deleted = true)) } }

    /** Sort la note de la corbeille avec ses images effacées. */
    fun restaurer(id: String) {
        // A purged note cannot come back, since its content has been wiped.
        val n = note(id) ?: return
        if (n.purged) return
        enregistrer(n.copy(deleted = false))
        // Every deleted image of the note is revived, whether it was removed with the note or
        // earlier on its own.
        imagesDe(id, toutes = true).filter { it.deleted }.forEach {
            poserImage(it.copy(modified = max(System.currentTimeMillis(), it.modified + 1),
                               deleted = false))
        }
    }

    /**
     * La suppression définitive : la ligne reste, vidée et marquée purgée ;
     * les images sont effacées avec leurs fichiers.
     */
    fun purger(id: String) {
        // The row is kept, with a newer `modified` and rev, so the purge still shows up in
        // notesDepuisRev.
        val n = note(id) ?: return
        enregistrer(n.copy(title = "", body = "", deleted = true, purged = true,
                           secretsYes = emptyList(), secretsNo = emptyList()))
        // supprimerImage records the deletion, then both PNGs are removed; a missing file is
        // ignored.
        imagesDe(id, toutes = true).forEach {
            supprimerImage(it.id); cheminImage(it.id).delete(); cheminOriginal(it.id).delete()
        }
    }

    /**
     * Ids are collected before purging; the result is how many notes the trash held.
     */
    fun viderCorbeille(): Int = corbeille().map { it.id }.onEach { purger(it) }.size

    /** Les notes changées après la révision `depuis`, avec leur révision. */
    fun notesDepuisRev(depuis: Long, limite: Int): List<Pair<Long, Note>> =
        db.rawQuery("SELECT rev,$COLS_NOTE FROM notes WHERE rev>? ORDER BY rev LIMIT ?",
            arrayOf(depuis.toString(), limite.toString())).use {
            // Pages ascend by rev and include deleted and purged rows. Example: with revs 11, 12
            // and 15, depuis=10 and limite=2 gives 11 and 12; calling again with depuis=12 gives
            // 15.
            buildList { while (it.moveToNext()) add(it.getLong(0) to note(it, off = 1)) } }

    fun imagesDepuisRev(depuis: Long, limite: Int): List<Pair<Long, ImageInfo>> =
        db.rawQuery("SELECT rev,$COLS_IMAGE FROM images WHERE rev>? ORDER BY rev LIMIT ?",
            arrayOf(depuis.toString(), limite.toString())).use {
            buildList { while (it.moveToNext()) add(it.getLong(0) to image(it, off = 1)) } }

    // --- Images -----------------------------------------------------------------------

    fun cheminImage(id: String) = dansImages("$id.png")

    /** L'original, sans tracé, que l'on redessine dessus. */
    fun cheminOriginal(id: String) = dansImages("$id.orig.png")

    /** Un fichier du dossier "images", qui doit rester dans ce dossier. */
    private fun dansImages(nom: String): File {
        // Canonical paths resolve ".." and links, so a name that lands outside the folder, or on
        // the folder itself, is refused.
        val base = File(dossier, "images").canonicalFile
        val cible = File(base, nom).canonicalFile
        if (cible == base || !cible.toPath().startsWith(base.toPath()))
            throw IOException("Nom d'image invalide : $nom")
        // The returned path is built under `dossier` as given, not the canonical one.
        return File(dossier, "images/$nom")
    }

    /**
     * Indexes follow COLS_IMAGE; unreadable strokes JSON gives an empty list.
     */
    private fun image(c: Cursor, off: Int = 0) = ImageInfo(
        c.getString(off), c.getString(off + 1), c.getLong(off + 2), c.getLong(off + 3),
        c.getLong(off + 4) != 0L,
        runCatching { Json.strokes(JSONArray(c.getString(off + 5))) }.getOrNull().orEmpty(),
        Json.mots(c.getString(off + 6)))

    /** Écrit l'image telle quelle, avec une nouvelle révision. */
    fun poserImage(i: ImageInfo) = synchronized(verrou) { db.beginTransaction(); try {
        // Same transaction and rev stamping as poserNote.
        val rev = prochaineRev()
        db.insertWithOnConflict("images", null, ContentValues().apply {
            put("id", i.id); put("note_id", i.noteId)
            put("created", i.created); put("modified", i.modified)
            put("deleted", if (i.deleted) 1 else 0)
            put("strokes", Json.strokes(i.strokes).toString())
            put("words", Json.mots(i.words))
            put("rev", rev)
        }, SQLiteDatabase.CONFLICT_REPLACE)
        db.setTransactionSuccessful() } finally { db.endTransaction() }
    }

    /**
     * Also finds deleted images; null when the id is absent.
     */
    fun image(id: String) = db.rawQuery(
        "SELECT $COLS_IMAGE FROM images WHERE id=?", arrayOf(id)).use {
            if (it.moveToFirst()) image(it) else null }

    /**
     * Without `toutes`, deleted images are hidden; results are in creation order.
     */
    fun imagesDe(noteId: String, toutes: Boolean = false) = db.rawQuery(
        "SELECT $COLS_IMAGE FROM images WHERE note_id=?" + (if (toutes) "" else " AND deleted=0") +
            " ORDER BY created", arrayOf(noteId)).use {
            buildList { while (it.moveToNext()) add(image(it)) } }

    fun toutesImages() = db.rawQuery(
        "SELECT $COLS_IMAGE FROM images WHERE deleted=0 ORDER BY created", null).use {
            buildList { while (it.moveToNext()) add(image(it)) } }

    /** L'original est réduit ici, une seule fois, à 2048 px au plus de côté. */
    fun ajouterImage(noteId: String, octets: ByteArray): ImageInfo? {
        // Returns null when the bytes do not decode as an image.
        var bmp = BitmapFactory.decodeByteArray(octets, 0, octets.size) ?: return null
        val grand = max(bmp.width, bmp.height)
        if (grand > 2048) {
            // Example: 4000×3000 gives r = 0.512, so 2048×1536. coerceAtLeast keeps a very thin
            // image from collapsing to 0, as in 10000×3, whose 0.6 px height becomes 1.
            val r = 2048f / grand
            bmp = Bitmap.createScaledBitmap(
                bmp, (bmp.width * r).toInt().coerceAtLeast(1),
                (bmp.height * r).toInt().coerceAtLeast(1), true)
        }
        val id = UUID.randomUUID().toString()
        // With no strokes yet, the rendered PNG is a plain copy of the original; both files exist
        // before the row is written.
        cheminOriginal(id).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        cheminOriginal(id).copyTo(cheminImage(id), overwrite = true)
        val maintenant = System.currentTimeMillis()
        val info = ImageInfo(id, noteId, maintenant, maintenant)
        poserImage(info)
        return info
    }

    fun supprimerImage(id: String) {
        // Soft delete: only the row changes, and the PNG files stay.
        val actuelle = image(id) ?: return
        poserImage(actuelle.copy(deleted = true,
            modified = max(System.currentTimeMillis(), actuelle.modified + 1)))
    }

    /**
     * Applique une image si elle est plus récente que la nôtre. Un PNG non vide
     * remplace l'original, et l'image est redessinée à partir de lui.
     */
    @Throws(IOException::class)
    fun appliquerImage(info: ImageInfo, png: ByteArray?): Boolean = synchronized(verrou) {
        val actuelle = image(info.id)
        // Equal timestamps keep the local image and return false.
        if (actuelle != null && actuelle.modified >= info.modified) return false
        // A null or empty `png` keeps the current original and rendered file; only the row is
        // replaced.
        if (png != null && png.isNotEmpty()) {
            // If this write throws, poserImage is never reached and the old row stays.
            cheminOriginal(info.id).writeBytes(png)
            rendre(info)
        }
        poserImage(info)
        true
    }

    @Throws(FileNotFoundException::class, FileSystemException::class)
    private fun rendre(image: ImageInfo) {
        // Without strokes, the rendered file is just a copy of the original.
        if (image.strokes.isEmpty()) {
            cheminOriginal(image.id).copyTo(cheminImage(image.id), overwrite = true); return
        }
        // If the original does not decode, the rendered file is left unchanged.
        val source = BitmapFactory.decodeFile(cheminOriginal(image.id).path) ?: return
        // Decoded bitmaps may be immutable; a mutable ARGB_8888 copy is what Canvas draws on.
        val bmp = source.copy(Bitmap.Config.ARGB_8888, true)
        val toile = Canvas(bmp)
        for (trace in image.strokes) {
            // A stroke with no points is skipped.
            val premier = trace.points.firstOrNull() ?: continue
            val chemin = Path().apply {
                moveTo(premier.first, premier.second)
                // Un seul point : un chemin sans longueur ne laisserait rien.
                if (trace.points.size == 1) lineTo(premier.first + 0.01f, premier.second)
                trace.points.drop(1).forEach { (x, y) -> lineTo(x, y) }
            }
            // Couleur en RGBA ; le surligneur ne garde que 40 % de l'opacité.
            val rouge = (trace.color shr 24 and 0xFF).toInt(); val vert = (trace.color shr 16 and 0xFF).toInt()
            // The colour is read as RRGGBBAA: 0xFF000080 gives red 255 and alpha 128.
            val bleu = (trace.color shr 8 and 0xFF).toInt(); val alpha = (trace.color and 0xFF).toInt()
            // Example: alpha 255 with the highlighter becomes 102.
            val opacite = if (trace.highlighter) (alpha * 0.4f).toInt() else alpha
            toile.drawPath(chemin, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                color = Color.argb(opacite, rouge, vert, bleu)
                strokeWidth = trace.width
                strokeCap = if (trace.highlighter) Paint.Cap.SQUARE else Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            })
        }
        // Only the rendered file is overwritten; the original stays clean for the next redraw.
        cheminImage(image.id).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    // --- Lecture ----------------------------------------------------------------------

    /** Occurrences de chaque hashtag, de la plus fréquente à la moins, puis par ordre alphabétique. */
    fun compteHashtags(notes: List<Note>): List<Pair<String, Int>> {
        val acc = HashMap<String, Int>()
        // The title and body are joined with a newline so a tag ending the title cannot run into
        // the body's first word.
        notes.forEach { n -> Analyse.hashtags("${n.title}\n${n.body}")
            .forEach { acc[it] = (acc[it] ?: 0) + 1 } }
        // Example: {a:2, b:3, c:2} sorts to b, a, c.
        return acc.entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .map { it.key to it.value }
    }

    companion object {
        /**
         * Changing this order breaks the fixed indexes in note().
         */
        private const val COLS_NOTE =
            "id,title,body,folder,created,modified,deleted,pinned,source,secrets"
        /**
         * Changing this order breaks the fixed indexes in image().
         */
        private const val COLS_IMAGE = "id,note_id,created,modified,deleted,strokes,words"

        /**
         * Runs only when the database is created; a column added to an existing table also needs
         * an ALTER in onOpen.
         */
        private const val SCHEMA = """
CREATE TABLE IF NOT EXISTS notes(
  id TEXT PRIMARY KEY,
  title TEXT NOT NULL DEFAULT '',
  body TEXT NOT NULL DEFAULT '',
  folder TEXT NOT NULL DEFAULT '',
  created INTEGER NOT NULL,
  modified INTEGER NOT NULL,
  deleted INTEGER NOT NULL DEFAULT 0,
  pinned INTEGER NOT NULL DEFAULT 0,
  source TEXT NOT NULL DEFAULT '',
  secrets TEXT NOT NULL DEFAULT '{}',
  rev INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS notes_modified ON notes(modified);
CREATE INDEX IF NOT EXISTS notes_source ON notes(source);
CREATE INDEX IF NOT EXISTS notes_rev ON notes(rev);
CREATE TABLE IF NOT EXISTS images(
  id TEXT PRIMARY KEY,
  note_id TEXT NOT NULL,
  created INTEGER NOT NULL,
  modified INTEGER NOT NULL,
  deleted INTEGER NOT NULL DEFAULT 0,
  strokes TEXT NOT NULL DEFAULT '[]',
  words TEXT NOT NULL DEFAULT '[]',
  rev INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS images_note ON images(note_id);
CREATE TABLE IF NOT EXISTS meta(key TEXT PRIMARY KEY, value TEXT NOT NULL)
"""
    }
}
