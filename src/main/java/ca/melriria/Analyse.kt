package ca.melriria

object Analyse {

    // --- Tags --------------------------------------------------------------

    /** Un mot-clé : début (index du `#`), fin (exclue), nom sans `#`. */
    data class Tag(val debut: Int, val fin: Int, val nom: String)

    private val AVANT_MOT = ""
    private fun Char.estCarTag() = isLetterOrDigit() || this == '_' || this == '-' || this == '/'

    /**
     * Tous les tags ``#xyz`` d'un texte. Le `#` doit ouvrir le texte ou suivre un blanc
     * (ou un caractère de [AVANT_MOT]) ; un nom sans lettre ne compte pas.
     */
    fun tags(texte: String): List<Tag> {
        val sortie = mutableListOf<Tag>()
        var i = 0
        while (i < texte.length) {
            val c = texte[i]
            val avant = if (i == 0) null else texte[i - 1]
            if (c == '#' && (avant == null || avant.isWhitespace() || avant in AVANT_MOT)) {
                var j = i + 1
                while (j < texte.length && texte[j].estCarTag()) j++
                val nom = texte.substring(i + 1, j).trimEnd(*charArrayOf())
                if (nom.any { it.isLetter() }) {
                    sortie += Tag(i, i + 1 + nom.length, nom)
                    i = j
                    continue
                }
            }
            i++
        }
        return sortie
    }

    /** Noms de tags distincts (sans `#`), dans l'ordre alphabétique. */
    fun hashtags(texte: String): List<String> =
        tags(texte).map { it.nom.lowercase() }.toSortedSet().toList()

    /** Nombre de mots (au moins une lettre ou un chiffre). */
    fun mots(texte: String): Int =
        Regex("\\s+").split(texte).count { mot -> mot.any { it.isLetterOrDigit() } }

    // --- Tâches ------------------------------------------------------------

    /** Une case à cocher : ligne dans le corps, état coché, reste du libellé (tags inclus). */
    data class Tache(val ligne: Int, val faite: Boolean, val texte: String)

    /** Reconnaît une case à cocher après `- `, `* ` ou `+ `. Renvoie (cochée, le reste du texte). */
    private fun caseACocher(ligne: String): Pair<Boolean, String>? {
        val t = ligne.trimStart()
        if (!t.startsWith("- ") && !t.startsWith("* ") && !t.startsWith("+ ")) return null
        val r = t.substring(2)
        return when {
            r.startsWith("[ ]") -> false to r.substring(3).trim()
            r.startsWith("[x]") || r.startsWith("[X]") -> true to r.substring(3).trim()
            else -> null
        }
    }

    /** Les lignes du texte, sans `\r` final ; un `\n` final n'ajoute pas de ligne vide. */
    fun lignes(texte: String): List<String> {
        if (texte.isEmpty()) return emptyList()
        val morceaux = texte.split('\n').map { it.removeSuffix("\r") }
        return if (texte.endsWith('\n')) morceaux.dropLast(1) else morceaux
    }

    /** Les cases à cocher du texte, dans l'ordre des lignes. */
    fun taches(texte: String): List<Tache> =
        lignes(texte).mapIndexedNotNull { i, l ->
            caseACocher(l)?.let { (f, r) -> Tache(i, f, r) }
        }

    /** Le corps avec la case à cocher de la ligne `ligne` basculée ; le reste est inchangé. */
    fun basculer(texte: String, ligne: Int): String =
        cocher(texte, ligne, null)

    /** Le corps avec la case de la ligne `ligne` mise à l'état `faite` (null : basculée).
     *  Seule la marque de la case change ; le reste est inchangé. */
    fun cocher(texte: String, ligne: Int, faite: Boolean?): String =
        decoupeInclusive(texte).mapIndexed { i, l ->
            if (i != ligne) return@mapIndexed l
            val ok = caseACocher(l.removeSuffix("\n")) ?: return@mapIndexed l
            if ((faite ?: !ok.first) == ok.first) return@mapIndexed l
            val (avant, apres) = if (ok.first) "[x]" to "[ ]" else "[ ]" to "[x]"
            // Une case cochée peut porter une autre marque à remplacer.
            val ancien = if (ok.first && l.contains("[X]")) "[X]" else avant
            l.replaceFirst(ancien, apres)
        }.joinToString("")

    /** Découpe en gardant les `\n` d'origine — reconstruire doit redonner le texte exact. */
    fun decoupeInclusive(texte: String): List<String> {
        val morceaux = mutableListOf<String>()
        var debut = 0
        while (debut < texte.length) {
            val fin = texte.indexOf('\n', debut)
            if (fin < 0) { morceaux += texte.substring(debut); break }
            morceaux += texte.substring(debut, fin + 1)
            debut = fin + 1
        }
        return morceaux
    }

