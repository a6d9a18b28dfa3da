/*
 * Keeps the notes store and its derived lists in Compose-observable state, along with navigation
 * and toast state for the UI. demarrer must run first: it opens the Magasin, seeds a welcome note
 * once, loads the state and starts Synchro, whose callback posts recharger onto the main thread.
 * Each write to a saved note follows the same order: save through m, call recharger to rebuild the
 * lists, then call change to notify the sync loop. A new note is only a draft in brouillon and is
 * not stored until it gets content, an image or a move through ajouterTache.
 */
package ca.melriria

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.concurrent.thread

/**
 * État observable pour Compose + dépôt partagé. Toute écriture notifie la boucle de sync.
 */
object Depot {
    /**
     * Set only by demarrer, so any use of m before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var m: Magasin
        private set
    /**
     * The sync callback and the pairing thread post here, so observable state is only written on
     * the main thread.
     */
    private val principal = Handler(Looper.getMainLooper())
    /**
     * Makes a second demarrer call do nothing, so the store and the sync loop are created only
     * once.
     */
    private var demarre = false

    // État observable
    var notes by mutableStateOf<List<Note>>(emptyList())
        private set
    var corbeille by mutableStateOf<List<Note>>(emptyList())
        private set
    var images by mutableStateOf<Map<String, List<ImageInfo>>>(emptyMap())
        private set
    var hashtags by mutableStateOf<List<Pair<String, Int>>>(emptyList())
        private set
    var dossiers by mutableStateOf<List<Pair<String, Int>>>(emptyList())
        private set
    /**
     * Incremented by recharger and by the sync actions, so readers can recompose on changes that
     * alter no list, such as pairing settings.
     */
    var version by mutableIntStateOf(0)
        private set

    // Navigation
    var vue by mutableStateOf(Vue.NOTES)
    var filtre by mutableStateOf<Filtre>(Filtre.Toutes)
    var onglet by mutableStateOf(Onglet.NOTES)
    var filtreTaches by mutableStateOf(FiltreTaches.A_FAIRE)
    var recherche by mutableStateOf("")
    var tiroir by mutableStateOf(false)
    /** null = liste ; id = ouverte dans l'éditeur. */
    var ouverte by mutableStateOf<String?>(null)
    /** Note en cours de création, pas encore enregistrée dans le magasin. */
    var brouillon by mutableStateOf<Note?>(null)
        private set
    var toast by mutableStateOf<String?>(null)
    /**
     * Incremented on every announcement, so the same message shown twice still changes state and
     * can show again.
     */
    var toastNo by mutableIntStateOf(0)
        private set

    const val NOTE_TACHES = "Tâches"

    fun demarrer(ctx: Context) {
        if (demarre) return
        demarre = true
        Langue.charger(ctx)
        val app = ctx.applicationContext
        m = Magasin(app)
        // Note de bienvenue, une fois, dans la bonne langue
        if (m.meta("bienvenue") == null) {
            if (m.notes().isEmpty()) m.enregistrer(
                Note.nouvelle(
                    "Melriria", if (Langue.anglais) BIENVENUE_EN else BIENVENUE_FR,
                ),
            )
            m.ecrireMeta("bienvenue", "1")
        }
        recharger()
        Synchro.demarrer(ctx, m) { principal.post { recharger() } }
    }

    /** Relit le magasin et recalcule l'état observable. */
    fun recharger() {
        // Pinned notes come first, then the most recently modified.
        val ouvertes = m.notes().sortedWith(compareByDescending<Note> { it.pinned }.thenByDescending { it.modified })
        notes = ouvertes
        corbeille = m.corbeille()
        images = m.toutesImages().groupBy { it.noteId }
        hashtags = m.compteHashtags(ouvertes)
        // Un dossier compte ses descendants : « travail » inclut « travail/projets »
        val arbre = sortedMapOf<String, Int>()
        ouvertes.forEach { note ->
            val morceaux = note.folder.split('/').filter { it.isNotEmpty() }
            // For folder "travail/projets" this adds one to "travail" and one to
            // "travail/projets". An empty folder gives no pieces, so the range 1..0 is empty and
            // that note counts in no folder.
            for (i in 1..morceaux.size) {
                val chemin = morceaux.take(i).joinToString("/")
                arbre[chemin] = (arbre[chemin] ?: 0) + 1
            }
        }
        dossiers = arbre.map { it.key to it.value }
        version += 1
    }

    /** Tous les messages passent par ici : le toast les affiche */
    fun annoncer(msg: String) { toast = msg; toastNo += 1 }

    /**
     * Hands the store to the sync loop so that it pushes local changes.
     */
    private fun change() = Synchro.change(m)

    /**
     * Looks in the loaded notes first, then falls back to the unsaved draft with the same id.
     */
    fun note(id: String?): Note? =
        id?.let { notes.firstOrNull { n -> n.id == it } ?: brouillon?.takeIf { d -> d.id == it } }

