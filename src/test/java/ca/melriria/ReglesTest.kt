/*
 * Les règles sur lesquelles les écrans reposent : lignes et tâches d'un corps, cases cochées,
 * mots, puces, dates et heures dans le texte des tâches, empreintes, masquage et courriels.
 */
package ca.melriria

import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReglesTest {
    // Un mardi.
    private val auj = LocalDate.of(2026, 12, 15)

    @Test fun lesTachesDUnCorpsSeLisentLigneParLigne() {
        val corps = "Titre\n- [ ] un\n* [x] deux\n+ [X] trois\n- pas une tâche\n"
        // lignes drops the empty line after the final newline. taches keeps only lines with a box
        // after -, * or +, numbers them by line index, and counts x and X alike as checked.
        assertEquals(listOf("Titre", "- [ ] un", "* [x] deux", "+ [X] trois", "- pas une tâche"), Analyse.lignes(corps))
        assertEquals(listOf(Analyse.Tache(1, false, "un"), Analyse.Tache(2, true, "deux"), Analyse.Tache(3, true, "trois")),
            Analyse.taches(corps))
    }

    @Test fun cocherEtDecocherNeChangeQueLaMarque() {
        val corps = "- [ ] payer\n- [X] fait\n"
        // Checking writes a lowercase x, and unchecking clears an uppercase X too, as the second
        // line shows.
        val coche = Analyse.basculer(corps, 0)
        assertEquals("- [x] payer\n- [X] fait\n", coche)
        assertEquals(corps, Analyse.basculer(coche, 0))
        assertEquals("- [ ] payer\n- [ ] fait\n", Analyse.basculer(corps, 1))
        // Une ligne qui n'est pas une case reste telle quelle.
        assertEquals("texte\n", Analyse.basculer("texte\n", 0))
    }

    @Test fun lesMotsSontSeparesParLesBlancs() {
        // A run of spaces or a newline counts as one separator, and the task marker adds no words.
        assertEquals(3, Analyse.mots("Bonjour  le\nmonde"))
        assertEquals(2, Analyse.mots("- [ ] deux mots"))
    }

    @Test fun lesPucesDeviennentDesTaches() {
        val corps = "Courses\n* pain\n• lait\n1. oeufs\nfin\n- [ ] déjà\n- seul"
        assertEquals(listOf(1..3), Analyse.suitesDePuces(corps))
        assertEquals("Courses\n- [ ] pain\n- [ ] lait\n- [ ] oeufs\nfin\n- [ ] déjà\n- seul",
            Analyse.pucesEnTaches(corps, 1..3))
        // Des lignes ordinaires ne sont pas des puces, ni un séparateur.
        assertTrue(Analyse.suitesDePuces("une phrase\nune autre\n---\n---").isEmpty())
    }

    @Test fun lesDatesDuTexteEnFrancaisEtEnAnglais() {
        // auj is a Tuesday, so demain is the next day and vendredi three days on. '17 h', with a
        // space, is not read as an hour, so only the date comes out.
        assertEquals("2026-12-16T09:00", Echeances.dansTexte("Écrire ma première note demain 9h", auj))
        assertEquals("2026-12-18", Echeances.dansTexte("Rendre le rapport vendredi 17 h", auj))
        assertEquals("2026-12-18T17:00", Echeances.dansTexte("call friday 5pm", auj))
        assertEquals("2026-12-17", Echeances.dansTexte("voir jeudi", auj))
        // A day and month equal to auj's stay in this year, while 1er janvier, already past this
        // year, rolls to the next.
        assertEquals("2026-12-15", Echeances.dansTexte("Payer le loyer 15 déc", auj))
        assertEquals("2026-12-15", Echeances.dansTexte("Pay rent Dec 15", auj))
        assertEquals("2027-01-01", Echeances.dansTexte("fête le 1er janvier", auj))
        // An explicit ISO date with a time is kept as written even though it lies before auj.
        assertEquals("2026-06-05T14:30", Echeances.dansTexte("rdv 2026-06-05 14:30", auj))
        // Slashed dates read day first. A two-digit year is completed to four digits and kept even
        // though that date has passed.
        assertEquals("2026-12-20", Echeances.dansTexte("le 20/12", auj))
        assertEquals("2026-11-03", Echeances.dansTexte("le 3/11/26", auj))
        assertEquals("2026-12-16T08:15", Echeances.dansTexte("tomorrow 8:15", auj))
        // Un mot de date qui tient un « h » n'est pas l'heure.
        assertEquals("2026-12-17T17:00", Echeances.dansTexte("standup thursday 5pm", auj))
        assertEquals("2026-12-20T10:00", Echeances.dansTexte("marché dimanche 10h", auj))
        // Ni un mot suivant qui tient un « h » ou finit en « am ».
        assertEquals("2026-12-18T17:00", Echeances.dansTexte("sync friday with the team 5pm", auj))
        // Un mot après un nombre n'est pas un mois.
        assertNull(Echeances.dansTexte("Appeler 3 clients", auj))
        assertNull(Echeances.dansTexte("Write my first note", auj))
    }

    @Test fun lireEtEnRetard() {
        // lire gives a date and time pair for the ISO form and null for words.
        assertEquals(LocalDate.of(2026, 6, 5) to java.time.LocalTime.of(14, 30), Echeances.lire("2026-06-05T14:30"))
        assertNull(Echeances.lire("demain"))
        val midi = LocalDateTime.of(2026, 12, 15, 12, 0)
        // A due with a time is late once that time has passed. A date without a time is late only
        // from the next day on.
        assertTrue(Echeances.enRetard("2026-12-15T09:00", midi))
        assertFalse(Echeances.enRetard("2026-12-15", midi))
        assertTrue(Echeances.enRetard("2026-12-14", midi))
    }

    @Test fun leLibelleDUneEcheance() {
        // French labels use the 24-hour h form and English a 12-hour clock with am/pm. Minutes
        // show only when not zero, and the year only when it differs from auj's.
        assertEquals("demain 9h", Echeances.libelle("2026-12-16T09:00", auj, false))
        assertEquals("tomorrow 5 pm", Echeances.libelle("2026-12-16T17:00", auj, true))
        assertEquals("aujourd'hui 14h30", Echeances.libelle("2026-12-15T14:30", auj, false))
        assertEquals("today 2:30 pm", Echeances.libelle("2026-12-15T14:30", auj, true))
        assertEquals("1er mai 2027", Echeances.libelle("2027-05-01", auj, false))
        assertEquals("20 août", Echeances.libelle("2026-08-20", auj, false))
        assertEquals("December 20", Echeances.libelle("2026-12-20", auj, true))
        assertNull(Echeances.libelle("pas une date", auj, false))
    }

    @Test fun empreintesEtMasquage() {
        val a = Secrets.empreinte("Tr0ub4dor&3")
        // empreinte gives a 16-character string that differs between these two inputs. masquer
        // swaps a detected value for eight dots only when its fingerprint is in the list, so an
        // empty list leaves the body as it was.
        assertEquals(16, a.length)
        assertNotEquals(a, Secrets.empreinte("autre-Secret9"))
        val corps = "mot de passe : Tr0ub4dor&3\nrien d'autre"
        val trouves = Secrets.detecter(corps)
        // The value after 'mot de passe :' is found and tagged as a password.
        assertEquals(listOf("Tr0ub4dor&3"), trouves.map { it.valeur })
        assertEquals(Secrets.Genre.MOT_DE_PASSE, trouves[0].genre)
        assertEquals("mot de passe : ••••••••\nrien d'autre", Secrets.masquer(corps, listOf(a)))
        assertEquals(corps, Secrets.masquer(corps, emptyList()))
    }

    @Test fun lesCourriels() {
        // An address needs text before @, no spaces and a dot in the domain. detecter tags an
        // address written after 'courriel:' as COURRIEL.
        assertTrue(Secrets.estCourriel("alex.martin@exemple.ca"))
        assertFalse(Secrets.estCourriel("alex@exemple"))
        assertFalse(Secrets.estCourriel("@exemple.ca"))
        assertFalse(Secrets.estCourriel("a b@exemple.ca"))
        assertEquals(Secrets.Genre.COURRIEL, Secrets.detecter("courriel: alex@exemple.ca")[0].genre)
    }
}
