/*
 * Finds the first date written in free French or English text, with an optional nearby time, and
 * turns it into a "yyyy-MM-dd" or "yyyy-MM-ddTHH:mm" string. It also reads such strings back to
 * test lateness and to build a readable label. dansTexte lowercases and splits the text into
 * words, and trims each word with rognerSauf. dateDuMot then tries, in order, relative words,
 * weekday names, the dash form, the slash form, day then month, and month then day. heure looks
 * for a time in the words after the date. lire is the one parser behind enRetard and libelle, and
 * the object keeps no state between calls.
 */
package ca.melriria

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.ChronoUnit

/**
 * Dates et heures écrites dans le texte, et l'inverse.
 */
object Echeances {

    private val MOIS_FR = listOf("janv", "févr", "mars", "avr", "mai", "juin",
        "juil", "août", "sept", "oct", "nov", "déc")

    private val MOIS_EN = listOf("jan", "feb", "mar", "apr", "may", "jun",
        "jul", "aug", "sep", "oct", "nov", "dec")

    private val JOURS_FR = listOf("lundi", "mardi", "mercredi", "jeudi", "vendredi",
        "samedi", "dimanche")

    private val JOURS_EN = listOf("monday", "tuesday", "wednesday", "thursday", "friday",
        "saturday", "sunday")

    /**
     * Counts UTF-8 bytes, not characters, so an accented letter counts twice.
     */
    private fun octets(s: String) = s.toByteArray().size

    // Entier sans signe qui tient dans un Int, sinon null.
    private fun entierSansSigne(s: String): Int? {
        // Takes an optional leading "+" and at most ten digits; "2147483648" passes the digit test
        // but fails the Int.MAX_VALUE check, and a lone "+" is empty and gives null.
        val t = s.removePrefix("+")
        if (t.isEmpty() || t.length > 10 || !t.all { it in '0'..'9' }) return null
        val v = t.toLongOrNull() ?: return null
        if (v > Int.MAX_VALUE) return null
        return v.toInt()
    }

    // Une date impossible donne null.
    private fun date(y: Int, m: Int, d: Int): LocalDate? =
        try { LocalDate.of(y, m, d) } catch (e: Throwable) { null }

    private fun moisDe(mot: String): Int? {
        val t = mot.trimEnd(*charArrayOf())
        // Needs at least three bytes, then matches a French or English abbreviation as a prefix
        // and returns the month from 1 to 12.
        if (octets(t) < 3) return null
        val norm = t.replace("", "").replace("", "").replace("dec", "")
        for (i in 0 until 12) {
            if (t.startsWith(MOIS_FR[i]) || norm.startsWith(MOIS_FR[i])
                || t.startsWith(MOIS_EN[i])) return i + 1
        }
        return null
    }

    // Une date de cette année passée de plus de soixante jours est prise
    // l'année suivante.
    private fun deduireAnnee(auj: LocalDate, m: Int, d: Int): LocalDate? {
        val cette = date(auj.year, m, d) ?: return null
        // A day exactly 60 days before today stays in this year, while one 61 days before moves to
        // next year; an impossible day such as 30/2 gives null either way.
        return if (cette.isBefore(auj.minusDays(60))) date(auj.year + 1, m, d) else cette
    }

    private fun prochain(auj: LocalDate, jour: DayOfWeek): LocalDate =
        auj.plusDays(((jour.value - auj.dayOfWeek.value + 7) % 7).toLong())

    private fun rognerSauf(w: String, garder: (Char) -> Boolean): String {
        var i = 0
        var j = w.length - 1
        var coupe = false
        // First moves i past the leading characters that are not kept, then moves j back over the
        // trailing ones, keeping the middle as it is; "(14h30)." becomes "14h30", and a word with
        // no kept character becomes empty.
        while (i <= j) {
            val c = if (!coupe) w[i] else w[j]
            if (garder(c)) { if (coupe) break; coupe = true } else { if (!coupe) i++ else j-- }
        }
        return w.substring(i, j + 1)
    }

    private fun garderHeure(c: Char) = c.isLetterOrDigit() || c == ':'

