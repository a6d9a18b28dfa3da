/*
 * Converts notes, strokes and images to and from org.json objects, and word lists to and from JSON
 * text. Each writer has a matching reader that uses the same keys. image nests its strokes through
 * strokes, which calls stroke once per element. Both note and image read their string lists
 * through liste.
 */
package ca.melriria

import org.json.JSONArray
import org.json.JSONObject

object Json {

    // Une liste de chaînes ; sans tableau, la liste vide
    private fun liste(array: JSONArray?): List<String> =
        if (array == null) emptyList()
        else (0 until array.length()).map { array.optString(it) }

    fun note(n: Note): JSONObject = JSONObject()
        .put("id", n.id).put("title", n.title).put("body", n.body)
        .put("folder", n.folder).put("created", n.created)
        .put("modified", n.modified).put("deleted", n.deleted)
        .put("purged", n.purged).put("pinned", n.pinned)
        .put("source", n.source)
        .put("secrets", JSONObject()
            .put("yes", JSONArray(n.secretsYes))
            .put("no", JSONArray(n.secretsNo)))

    // Seuls id, created et modified sont exigés : le reste vaut par défaut
    // la chaîne vide, false ou la liste vide.
    fun note(o: JSONObject): Note {
        // A missing or non-object secrets entry leaves s null, and both secret lists then read as
        // empty.
        val s = o.optJSONObject("secrets")
        return Note(
            id = o.getString("id"),
            title = o.optString("title", ""),
            body = o.optString("body", ""),
            folder = o.optString("folder", ""),
            created = o.getLong("created"),
            modified = o.getLong("modified"),
            deleted = o.optBoolean("deleted", false),
            purged = o.optBoolean("purged", false),
            pinned = o.optBoolean("pinned", false),
            source = o.optString("source", ""),
            secretsYes = liste(s?.optJSONArray("yes")),
            secretsNo = liste(s?.optJSONArray("no")),
        )
    }

    // Les points s'écrivent en paires [x, y]
    fun stroke(s: Stroke): JSONObject {
        val pts = JSONArray()
        // Coordinates are widened to Double for writing, and the reader narrows them back with
        // toFloat, so every Float value survives the round trip exactly.
        for ((x, y) in s.points) pts.put(JSONArray().put(x.toDouble()).put(y.toDouble()))
        return JSONObject()
            .put("color", s.color)
            .put("width", s.width.toDouble())
            .put("highlighter", s.highlighter)
            .put("points", pts)
    }

    /**
     * color and width are required, and getLong or getDouble throws when either is absent. A
     * missing points array gives a stroke with no points.
     */
    fun stroke(o: JSONObject): Stroke {
        val pts = o.optJSONArray("points") ?: JSONArray()
        return Stroke(
            color = o.getLong("color"),
            width = o.getDouble("width").toFloat(),
            highlighter = o.optBoolean("highlighter", false),
            points = (0 until pts.length()).map {
                // Each point must be an array of at least two numbers, or the whole stroke fails
                // to read. For example, [1.5, 2] becomes (1.5f, 2.0f).
                val p = pts.getJSONArray(it)
                p.getDouble(0).toFloat() to p.getDouble(1).toFloat()
            },
        )
    }

    fun strokes(l: List<Stroke>): JSONArray {
        val a = JSONArray()
        for (s in l) a.put(stroke(s))
        return a
    }

    /**
     * A null array, as when an image has no strokes key, gives an empty list. One malformed stroke
     * throws and aborts the whole list.
     */
    fun strokes(a: JSONArray?): List<Stroke> {
        if (a == null) return emptyList()
        return (0 until a.length()).map { stroke(a.getJSONObject(it)) }
    }

    // Métadonnées + traits + mots
    fun image(i: ImageInfo): JSONObject = JSONObject()
        .put("id", i.id).put("note_id", i.noteId)
        .put("created", i.created).put("modified", i.modified)
        .put("deleted", i.deleted)
        .put("strokes", strokes(i.strokes))
        .put("words", JSONArray(i.words))

    /**
     * id, note_id, created and modified are required. deleted, strokes and words fall back to
     * false and empty lists.
     */
    fun image(o: JSONObject): ImageInfo = ImageInfo(
        id = o.getString("id"),
        noteId = o.getString("note_id"),
        created = o.getLong("created"),
        modified = o.getLong("modified"),
        deleted = o.optBoolean("deleted", false),
        strokes = strokes(o.optJSONArray("strokes")),
        words = liste(o.optJSONArray("words")),
    )

    // Les mots en tableau JSON, et retour ; un texte illisible donne la liste vide
    fun mots(a: List<String>): String = JSONArray(a).toString()

    /**
     * Any failure, such as text that is not a JSON array, is caught and yields an empty list, so a
     * parse error never reaches the caller.
     */
    fun mots(s: String): List<String> = try {
        liste(JSONArray(s))
    } catch (_: Throwable) {
        emptyList()
    }
}
