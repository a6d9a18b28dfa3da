/*
 * Builds the open note: its top bar (back, pin, folder, picture, tasks view, trash) and its screen
 * (title, body or tasks, pictures, and the offers the app makes on its own: bullets into tasks,
 * hiding a password). Every edit goes to the Edition copy; Depot writes happen on Back, or at once
 * for the actions of the bar, each after the pending edit is saved.
 */
package ca.melriria.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.melriria.Analyse
import ca.melriria.Depot
import ca.melriria.Note
import ca.melriria.Secrets
import ca.melriria.t

/** La barre de la note ouverte. */
@Composable
internal fun BarreNote(note: Note, edition: Edition) {
    // The context is captured during composition because the launcher callback runs later, where
    // LocalContext cannot be read.
    val contexte = LocalContext.current
    // Holds the folder text being typed in the dialog. null means the dialog is closed, and the
    // bar's folder button seeds it with note.folder.
    val dossier = remember { mutableStateOf<String?>(null) }
    val corbeille = remember { mutableStateOf(false) }
    // Le sélecteur d'images du système ; son choix est ajouté au corps de la note.
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val octets = uri?.let { contexte.contentResolver.openInputStream(it)?.use { e -> e.readBytes() } }
            ?: return@rememberLauncherForActivityResult
        // A cancelled picker gives a null uri, and the return leaves the note as it was.
        // Depot.ajouterImage receives the live title and body from the Edition rather than the
        // stored note. Only a non-null result is passed to remplacer.
        Depot.ajouterImage(edition.id, octets, edition.titre, edition.corps.text)?.let { edition.remplacer(it) }
    }
    // Each bar action that writes through Depot calls edition.enregistrer first, so the pending
    // edit is saved before Depot acts on the note. Back saves and then clears Depot.ouverte.
    BarreHaut(
        title = {},
        navigationIcon = { IconeBouton(Icones.retour, t("Retour"), P.iconeBarre) { edition.enregistrer(); Depot.ouverte = null } },
        actions = {
            IconeBouton(if (note.pinned) Icones.epingle else Icones.epingleVide, t("Épingler"),
                if (note.pinned) P.averti else P.iconeBarre) { edition.enregistrer(); Depot.epingler(edition.id) }
            IconeBouton(Icones.dossier, t("Dossier"), P.iconeBarre) { dossier.value = note.folder }
            IconeBouton(Icones.image, t("Ajouter une photo"), P.iconeBarre) { photo.launch("image/*") }
            IconeBouton(Icones.taches, t("Tâches"), if (edition.vueTaches) P.accent else P.iconeBarre) {
                // This toggle only flips a flag on the Edition and writes nothing to Depot. The
                // icon shows the accent colour while the view is on.
                edition.vueTaches = !edition.vueTaches
            }
            IconeBouton(Icones.corbeille, t("Mettre à la corbeille"), P.iconeBarre) { corbeille.value = true }
        },
    )
    // The dialog exists only while dossier is non-null, and every button and the dismissal set it
    // back to null. Classer passes the typed text as it stands, so an emptied field reaches
    // Depot.changerDossier as an empty string.
    dossier.value?.let { valeur ->
        AlertDialog(
            onDismissRequest = { dossier.value = null },
            confirmButton = {
                TextButton(onClick = { Depot.changerDossier(edition.id, valeur); dossier.value = null }) {
                    Text(t("Classer"), color = P.accent)
                }
            },
            dismissButton = {
                TextButton(onClick = { dossier.value = null }) {
                    Text(t("Annuler"))
                }
            },
            title = {
                Text(text = t("Dossier"), color = P.texteFort)
            },
            // Largeur fixe : mesuré par l'AlertDialog, un champ sans largeur propre ne se pose jamais.
            text = { ChampTexte(valeur, t("Aucun dossier (ex. : Travail/Clients)"), Modifier.width(230.dp)) { dossier.value = it } },
            containerColor = P.menu,
        )
    }
    // Trashing goes through a Confirmation. Only confirmer saves the edit and then moves the note
    // to the trash, while fermer just hides the dialog.
    if (corbeille.value) {
        Confirmation(titre = t("Mettre à la corbeille ?"),
            texte = t("La note va dans la corbeille : on peut la restaurer de là."),
            action = t("Mettre à la corbeille"), fermer = { corbeille.value = false },
            confirmer = { edition.enregistrer(); Depot.mettreALaCorbeille(edition.id) })
    }
}