    // 8:30, 14h, 14h15 : une heure parmi les quatre mots qui suivent.
    private fun heure(mots: List<String>, i: Int): LocalTime? {
        // Only the four words after the date word are looked at.
        val cand = mots.drop(i + 1).take(4).map { rognerSauf(it, ::garderHeure) }
        for (t in cand) {
            val (heures, minutes) = when {
                "h" in t || ":" in t -> {
                    // Splits at the first 'h' or ':', and an empty minute part counts as 0, so
                    // "14h" gives 14:00.
                    val sep = t.indexOfFirst { it == 'h' || it == ':' }
                    val h = entierSansSigne(t.substring(0, sep)) ?: continue
                    val m = t.substring(sep + 1).let { if (it.isEmpty()) 0 else entierSansSigne(it) ?: continue }
                    h to m
                }
                t.endsWith("pm") -> ((entierSansSigne(t.dropLast(2)) ?: continue) % 12 + 12) to 0
                t.endsWith("am") -> ((entierSansSigne(t.dropLast(2)) ?: continue) % 12) to 0
                else -> continue
            }
            // The first candidate that has a time shape decides: if it is out of range, null is
            // returned without trying the later words.
            return if (heures in 0..23 && minutes in 0..59) LocalTime.of(heures, minutes) else null
        }
        return null
    }

    // Le nombre d'un mot, ses terminaisons retirées.
    private fun num(s: String): Int? {
        var t = s
        // Each suffix is tried once, in list order, so "1er", "2nd" and "5th" give numbers, but
        // "1re" leaves "1r" and gives null.
        for (sfx in listOf("er", "e", "st", "nd", "rd", "th")) while (t.endsWith(sfx)) t = t.dropLast(sfx.length)
        return entierSansSigne(t)
    }

    private fun dateDuMot(w: String, i: Int, mots: List<String>, auj: LocalDate): LocalDate? {
        when (w) {
            "today", "tonight", "aujourd'hui", "aujourd’hui" -> return auj
            "tomorrow", "demain" -> return auj.plusDays(1)
            "après-demain" -> return auj.plusDays(2)
        }
        val jours = JOURS_FR + JOURS_EN
        val indexJour = jours.indexOf(w)
        // The index modulo 7 maps both lists to Monday..Sunday, and the date falls within the next
        // six days.
        if (indexJour >= 0) return prochain(auj, DayOfWeek.of((indexJour % 7) + 1))
        // année sur quatre caractères, mois, jour.
        val morceaux = w.split('-')
        // A four-byte first piece commits to the year-month-day form: an invalid part returns null
        // here rather than trying the other forms.
        if (morceaux.size == 3 && octets(morceaux[0]) == 4) {
            val aa = morceaux[0].toIntOrNull()
            val mm = entierSansSigne(morceaux[1])
            val jj = entierSansSigne(morceaux[2])
            if (aa != null && mm != null && jj != null) return date(aa, mm, jj)
            return null
        }
        // jour, mois et, au besoin, l'année (deux chiffres : 20xx).
        val chiffres = w.split('/')
        val m = chiffres.size
        // Only two or three all-digit pieces qualify, and the day comes first, so "5/6" is the
        // fifth of June.
        if (m in 2..3 && chiffres.all { it.isNotEmpty() && it.all { c -> c in '0'..'9' } }) {
            val (jour, mois) =
                ((entierSansSigne(chiffres[0]) ?: return null) to (entierSansSigne(chiffres[1]) ?: return null))
            if (m == 3) {
                val aa = chiffres[2].toIntOrNull() ?: return null
                // A year below 100 is taken as 20xx, so "5/6/26" gets the year 2026.
                return date(if (aa < 100) aa + 2000 else aa, mois, jour)
            }
            return deduireAnnee(auj, mois, jour)
        }
        // le chiffre suivi du mois.
        val apres = mots.getOrNull(i + 1)
        val jour1 = num(w)
        val mois1 = apres?.let { moisDe(it) }
        // Covers "5 juin", "1er mai" and "5th june", where the number comes first and the month
        // word follows it.
        if (jour1 != null && mois1 != null) return deduireAnnee(auj, mois1, jour1)
        // le mois suivi du chiffre.
        val moisN = moisDe(w)
        // Covers "june 5th," since the next word is trimmed to its letters and digits before num.
        val jourN = mots.getOrNull(i + 1)?.let { num(rognerSauf(it) { c -> c.isLetterOrDigit() }) }
        if (moisN != null && jourN != null) return deduireAnnee(auj, moisN, jourN)
        return null
    }

    private fun garderMot(c: Char) =
        c.isLetterOrDigit() || c == '-' || c == '/' || c == '\''

