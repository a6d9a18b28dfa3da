/*
 * Keeps the user's language choice (auto, fr or en) in Compose state backed by shared preferences,
 * and decides from it whether English is served. charger must run before choisir can persist
 * anything. Until then, choices live only in memory because prefs is null.
 */
package ca.melriria

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import androidx.compose.runtime.mutableStateOf

object Langue {

    private const val PREFS = "reglages"
    private const val CLE = "langue"   // "auto" · "fr" · "en"

    private var prefs: SharedPreferences? = null
    private val choixState = mutableStateOf("auto")
    var choix: String
        get() = choixState.value
        private set(value) { choixState.value = value }

    fun charger(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored value outside the three known ones falls back to auto.
        choix = prefs?.getString(CLE, "auto")
            ?.takeIf { it in listOf("auto", "fr", "en") } ?: "auto"
    }

    fun choisir(valeur: String) {
        choix = valeur
        // The value is not checked here, and anything other than fr or en acts as auto in anglais.
        prefs?.edit()?.putString(CLE, valeur)?.apply()
    }

    // La langue du téléphone est-elle le français ?
    fun telephoneFrancais(): Boolean {
        val locales = Resources.getSystem().configuration.locales
        // Only the first, preferred locale counts, so fr-CA gives true. An empty list gives false,
        // which makes auto serve English.
        if (locales.size() > 0) return locales[0].language.startsWith("fr")
        return false
    }

    // Faut-il servir la version anglaise ?
    val anglais: Boolean
        get() = when (choix) {
            "fr" -> false
            "en" -> true
            else -> !telephoneFrancais()   // auto : anglais sauf si le téléphone est en français
        }
}

/*
 * Translates the app's French interface strings into English when English is on. Every call to t
 * takes the French text itself as its key and returns either that text or the matching English
 * entry from the ANGLAIS table. The lookup is an exact string match, so accents, case, punctuation
 * and the typographic ellipsis "…" must all be identical: "Tâches" and "tâches" are two separate
 * entries. Several French labels may share one English value, as "Fait" and "Faites" both give
 * "Done". Any string with no entry, such as a misspelled key, quietly stays in French instead of
 * failing.
 */

/**
 * Traduction d'un texte de l'app. En français, c'est le texte tel
 * quel. En anglais, on le cherche dans la table plus bas ; ce qui
 * n'y est pas reste en français.
 *
 * Usage : `Text(t("Rechercher"))`.
 */
fun t(fr: String): String {
    // Langue.anglais is read again on every call and nothing is cached here, so each result
    // follows the setting at the moment of the call. A string the caller stored earlier keeps the
    // language it had then. When the flag is false, the French argument comes back unchanged and
    // the table is never consulted, whatever text is passed.
    if (!Langue.anglais) return fr
    // Example with English on: t("Rechercher") finds its key and returns "Search". t("Recherche")
    // has no exact key and comes back as "Recherche", unchanged. Returning fr as the fallback
    // means a missing translation can never give null or an empty label. To translate a new label,
    // add its exact French text to ANGLAIS.
    return ANGLAIS[fr] ?: fr
}