/** L'écran de la note ouverte. */
@Composable
internal fun EcranNote(note: Note, edition: Edition) {
    val style = TextStyle(color = P.texte, fontSize = 16.sp)
    // Les mots de passe remis à plus tard, le temps que la note reste ouverte.
    val plusTard = remember { mutableStateListOf<String>() }
    // verticalScroll comes before padding, so the 16 dp inset scrolls together with the content.
    Column(
        Modifier.fillMaxSize().background(P.ecran).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box {
            if (edition.titre.isEmpty()) Text(t("Titre"), color = P.textePale, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // Every change to the title also sets edition.sale. The body field does the same.
            BasicTextField(edition.titre, { edition.titre = it; edition.sale = true }, Modifier.fillMaxWidth(),
                textStyle = style.copy(color = P.titre, fontSize = 22.sp, fontWeight = FontWeight.Bold),
                cursorBrush = SolidColor(P.accent))
        }
        // The body text is read once per composition, so the password offer, the bullet offer and
        // the task list all work from the same string.
        val corps = edition.corps.text
        // Kinds other than passwords are skipped, as are passwords whose fingerprint is already in
        // secretsYes, secretsNo or plusTard. The break after the first card means at most one
        // offer shows at a time.
        for (secret in Secrets.detecter(corps)) {
            val empreinte = Secrets.empreinte(secret.valeur)
            if (secret.genre != Secrets.Genre.MOT_DE_PASSE || empreinte in note.secretsYes ||
                empreinte in note.secretsNo || empreinte in plusTard) continue
            Column(Modifier.fillMaxWidth().carte(12.dp).padding(12.dp)) {
                Text(t("Mot de passe") + " : " + secret.valeur, color = P.texteFort, fontSize = 15.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Bouton(t("Oui, le cacher"), primaire = true) {
                        // Yes and No both save the pending edit first, then hand the password
                        // value and the choice to Depot.
                        edition.enregistrer(); Depot.repondreSecret(edition.id, secret.valeur, true)
                    }
                    Bouton(t("Non merci")) { edition.enregistrer(); Depot.repondreSecret(edition.id, secret.valeur, false) }
                    // Plus tard stores the fingerprint only in the remembered list, so nothing is
                    // written to Depot.
                    Bouton(t("Plus tard")) { plusTard += empreinte }
                }
            }
            break
        }
        // Each run from suitesDePuces is applied in turn by fold, each time to the text already
        // rewritten by the earlier runs. The result replaces the body in one step.
        val suites = Analyse.suitesDePuces(corps)
        if (suites.isNotEmpty()) {
            Bouton(t("Transformer"), primaire = true) {
                edition.remplacer(suites.fold(corps) { texte, lignes -> Analyse.pucesEnTaches(texte, lignes) })
                Depot.annoncer(t("Transformé en tâches"))
            }
        }
        // In the tasks view the body cannot be typed into. Each toggle saves the edit, flips the
        // line in Depot, then reloads the body from Depot so the Edition matches. If Depot.note
        // returns null, the body stays as it was.
        if (edition.vueTaches) {
            for (tache in Analyse.taches(corps)) {
                RangeeTache(tache) {
                    edition.enregistrer()
                    Depot.basculerTache(edition.id, tache.ligne)
                    Depot.note(edition.id)?.let { edition.corps = TextFieldValue(it.body) }
                }
            }
        } else Box {
            if (corps.isEmpty()) Text(t("Écris… #hashtag pour classer, - pour une liste"), color = P.textePale, fontSize = 16.sp)
            // Holding a TextFieldValue keeps the cursor and selection across recompositions.
            // TransfoNote changes only how the text is drawn, not edition.corps.
            BasicTextField(edition.corps, { edition.corps = it; edition.sale = true }, Modifier.fillMaxWidth(),
                textStyle = style, cursorBrush = SolidColor(P.accent), visualTransformation = TransfoNote)
        }
        // Pictures are looked up in Depot.images by note id, and a note with no entry shows none.
        Depot.images[note.id].orEmpty().forEach {
            Vignette(it, Modifier.fillMaxWidth().clip(forme(10.dp)), ajuster = true)
        }
    }
}