    // La première date du texte, avec l'heure qui la suit de près s'il y en a une.
    fun dansTexte(texte: String, auj: LocalDate): String? {
        val mots = ArrayList<String>()
        val m = StringBuilder()
        for (c in texte.lowercase()) {
            if (c.isWhitespace() || c == ',' || c == '(' || c == ')') {
                mots.add(m.toString()); m.setLength(0)
            } else m.append(c)
        }
        mots.add(m.toString())
        val liste = mots.filter { it.isNotEmpty() }
        for ((i, mot) in liste.withIndex()) {
            // The first word that yields a date wins, and no later word is examined.
            val d = dateDuMot(rognerSauf(mot, ::garderMot), i, liste, auj) ?: continue
            val h = heure(liste, i)
            return if (h != null) (d.toString() + "T%02d:%02d").format(h.hour, h.minute) else d.toString()
        }
        return null
    }

    private val MOIS_LONGS = listOf("janvier", "février", "mars", "avril", "mai", "juin",
        "juillet", "août", "septembre", "octobre", "novembre", "décembre")

    private val MONTHS = listOf("January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December")

    private fun split(chaine: String, sep: (Char) -> Boolean): List<String> {
        val l = ArrayList<String>()
        val m = StringBuilder()
        for (c in chaine) {
            // Keeps empty pieces, so the result always has at least one element.
            if (sep(c)) { l.add(m.toString()); m.setLength(0) } else m.append(c)
        }
        l.add(m.toString())
        return l
    }

    // « 2026-06-05 » pour une date seule, « 2026-06-05T14:30 » avec une heure.
    // Pas de zone ni de décalage : l'heure est lue telle qu'elle est écrite.
    fun lire(s: String): Pair<LocalDate, LocalTime?>? {
        // Only a string of exactly 16 characters with 'T' at index 10 keeps its time; any other
        // string of ten or more characters is read from its first ten only, and the rest is
        // ignored.
        if (s.length >= 16 && s[10] == 'T') {
            val d = try { LocalDate.parse(s.substring(0, 10)) } catch (e: Throwable) { null }
            val h = try { LocalTime.parse(s.substring(11, 16)) } catch (e: Throwable) { null }
            if (d != null && h != null && s.length == 16) return d to h
        }
        if (s.length < 10) return null
        val d = try { LocalDate.parse(s.substring(0, 10)) } catch (e: Throwable) { null }
        return if (d != null) d to null else null
    }

    // En retard : l'heure donnée est passée ; une tâche datée sans heure ne
    // l'est qu'après 23:59:59 de son jour.
    fun enRetard(due: String, maintenant: LocalDateTime): Boolean {
        // An unreadable due string never counts as late.
        val (d, h) = lire(due) ?: return false
        // With no time, the deadline is 23:59:59 of that day, and isBefore makes it late only once
        // now is strictly after it.
        val instant = d.atTime(h ?: LocalTime.of(23, 59, 59))
        return instant.isBefore(maintenant)
    }

    fun libelle(due: String, auj: LocalDate, anglais: Boolean): String? {
        val (d, h) = lire(due) ?: return null
        // The difference is negative for past dates, so -1 is labelled yesterday.
        val delta = ChronoUnit.DAYS.between(auj, d)
        // On nomme l'année quand ce n'est pas la nôtre.
        val autreAnnee = d.year != auj.year
        val b = when {
            delta == 0L -> if (anglais) "today" else "aujourd'hui"
            delta == 1L -> if (anglais) "tomorrow" else "demain"
            delta == -1L -> if (anglais) "yesterday" else "hier"
            !anglais -> {
                // le jour en chiffres, le mois en mots.
                val base = "${if (d.dayOfMonth == 1) "1er" else d.dayOfMonth.toString()} ${MOIS_LONGS[d.monthValue - 1]}"
                if (autreAnnee) "$base ${d.year}" else base
            }
            else -> {
                val base = "${MONTHS[d.monthValue - 1]} ${d.dayOfMonth}"
                if (autreAnnee) "$base, ${d.year}" else base
            }
        }
        if (h == null) return b
        val heures = h.hour
        val minutes = h.minute
        // L'heure sur vingt-quatre heures, ou sur douze en anglais.
        val hs = if (anglais) {
            // 0 becomes "12 am", 12 becomes "12 pm" and 13 becomes "1 pm".
            val h12 = if (heures % 12 == 0) 12 else heures % 12
            val ap = if (heures < 12) "am" else "pm"
            if (minutes == 0) "$h12 $ap" else (h12.toString() + ":%02d " + ap).format(minutes)
        } else {
            // A French time shows "9h" on the hour and otherwise pads the minutes, as in "14h05".
            if (minutes == 0) heures.toString() + "h" else (heures.toString() + "h%02d").format(minutes)
        }
        return "$b $hs"
    }
}