// Table FR → EN ; un libellé absent s'affiche en français.
private val ANGLAIS = mapOf(
    "Notes" to "Notes",
    "Note" to "Note",
    "Tâches" to "Tasks",
    "tâches" to "tasks",
    "Photos" to "Photos",
    "Échéances" to "Due",
    "Rechercher" to "Search",
    "Réglages" to "Settings",
    "Ouvrir la note" to "Open the note",
    "Nouvelle note" to "New note",
    "Aucune note" to "No notes",
    "Langue" to "Language",
    "La langue du téléphone" to "The phone's language",
    "Automatique" to "Automatic",
    "À propos" to "About",
    "Fermer" to "Close",
    "Annuler" to "Cancel",
    "Enregistrer" to "Save",
    "Supprimer" to "Delete",
    "Ajouter" to "Add",
    "Ajouter un mot…" to "Add a word…",
    "Effacer" to "Clear",
    "Retour" to "Back",
    "Copier" to "Copy",
    "Vider" to "Empty",
    "Arrêter" to "Stop",
    "Non" to "No",
    "Non merci" to "No thanks",
    "Oui, le cacher" to "Yes, hide it",
    "Plus tard" to "Later",
    "Utilisateur" to "Username",
    "Mot de passe" to "Password",
    "Courriel" to "Email",
    "Données" to "Data",
    "Chercher (mots, note…)" to "Search (words, note…)",
    "Cherche…" to "Searching…",
    "Aucun résultat" to "No results",
    "Écris… #hashtag pour classer, - pour une liste" to
        "Write… #hashtag to file, - for a list",
    "Importer…" to "Import…",
    "Exporter tout…" to "Export everything…",
    "Un .zip exporté par Melriria" to "A .zip exported by Melriria",
    "Tout est sur cet appareil. Exporte une copie complète (notes, corbeille, photos) en .zip; « Importer » la relit sans doublons, aussi celle du Melriria de l'ordinateur." to
        "Everything is on this device. Export a full copy (notes, trash, photos) as a .zip; « Import » reads it back without duplicates, the desktop Melriria's too.",
    "La note va dans la corbeille : on peut la restaurer de là." to
        "The note goes to the trash: it can be restored from there.",
    "Mettre à la corbeille ?" to "Move to trash?",
    "Mettre à la corbeille" to "Move to trash",
    "Ajouter une photo" to "Add a picture",
    "Aucune photo. Ajoute-en une dans une note (bouton image en haut)." to
        "No pictures. Add one in a note (picture button at the top).",
    "Rien d'échu. Les tâches - [ ] avec une date (« demain », « vendredi 17 h », « 15 déc ») apparaissent ici." to
        "Nothing due. Tasks - [ ] with a date (“tomorrow”, “friday 5pm”, “Dec 15”) show up here.",
    "Cette semaine" to "This week",
    "Ligne du temps" to "Timeline",
    "Rien encore. Écris ta première note!" to "Nothing yet. Write your first note!",
    "Transformer" to "Convert",
    "Transformé en tâches" to "Turned into tasks",
    "À faire" to "To do",
    "Rien à faire. Bravo!" to "Nothing to do. Nice!",
    "Fait" to "Done",
    "Faites" to "Done",
    "Aucune tâche faite pour l'instant" to "No finished tasks yet",
    "Menu" to "Menu",
    "Épingler" to "Pin",
    "Toutes les notes" to "All notes",
    "Classer" to "File",
    "Dossier" to "Folder",
    "Dossiers" to "Folders",
    "Aucun dossier (ex. : Travail/Clients)" to "No folder (e.g. Work/Clients)",
    "Aucun dossier" to "No folder",
    "Corbeille" to "Trash",
    "Vider la corbeille" to "Empty trash",
    "Restaurer" to "Restore",
    "Supprimer pour toujours" to "Delete forever",
    "Vider la corbeille ?" to "Empty the trash?",
    "Supprimer pour toujours ?" to "Delete forever?",
    "La corbeille est vide." to "The trash is empty.",
    "Note restaurée" to "Note restored",
    "Note mise à la corbeille" to "Note moved to trash",
    "Image illisible" to "Unreadable image",
    "Erreur" to "Error",
    "Synchro lancée" to "Sync started",
    "Synchroniser" to "Sync now",
    "Synchro entre appareils" to "Sync between devices",
    "Adresses enregistrées" to "Addresses saved",
    "Adresse du serveur Melriria (son nom Tailscale). Sur le même Wi-Fi, tes appareils se trouvent aussi tout seuls." to
        "The Melriria server's address (its Tailscale name). On the same Wi-Fi, your devices also find each other.",
    "ex. : mon-serveur.tail1234.ts.net" to "e.g. my-server.tail1234.ts.net",
    "Synchro : cherche tes appareils…" to "Sync: looking for your devices…",
    "Synchro : erreur" to "Sync: error",
    "Code à 6 chiffres" to "6-digit code",
    "Jumeler" to "Pair",
    "Écris d'abord l'adresse du serveur" to "Type the server's address first",
    "Jumelage…" to "Pairing…",
    "Jumelé : synchro en cours" to "Paired: syncing",
    "Code invalide" to "Invalid code",
    "Code copié" to "Code copied",
    "Appareil jumelé : synchro en cours" to "Device paired: syncing",
    "Jumelé · sur le même Wi-Fi seulement" to "Paired · same Wi-Fi only",
    "Se déjumeler" to "Unpair",
    "…ou rejoindre avec le code d'un autre appareil :" to
        "…or join with another device's code:",
    "Rejoindre" to "Join",
    "Code de tes appareils (à taper sur l'autre) :" to
        "Your devices' code (type it on the other one):",
    "Créer un code" to "Create a code",
    "Tes notes restent chez toi, chiffrées de bout en bout. Sur le serveur Melriria (un ordinateur toujours allumé), clique « Jumeler un appareil », puis écris ici son adresse et le code affiché." to
        "Your notes stay with you, end-to-end encrypted. On the Melriria server (an always-on computer), click « Pair a device », then type its address and the code shown here.",
    "Toutes" to "All",
    "En retard" to "Overdue",
    "Hier" to "Yesterday",
    "Aujourd'hui" to "Today",
    "Demain" to "Tomorrow",
    "Sans date" to "No date",
    "Nouvelle tâche…" to "New task…",
    "Sombre" to "Dark",
    "Icône de l'app" to "App icon",
    "Blanche" to "White",
    "Le lanceur peut prendre quelques secondes à montrer la nouvelle icône." to
        "The launcher may take a few seconds to show the new icon.",
    "Par Camille Exemple" to "By Camille Exemple",
    "Aucun compte, aucun serveur : tes notes restent sur tes appareils et se synchronisent directement entre eux, chiffrées de bout en bout. Un code relie tes appareils." to
        "No account, no server: your notes stay on your devices and sync directly between them, end-to-end encrypted. A code links your devices.",
    "Titre" to "Title",
    "mots" to "words",
)
