package ca.melriria

import java.security.MessageDigest

/**
 * Détection déterministe des informations sensibles d'un texte : paires étiquette↔valeur
 * (« mot de passe : … ») et jetons qui ont la forme d'un courriel ou d'un mot de passe.
 * C'est une fonction pure de la chaîne.
 */
object Secrets {
    enum class Genre { MOT_DE_PASSE, UTILISATEUR, COURRIEL }
    /** Une plage [debut, fin[ d'un même jeton dans le contenu et sa valeur nommée. */
    data class Identifiant(val debut: Int, val fin: Int, val valeur: String, val genre: Genre, val etiquete: Boolean) {
        override fun toString(): String =
            "Identifiant(debut=" + debut + "" + fin + ", valeur=" + valeur + ", genre=" + genre +
                ", etiquete=" + etiquete + ")"
    }

    /** Empreinte d'une valeur : les 8 premiers octets de son SHA-256. */
    fun empreinte(valeur: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(valeur.toByteArray())
            .take(8)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /** Taille d'une chaîne en octets UTF-8. */
    private fun octets(s: String) = s.toByteArray().size

    /** Un courriel ressemble-t-il à un courriel ? Assez pour le nommer, pas pour le valider. */
    fun estCourriel(t: String): Boolean {
        val f = t.indexOf('@')
        if (f < 0) return false
        val avant = t.substring(0, f)
        val apres = t.substring(f + 1)
        // Une partie avant l'arobase, puis un domaine avec un point qui n'est ni au début ni à la fin.
        if (avant.isEmpty() || '.' !in apres || apres.startsWith('.') || apres.endsWith('.')) return false
        return t.none { !it.isLetterOrDigit() && it !in "@.-_+%" }
    }

    private fun classes(t: String): Int {
        var e = 0
        if (t.any { it.isLowerCase() }) e++
        if (t.any { it.isUpperCase() }) e++
        if (t.any { it in '0'..'9' }) e++
        if (t.any { !it.isLetterOrDigit() }) e++
        return e
    }

    /** Forme de mot de passe : 8 à 64 caractères, ni lien, ni chemin, ni tag, ni courriel, ni lien
     * interne ; au moins 3 classes de caractères avec un chiffre, ou 2 classes sur 12 caractères
     * et plus avec au moins deux chiffres et une lettre. */
    private fun ressembleMotDePasse(t: String): Boolean {
        val n = t.codePointCount(0, t.length)
        if (n !in 8..64) return false
        if ("://" in t || t.startsWith('#') || t.startsWith('/') ||
            t.startsWith('~') || estCourriel(t) || t.startsWith("melriria:") ||
            t.startsWith("![") || t.startsWith("[")
        ) return false
        if (t.all { it in '0'..'9' || it in "" }) return false
        val d = t.count { it in '0'..'9' }
        val e = classes(t)
        if (e >= 3 && d >= 1) return true
        return e == 2 && n >= 12 && d >= 2 && t.any { it.isLetter() }
    }

    /** Les bornes d'un jeton sans ses caractères de bordure. */
    private fun rogner(tok: String): Pair<Int, Int> {
        val d = tok.length - tok.trimStart(*charArrayOf()).length
        val f = tok.substring(d).trimEnd(*charArrayOf()).length + d
        return d to maxOf(f, d)
    }

    private val ETIQUETTES_MDP = listOf(
        "mot de passe", "mot-de-passe", "motdepasse", "password", "passwd", "passcode",
        "", "", "pass", "", "", "pin", "secret", "token", "jeton", "", "key",
        "code", "code d'accès", "code d’accès", "access code", "code secret",
        "passphrase", "phrase de passe",
    )

    private val ETIQUETTES_UTIL = listOf(
        "username", "user name", "utilisateur", "nom d'utilisateur", "nom d’utilisateur",
        "usager", "identifiant", "login", "user", "compte", "account", "", "user id",
        "no client", "numéro de client", "client",
    )

    private fun etiquette(ligne: String): Pair<Genre, Int>? {
        val bas = ligne.lowercase()
        val idx = bas.indexOfFirst { it == ':' || it == '=' }
        if (idx < 0) return null
        val etiq = bas.substring(0, idx).trim().trimStart(*charArrayOf()).trim()
        // L'étiquette reste courte, et la mise en minuscules ne doit pas décaler les positions.
        if (octets(etiq) > 24) return null
        if (bas.length != ligne.length || octets(bas) != octets(ligne)) return null

        for (e in ETIQUETTES_MDP) {
            if (etiq == e || etiq.endsWith(" $e")) {
                // La valeur commence après le signe et les espaces qui le suivent.
                var d = idx + 1
                while (d < ligne.length && ligne[d].isWhitespace()) d++
                return Genre.MOT_DE_PASSE to d
            }
        }
        for (e in ETIQUETTES_UTIL) {
            if (etiq == e || etiq.endsWith(" $e")) {
                var d = idx + 1
                while (d < ligne.length && ligne[d].isWhitespace()) d++
                return Genre.UTILISATEUR to d
            }
        }
        return null
    }

    /** Détecte les identifiants à protéger : d'abord la valeur qui suit une étiquette, puis chaque
     * jeton de la ligne qui a la forme d'un courriel ou d'un mot de passe. */
    fun detecter(texte: String): List<Identifiant> {
        val sortie = mutableListOf<Identifiant>()
        var base = 0
        for (ligneAvecSep in Analyse.decoupeInclusive(texte)) {
            val ligne = ligneAvecSep.trimEnd(*charArrayOf())
            var debutEtiq = -1
            var finEtiq = -1
            etiquette(ligne)?.let { (genre, debutCandidat) ->
                // Ce qui suit l'étiquette, jusqu'au premier espace (une valeur n'a pas d'espace.)
                val reste = ligne.substring(debutCandidat)
                val finJeton = reste.indexOfFirst { it.isWhitespace() }
                    .let { if (it < 0) reste.length else it }
                val brut = reste.substring(0, finJeton)
                val (a, b) = rogner(brut)
                if (b > a) {
                    val candidat = reste.substring(a, b)
                    val genreFinal = if (estCourriel(candidat)) Genre.COURRIEL else genre
                    val debut = base + debutCandidat + a
                    val fin = base + debutCandidat + b
                    debutEtiq = debut
                    finEtiq = fin
                    sortie += Identifiant(debut, fin, candidat, genreFinal, etiquete = true)
                }
            }

            var depuis = 0
            var i = 0
            while (i <= ligne.length) {
                if (i == ligne.length || ligne[i].isWhitespace()) {
                    val brut = ligne.substring(depuis, i)
                    val suivant = i + 1
                    if (brut.isNotEmpty()) {
                        val (a, bCandidat) = rogner(brut)
                        if (bCandidat > a) {
                            val candidat = brut.substring(a, bCandidat)
                            val debut = base + depuis + a
                            val fin = base + depuis + bCandidat
                            if (debutEtiq < 0 || fin <= debutEtiq || debut >= finEtiq) {
                                if (estCourriel(candidat)) {
                                    sortie += Identifiant(debut, fin, candidat, Genre.COURRIEL, etiquete = false)
                                } else if (ressembleMotDePasse(candidat)) {
                                    sortie += Identifiant(debut, fin, candidat, Genre.MOT_DE_PASSE, etiquete = false)
                                }
                            }
                        }
                    }
                    depuis = suivant
                }
                i++
            }
            base += ligneAvecSep.length
        }
        return sortie
    }

    /** Le contenu affichable : les mots de passe dont l'empreinte est dans [oui] sont masqués. */
    fun masquer(corps: String, oui: List<String>): String {
        val s = StringBuilder(corps)
        for (sec in detecter(corps).filter { it.genre == Genre.MOT_DE_PASSE && empreinte(it.valeur) in oui }
            .sortedByDescending { it.debut }) {
            s.replace(sec.debut, sec.fin, "••••••••")
        }
        return s.toString()
    }
}