    fun ouvrir(id: String) { vue = Vue.NOTES; ouverte = id }

    /** Ne crée rien avant que la note ait du contenu. */
    fun nouvelle() {
        // A new note goes into the folder being filtered, or into no folder.
        val ici = (filtre as? Filtre.Dossier)?.chemin ?: ""
        // Si on est dans un tag, la nouvelle note le porte
        val corps = (filtre as? Filtre.Tag)?.let { "\n\n#${it.nom}" } ?: ""
        val note = Note.nouvelle("", corps, ici)
        brouillon = note
        vue = Vue.NOTES
        onglet = Onglet.NOTES
        ouverte = note.id
    }

    // Écritures
    fun enregistrer(id: String, titre: String, corps: String) {
        // Accepts a stored note or the current draft and silently ignores any other id.
        val n = m.note(id) ?: brouillon?.takeIf { it.id == id } ?: return
        if (n.title == titre && n.body == corps) return
        // Un brouillon vide ne devient pas une note.
        if (m.note(id) == null && titre.isBlank() && corps == n.body) return
        m.enregistrer(n.copy(title = titre, body = corps))
        // Once it is saved, the draft is dropped so that note() finds the stored copy instead.
        if (brouillon?.id == id) brouillon = null
        recharger(); change()
    }

    fun basculerTache(noteId: String, ligne: Int) {
        val n = m.note(noteId) ?: return
        m.enregistrer(n.copy(body = Analyse.basculer(n.body, ligne)))
        recharger(); change()
    }

    /** Remplace le corps. */
    fun remplacerCorps(noteId: String, corps: String) {
        val n = m.note(noteId) ?: return
        m.enregistrer(n.copy(body = corps))
        recharger(); change()
    }

    fun epingler(id: String) {
        val n = m.note(id) ?: return
        m.enregistrer(n.copy(pinned = !n.pinned))
        recharger(); change()
    }

    /**
     * Libellé brut -> chemin "a/b", chaque morceau nettoyé de chaque côté.
     */
    fun changerDossier(id: String, dossier: String) {
        val n = m.note(id) ?: brouillon?.takeIf { it.id == id } ?: return
        // " a / b //c " becomes "a/b/c", and an input of only slashes or spaces becomes the empty
        // root folder.
        val normalise = dossier.split('/').map { it.trim() }.filter { it.isNotEmpty() }.joinToString("/")
        // A draft only gets its folder changed in memory, so moving it creates no note.
        if (brouillon?.id == id && m.note(id) == null) {
            // Brouillon : modifié en mémoire seulement
            brouillon = n.copy(folder = normalise)
            return
        }
        m.enregistrer(n.copy(folder = normalise))
        recharger(); change()
    }

    fun mettreALaCorbeille(id: String) {
        // A matching draft is discarded too, but the toast shows only when a stored note was
        // trashed.
        if (brouillon?.id == id) brouillon = null
        if (m.note(id) != null) {
            m.supprimer(id)
            annoncer(t("Note mise à la corbeille"))
        }
        // Closes the editor if it showed the trashed note.
        if (ouverte == id) ouverte = null
        recharger(); change()
    }

    fun restaurer(id: String) { m.restaurer(id); annoncer(t("Note restaurée")); recharger(); change() }
    fun purger(id: String) { m.purger(id); recharger(); change() }
    fun viderCorbeille() {
        // viderCorbeille returns the number of notes removed, which goes into the message.
        val n = m.viderCorbeille()
        annoncer("$n" + (if (Langue.anglais) " note(s) deleted" else " note(s) supprimée(s)"))
        recharger(); change()
    }

    fun repondreSecret(id: String, valeur: String, motDePasse: Boolean) {
        val n = m.note(id) ?: return
        val e = Secrets.empreinte(valeur)
        // The fingerprint is first removed from both lists and then added to only one, so
        // answering again moves it instead of duplicating it.
        val oui = n.secretsYes.filter { it != e } + if (motDePasse) listOf(e) else emptyList()
        val non = n.secretsNo.filter { it != e } + if (motDePasse) emptyList() else listOf(e)
        m.enregistrer(n.copy(secretsYes = oui, secretsNo = non))
        recharger(); change()
    }

    fun ajouterTache(texte: String) {
        // Appends to the first note titled NOTE_TACHES, or creates one if none exists.
        val n = m.notes().firstOrNull { it.title == NOTE_TACHES } ?: Note.nouvelle(NOTE_TACHES)
        // Body "- [ ] a" with text "b" becomes "- [ ] a\n- [ ] b". An empty body gets no leading
        // newline.
        val corps = if (n.body.isNotEmpty() && !n.body.endsWith('\n')) n.body + "\n" else n.body
        m.enregistrer(n.copy(body = corps + "- [ ] " + texte))
        recharger(); change()
    }