    /** Marques de puce reconnues, essayées dans l'ordre. */
    private val MARQUES = listOf("[]", "•", "◦", "->", "=>",
        "→", "▪", "▫", "‣", "–", "—", "-", "*", "+", "·", "○", ">")

    /**
     * Le libellé d'une ligne à puces (une marque de [MARQUES], ou un numéro suivi de
     * `. `, `) ` ou `- `), les marques retirées ; null si ce n'en est pas une.
     * Une case à cocher ne compte pas.
     */
    private fun puceLibre(ligne: String): String? {
        val t = ligne.trimStart()
        if (caseACocher(t) != null) return null
        for (marque in MARQUES) {
            if (t.startsWith(marque)) {
                val reste = t.substring(marque.length).trimStart()
                // Un vrai `-` introduit un libellé ; `--` est une ligne de séparation.
                if (reste.isNotEmpty() && !(marque == "-" && reste.startsWith('-'))) return reste
            }
        }
        if (t.startsWith("o ")) return t.substring(2).trimStart().takeIf { it.isNotEmpty() }
        val debut = t.takeWhile { it in '0'..'9' || it in 'a'..'z' || it in 'A'..'Z' }
        // Un numéro de trois chiffres au plus, ou une seule lettre.
        if (debut.isEmpty() || debut.length > 3) return null
        if (debut.any { it !in '0'..'9' } && debut.length != 1) return null
        val suite = t.substring(debut.length)
        val marque = listOf(". ", ") ", "- ").firstOrNull { suite.startsWith(it) } ?: return null
        return suite.substring(marque.length).trimStart().takeIf { it.isNotEmpty() }
    }

    /**
     * Les suites d'au moins deux lignes à puces consécutives, en intervalles de
     * numéros de ligne.
     */
    fun suitesDePuces(texte: String): List<IntRange> {
        val suites = mutableListOf<IntRange>()
        var debut: Int? = null
        fun fermer(fin: Int) {
            // Deux lignes au minimum.
            val d = debut
            if (d != null && fin - d >= 2) suites += d until fin
            debut = null
        }
        val lignes = this.lignes(texte)
        lignes.forEachIndexed { i, ligne ->
            if (puceLibre(ligne) != null) { if (debut == null) debut = i }
            else fermer(i)
        }
        debut?.let { if (lignes.size - it >= 2) suites += it until lignes.size }
        return suites
    }

    /** Chaque ligne à puces de l'intervalle devient une case à cocher non cochée.
     *  Les autres lignes restent à l'identique. */
    fun pucesEnTaches(texte: String, lignes: IntRange): String =
        buildString {
            decoupeInclusive(texte).forEachIndexed { i, ligne ->
                if (i !in lignes) { append(ligne); return@forEachIndexed }
                val fin = if (ligne.endsWith('\n')) "\n" else ""
                val nue = ligne.removeSuffix("\n")
                val libelle = puceLibre(nue)
                if (libelle == null) append(ligne)
                else append(nue.take(nue.indexOfFirst { !it.isWhitespace() }
                    .let { if (it < 0) nue.length else it }))
                    .append("- [ ] ").append(libelle.trimEnd()).append(fin)
            }
        }

    // --- Identifiants d'image ajoutée --------------------------------------

    /** Reconnaît une ligne ``![..](melriria:uuid)`` — l'image ajoutée dans l'éditeur. */
    fun idImage(ligne: String): String? {
        val s = ligne.trim()
        if (!s.startsWith("![")) return null
        val apres = s.substring(2)
        val milieu = apres.indexOf("](melriria:").takeIf { it >= 0 } ?: return null
        val avant = milieu + "](melriria:".length
        val id = apres.substring(avant)
        if (!id.endsWith(")")) return null
        val candidat = id.dropLast(1)
        return candidat.takeIf { it.isNotEmpty() && it.all { c -> c.isDigit() || c in 'a'..'f' || c in 'A'..'F' || c == '-' } }
    }

    // --- Titre affichable --------------------------------------------------

    /** La première ligne non vide du texte, coupée à 48 caractères. */
    private fun titreCourt(texte: String): String {
        val premiere = lignes(texte).map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty()
        var titre = premiere.trimStart(*charArrayOf())
        if (titre.codePointCount(0, titre.length) > 48) {
            titre = titre.substring(0, titre.offsetByCodePoints(0, 48)) + ""
        }
        return titre
    }

    /**
     * Le titre réellement montré : le titre s'il y en a un, sinon la première ligne non
     * vide du corps, coupée à 48 caractères.
     */
    fun titreAffiche(titre: String, corps: String): String {
        if (titre.isNotBlank()) return titre.trim()
        return titreCourt(corps)
    }
}