    /**
     * Enregistre [octets] et insère la référence dans le corps. Si la note n'existe pas encore
     * (brouillon jamais écrit), elle est créée dans la foulée. Le corps est renvoyé.
     */
    fun ajouterImage(noteId: String, octets: ByteArray, titre: String, corps: String): String? {
        var note = m.note(noteId)
        // A draft is saved first, with the editor's title and body, so the image has a stored note
        // to attach to.
        if (note == null) {
            val d = brouillon?.takeIf { it.id == noteId }
            if (d != null) {
                note = m.enregistrer(d.copy(title = titre, body = corps)); brouillon = null
                recharger(); change()
            }
        }
        val cible = note ?: return null
        // When the store returns null for the bytes, the user is told and the body is left
        // unchanged.
        val image = m.ajouterImage(cible.id, octets) ?: run {
            annoncer(t("Image illisible"))
            return null
        }
        // The reference goes on its own line, and a trailing newline lets the user keep typing
        // below it.
        val nouveauCorps = corps +
            (if (corps.isNotEmpty() && !corps.endsWith('\n')) "\n" else "") +
            "![photo](melriria:${image.id})\n"
        m.enregistrer(cible.copy(title = titre, body = nouveauCorps))
        recharger(); change()
        return nouveauCorps
    }

    /** Repose l'image avec une date de modification strictement plus récente. */
    fun mettreAJourImage(info: ImageInfo) {
        // If the clock reads 1000 and the image was modified at 1500, it gets 1501, so the date
        // always moves forward even when the clock is behind.
        m.poserImage(info.copy(modified = maxOf(System.currentTimeMillis(), info.modified + 1)))
        recharger(); change()
    }

    // Coffre / sync
    fun creerCode() {
        // Makes a new key, joins sync with it and starts a sync round at once.
        val cle = Coffre.generer()
        Synchro.rejoindre(m, cle)
        Synchro.maintenant()
        version += 1
    }

    fun rejoindre(code: String): Boolean {
        // Any exception from reading the code or joining is shown as a toast and gives false.
        return try {
            val cle = Coffre.lire(code)
            Synchro.rejoindre(m, cle)
            Synchro.maintenant()
            change()
            annoncer(t("Appareil jumelé : synchro en cours"))
            version += 1
            true
        } catch (e: Exception) { annoncer(e.message ?: t("Code invalide")); false }
    }

    fun jumeler(adresse: String, code: String, fait: () -> Unit) {
        if (adresse.isBlank()) { annoncer(t("Écris d'abord l'adresse du serveur")); return }
        annoncer(t("Jumelage…"))
        // The pairing call runs off the main thread, and its result is handled back on the main
        // thread through principal.
        thread {
            val r = runCatching { Synchro.jumeler(m, adresse.trim(), code) }
            principal.post {
                r.onSuccess {
                    // The caller's callback runs only when pairing succeeds, before sync starts.
                    fait()
                    Synchro.maintenant()
                    annoncer(t("Jumelé : synchro en cours"))
                    version += 1
                }
                r.onFailure { annoncer(it.message ?: t("Erreur")) }
            }
        }
    }

    /** Quitte la synchro et oublie les pairs. */
    fun dejumeler() {
        // Unlike arreterSynchro, this also clears the saved peer addresses.
        Synchro.quitter(m)
        Synchro.ecrirePairs(m, emptyList())
        version += 1
    }

    /** Quitte la synchro sans toucher aux pairs. */
    fun arreterSynchro() {
        Synchro.quitter(m)
        version += 1
    }

    /** Enregistre les adresses des pairs, séparées par virgule, espace ou retour à la ligne. */
    fun enregistrerPairs(texte: String) {
        // "a, b\nc" gives ["a", "b", "c"]. Empty pieces from repeated separators are dropped.
        val liste = texte.split(',', ' ', '\n').map { it.trim() }.filter { it.isNotEmpty() }
        Synchro.ecrirePairs(m, liste)
        Synchro.maintenant()
        annoncer(t("Adresses enregistrées"))
        version += 1
    }

    /** Contenu de la note de bienvenue. */
    private const val BIENVENUE_FR = "Bienvenue dans Melriria! #bienvenue\n\nCe qu'il fait tout seul :\n- écris une liste n'importe comment et il propose d'en faire des tâches\n- un mot de passe dans une note? Il te demande, puis le cache\n- les dates des tâches (« demain 17h », « vendredi ») vont dans Échéances\n\n- [ ] Brancher un autre appareil avec un code (Réglages)\n- [ ] Écrire ma première note demain 9h\n"
    private const val BIENVENUE_EN = "Welcome to Melriria! #welcome\n\nWhat it does on its own:\n- write a list any way you like and it offers to turn it into tasks\n- a password in a note? It asks, then hides it\n- dates in tasks (“tomorrow 5pm”, “friday”) go to Due\n\n- [ ] Connect another device with a code (Settings)\n- [ ] Write my first note tomorrow 9am\n"
}
