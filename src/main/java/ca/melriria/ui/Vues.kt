/*
 * Compose screens for the notes app: a task list drawn from every note, a timeline of notes
 * grouped by month and day, a photo grid with a keyword editor, and a trash list. Each screen
 * reads Depot (notes, images, trash, task filter) on every composition and sends every change back
 * through Depot calls such as ouvrir, basculerTache, mettreAJourImage, restaurer and purger. Each
 * screen keeps only transient input and dialog state locally. Vignette is the shared image loader:
 * it decodes through loadScaledImage on the IO dispatcher. It keeps the results in one 48-entry
 * LruCache keyed by image id, modification time and requested size, so the same image at 256 and
 * at 1080 takes two entries.
 */
package ca.melriria.ui

import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ca.melriria.Analyse
import ca.melriria.Depot
import ca.melriria.FiltreTaches
import ca.melriria.ImageInfo
import ca.melriria.Langue
import ca.melriria.Note
import ca.melriria.Secrets
import ca.melriria.t
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.LocalDate

// Images décodées, par id, date de modification et taille
private val cacheImages = LruCache<String, ImageBitmap>(48)

/**
 * Draws an image from Depot and shows a plain surface-coloured box until the bitmap is available.
 * cote is passed to loadScaledImage as the requested size and is part of the cache key. With
 * ajuster, the image fills the width at its own aspect ratio. Without it, the caller's modifier
 * fixes the size and the bitmap is cropped to fit.
 */
@Composable
fun Vignette(info: ImageInfo, modifier: Modifier, ajuster: Boolean = false, cote: Int = 1080) {
    // Putting modified in the key gives an edited image a new key, so the old entry is no longer
    // looked up and simply ages out of the LRU. For example, id abc, modified 5, size 256 gives
    // abc@5@256.
    val cle = "${info.id}@${info.modified}@$cote"
    // The cached bitmap, if any, is the initial value, so a cache hit renders on the first frame
    // without showing the placeholder. Keying produceState on cle restarts loading when the image,
    // its version or the size changes.
    val image by produceState<ImageBitmap?>(cacheImages.get(cle), cle) {
        // A cache hit needs no load, so the producer stops here. The lookup uses the new key:
        // value may still hold the bitmap of the previous key.
        cacheImages.get(cle)?.let { value = it; return@produceState }
        // Decoding runs off the main thread. A null result is not cached, so loading is tried
        // again the next time this key is composed.
        val b = withContext(Dispatchers.IO) { loadScaledImage(info, cote) }
        if (b != null) cacheImages.put(cle, b)
        value = b
    }
    // Copied to a local because a delegated property cannot be smart-cast after the null check.
    val img = image
    if (img == null) {
        val fond = modifier.background(P.surface)
        // While loading, an adjusting thumbnail reserves a 4:3 area instead of taking zero height
        // inside a full-width container.
        Box(if (ajuster) fond.aspectRatio(4f / 3f) else fond)
    } else {
        val fond = modifier.background(P.surface)
        // With ajuster, the ratio comes from the bitmap: 1080×720 gives 1.5, and FillWidth scales
        // the image to the width. Otherwise Crop fills the caller's fixed box and cuts off the
        // overflow.
        Image(
            img, null, if (ajuster) fond.aspectRatio(img.width.toFloat() / img.height) else fond,
            contentScale = if (ajuster) ContentScale.FillWidth else ContentScale.Crop
        )
    }
}

/**
 * One timeline card: title and time, up to three preview lines, up to three thumbnails, and a
 * footer with hashtags, folder, task progress and word count. Tapping the card opens the note.
 */
@Composable
internal fun CarteTemps(note: Note) {
    // Only the preview passes through Secrets.masquer with note.secretsYes, and the result is
    // remembered until the body or that flag changes. Tags, tasks and word count below are
    // computed from the unmasked body.
    val lignes = remember(note.body, note.secretsYes) {
        // Drops blank lines, image lines starting with ![ and lines starting with "# ". Lines such
        // as "## x" or "#tag" are kept. The first three remaining lines are used, each cut to 140
        // characters.
        Analyse.lignes(Secrets.masquer(note.body, note.secretsYes)).map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("![") && !it.startsWith("# ") }
            .take(3).map { it.take(140) }
    }
    val tags = remember(note.body) { Analyse.hashtags(note.body) }
    val taches = remember(note.body) { Analyse.taches(note.body) }
    val mots = remember(note.body) { Analyse.mots(note.body) }
    // Read on every composition rather than remembered, so thumbnails follow changes to
    // Depot.images. Only the first three are shown, loaded at size 256.
    val images = Depot.images[note.id].orEmpty().take(3)
    Row(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
        Column(
            Modifier.weight(1f).carte(12.dp).clickable { Depot.ouvrir(note.id) }.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight without fill lets a short title take only its own width, while a long one
                // shrinks and ellipsizes, leaving room for the time.
                Text(note.titreAffiche.ifEmpty { t("Nouvelle note") }, color = P.texteFort, fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false))
                Spacer(Modifier.width(8.dp))
                Text(heure(note.modified), color = P.textePale, fontSize = 12.sp)
            }
            lignes.forEach { Text(it, color = P.apercu, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            if (images.isNotEmpty()) Row(
                modifier = Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                images.forEach { Vignette(it, Modifier.size(84.dp, 64.dp).clip(forme(8.dp)), cote = 256) }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.padding(top = 4.dp)) {
                // At most six hashtags are shown.
                tags.take(6).forEach { Text("#$it", color = P.tag, fontSize = 12.sp) }
                if (note.folder.isNotEmpty()) Text(note.folder, color = P.textePale, fontSize = 12.sp)
                // Shows done over total: 2 checked of 5 gives ✓ 2/5. The label is hidden when the
                // note has no tasks.
                if (taches.isNotEmpty()) Text("✓ ${taches.count { it.faite }}/${taches.size}",
                    color = P.succes, fontSize = 12.sp)
                // The word-count label picks its language from Langue.anglais directly instead of
                // going through t.
                Text(if (Langue.anglais) "$mots words" else "$mots mots", color = P.textePale, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Task screen: filter chips, an overall progress bar, a quick-add field, and each note's matching
 * tasks grouped under the note title.
 */
@Composable
fun EcranTaches() {
    val notes = Depot.notes
    val filtreTaches = Depot.filtreTaches
    // Progress counts the tasks of all notes whatever the filter, so switching filters does not
    // move the bar.
    val tachesTotal = notes.flatMap { Analyse.taches(it.body) }
    val totalFaites = tachesTotal.count { it.faite }
    // Zero tasks gives 0, which avoids dividing by zero. 3 done of 12 gives 0.25, a bar one
    // quarter full.
    val fraction = if (tachesTotal.isEmpty()) 0f else totalFaites.toFloat() / tachesTotal.size

    var texte by remember { mutableStateOf("") }
    // Notes with no task passing the current filter are left out, and Depot's note order is kept
    // for the rest.
    val groupes = notes.mapNotNull { note ->
        val liste = Analyse.taches(note.body).filter {
            when (filtreTaches) {
                FiltreTaches.A_FAIRE -> !it.faite
                FiltreTaches.FAITES -> it.faite
                FiltreTaches.TOUTES -> true
            }
        }
        if (liste.isEmpty()) null else note to liste
    }

    // Chaque note : son titre, puis ses tâches, qui basculent au toucher.
    val contenu = EcranTachesItemContent(groupes)
    val s = rememberLazyListState()
    Column(
        Modifier.fillMaxSize().background(P.fil).padding(start = 14.dp, top = 14.dp, end = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Filtre
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            listOf(
                FiltreTaches.A_FAIRE to t("À faire"),
                FiltreTaches.FAITES to t("Faites"),
                FiltreTaches.TOUTES to t("Toutes")
            ).forEach { (f, libelle) ->
                val actif = filtreTaches == f
                // The chip matching Depot.filtreTaches is highlighted. Tapping a chip writes the
                // new filter to Depot, which then drives the recomposition.
                Text(
                    libelle,
                    color = if (actif) P.texteFort else P.texte,
                    fontSize = 14.sp,
                    modifier = Modifier.clip(forme(8.dp)).background(if (actif) P.choisi else P.surface)
                        .clickable { Depot.filtreTaches = f }.padding(horizontal = 14.dp, vertical = 7.dp)
                )
            }
        }

        // Barre de progression
        Box(Modifier.fillMaxWidth().height(6.dp).clip(formePilule).background(P.surface)) {
            // The inner bar's width is fraction of the track, between 0 and 1.
            Box(Modifier.fillMaxWidth(fraction).fillMaxHeight().clip(formePilule).background(P.succes))
        }

        // Ajouter rapidement
        Row(Modifier.fillMaxWidth().champRond().padding(horizontal = 14.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(Icones.plus, null, tint = P.textePale, modifier = Modifier.size(17.dp))
            Spacer(Modifier.width(8.dp))
            Box(Modifier.weight(1f)) {
                // The placeholder is drawn beneath the field only while the text is empty.
                if (texte.isEmpty()) Text(t("Nouvelle tâche…"), color = P.textePale, fontSize = 15.sp)
                // Newlines are stripped on every edit so pasted text stays on one line. On Done, a
                // non-blank entry is passed trimmed to Depot.ajouterTache, and the field is
                // cleared either way.
                BasicTextField(
                    value = texte, onValueChange = { texte = it.replace("\n", "") },
                    singleLine = true, cursorBrush = SolidColor(P.accent),
                    textStyle = TextStyle(color = P.texteFort, fontSize = 15.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        if (texte.isNotBlank()) Depot.ajouterTache(texte.trim())
                        texte = ""
                    }),
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }

        // Liste des notes avec tâches
        LazyColumn(
            state = s,
            verticalArrangement = Arrangement.spacedBy(14.dp),
            modifier = Modifier.weight(1f).fillMaxWidth().ombreHaut(s)
        ) {
            // The empty message depends on the filter: FAITES gets its own text, while A_FAIRE and
            // TOUTES share the other.
            if (groupes.isEmpty()) item {
                Text(
                    t(if (filtreTaches == FiltreTaches.FAITES) "Aucune tâche faite pour l'instant" else "Rien à faire. Bravo!"),
                    color = P.textePale, fontSize = 15.sp, modifier = Modifier.padding(8.dp)
                )
            }
            // Keyed by note id, which is unique here because each note forms at most one group.
            items(groupes.size, key = { groupes[it].first.id }) { i -> contenu(this, i) }
            // Adds trailing space after the last group.
            item {
                Spacer(modifier = Modifier.height(88.dp))
            }
        }
    }
}

// === Ligne du temps : les notes groupées par mois, par jour ===

@Composable
fun EcranLigneDuTemps() {
    // Newest first by modification time. Both LinkedHashMaps below keep insertion order, so
    // months, and days within a month, also come out newest first.
    val notes = Depot.notes.sortedByDescending { it.modified }
    val parMois = LinkedHashMap<Pair<Int, Int>, MutableList<Note>>()
    for (n in notes) {
        val a = n.modified.local()
        // The month key is the pair (year, month), so the same month in different years stays
        // separate.
        parMois.getOrPut(a.year to a.monthValue) { mutableListOf() }.add(n)
    }
    val s = rememberLazyListState()
    LazyColumn(state = s, modifier = Modifier.fillMaxSize().background(P.fil).ombreHaut(s).padding(horizontal = 14.dp)) {
        if (notes.isEmpty()) item {
            Text(t("Rien encore. Écris ta première note!"),
                modifier = Modifier.padding(16.dp), color = P.textePale)
        }
        // Each month emits a header item, then for each day a day header followed by that day's
        // cards.
        parMois.forEach { (mois, notesDuMois) ->
            item(key = "m${mois.first}-${mois.second}") {
                Text(
                    moisLibelle(mois.first, mois.second).replaceFirstChar { it.uppercase() },
                    color = P.texteFort, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 18.dp, bottom = 10.dp)
                )
            }
            // Days are grouped within the month by the local date of modified. The key prefixes m,
            // j and c keep month, day and card keys distinct within the single LazyColumn.
            val parJour = LinkedHashMap<LocalDate, MutableList<Note>>()
            for (n in notesDuMois) parJour.getOrPut(n.modified.local().toLocalDate()) { mutableListOf() }.add(n)
            parJour.forEach { (jour, notesDuJour) ->
                item(key = "j$jour") {
                    Text(jourLibelle(jour), color = P.textePale, fontSize = 13.sp,
                        modifier = Modifier.padding(top = 4.dp, bottom = 6.dp))
                }
                // The card key uses the note id, which is unique because each note lands in
                // exactly one day.
                items(notesDuJour.size, key = { "c" + notesDuJour[it].id }) { i ->
                    CarteTemps(notesDuJour[i])
                }
            }
        }
        item {
            Spacer(modifier = Modifier.height(88.dp))
        }
    }
}

// === Photos : toutes les images de toutes les notes, grille avec filtre par texte ou mot-clé ===

@Composable
fun EcranPhotos() {
    // Notes indexed by id, used by the title filter and by the viewer.
    val notes = Depot.notes.associateBy { it.id }
    var requete by remember { mutableStateOf("") }
    var selection by remember { mutableStateOf<ImageInfo?>(null) }
    // Keeps only images whose noteId matches a note in Depot.notes, sorted newest created first.
    val toutes = Depot.images.values.flatten().filter { notes.containsKey(it.noteId) }
        .sortedByDescending { it.created }
    // The query is trimmed and lowercased; an empty query lets every image through.
    val q = requete.trim().lowercase()
    // An image matches if any keyword contains the query as a substring, or if the lowercased note
    // title does. For example, query "chat" matches keyword "chaton".
    val filtrees = toutes.filter {
        q.isEmpty() || it.words.any { w -> w.contains(q) } || notes[it.noteId]?.titreAffiche?.lowercase()?.contains(q) == true
    }
    Column(Modifier.fillMaxSize().background(P.fil).padding(horizontal = 14.dp)) {
        Box(Modifier.padding(vertical = 12.dp)) {
            ChampFiltre(requete, t("Chercher (mots, note…)")) { requete = it }
        }
        // The message tells apart having no images at all from a query that matched none.
        if (filtrees.isEmpty()) Text(
            t(if (toutes.isEmpty()) "Aucune photo. Ajoute-en une dans une note (bouton image en haut)." else "Aucun résultat"),
            color = P.textePale, fontSize = 14.sp, modifier = Modifier.padding(16.dp)
        )
        // Three fixed columns of square tiles, each loaded at the default size 1080 and cropped.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            items(filtrees.size, key = { filtrees[it].id }) { i ->
                Vignette(
                    filtrees[i], Modifier.aspectRatio(1f).clip(forme(8.dp)).clickable { selection = filtrees[i] }
                )
            }
            item {
                Spacer(modifier = Modifier.height(88.dp))
            }
        }
    }
    // selection is a snapshot taken when the tile was tapped. It is looked up again in
    // Depot.images so keyword edits show at once, falling back to the snapshot if the image is no
    // longer there.
    selection?.let { info ->
        // Version à jour (mots-clés modifiables en direct)
        val actuelle = Depot.images[info.noteId]?.find { it.id == info.id } ?: info
        Visionneuse(actuelle, notes[info.noteId]) { selection = null }
    }
}

/**
 * Full-width dialog showing the image at its own ratio, its note title, removable keyword chips
 * and a field to add keywords. Every change is written through Depot.mettreAJourImage as a copy of
 * info with the new word list.
 */
@Composable
private fun Visionneuse(info: ImageInfo, note: Note?, fermer: () -> Unit) {
    // Held inside the dialog, so typed text is dropped once the dialog leaves composition.
    var nouveauMot by remember { mutableStateOf("") }
    Dialog(onDismissRequest = fermer, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp).flottant(16.dp).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Vignette(info, Modifier.fillMaxWidth().clip(forme(10.dp)), ajuster = true)
            Text(note?.titreAffiche ?: "", color = P.texteFort, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // Mots-clés : tap pour retirer, champ pour ajouter
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tapping a keyword saves a copy of the image without that word. The caller
                // re-reads the image from Depot, so the chip disappears on the next composition.
                info.words.forEach { mot ->
                    Text(
                        "#$mot  ✕", color = P.texteFort, fontSize = 13.sp,
                        modifier = Modifier.clip(formePilule).background(Color.Black.copy(alpha = 0.45f))
                            .clickable { Depot.mettreAJourImage(info.copy(words = info.words - mot)) }
                            .padding(horizontal = 9.dp, vertical = 3.dp)
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ChampTexte(nouveauMot, t("Ajouter un mot…"), Modifier.weight(1f)) { nouveauMot = it }
                // The new word is trimmed, stripped of leading # and lowercased, so " #Plage"
                // becomes "plage". Empty or already-present words are skipped, and the field is
                // cleared either way.
                Bouton(t("Ajouter"), true, onClick = {
                    val mot = nouveauMot.trim().trimStart('#').lowercase()
                    if (mot.isNotEmpty() && mot !in info.words) Depot.mettreAJourImage(info.copy(words = info.words + mot))
                    nouveauMot = ""
                })
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Offered only when the note was found; the dialog is closed before the note is
                // opened.
                if (note != null) TextButton(onClick = { fermer(); Depot.ouvrir(note.id) }) {
                    Text(t("Ouvrir la note"), color = P.accent)
                }
                TextButton(onClick = fermer) {
                    Text(text = t("Fermer"), color = P.texte)
                }
            }
        }
    }
}

// === Corbeille : notes supprimées, à restaurer ou à supprimer pour de vrai ===

@Composable
fun EcranCorbeille() {
    // Trash screen: lists Depot.corbeille, with each card able to open the note, restore it, or
    // ask before purging it for good.
    val corbeille = Depot.corbeille
    val purger = remember { mutableStateOf<Note?>(null) }
    val aPurger = purger.value
    // An empty trash shows an icon and a message and returns early, so the list state below is
    // created only when there are notes to show.
    if (corbeille.isEmpty()) {
        Column(Modifier.fillMaxSize().background(P.fil).padding(top = 80.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icones.corbeille, null, tint = P.textePale, modifier = Modifier.size(44.dp))
            Spacer(Modifier.height(12.dp))
            Text(t("La corbeille est vide."), color = P.textePale, fontSize = 15.sp)
        }
        return
    }
    val s = rememberLazyListState()
    LazyColumn(state = s, verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxSize().background(P.fil).ombreHaut(s).padding(horizontal = 14.dp)) {
        // The count comes first, so 3 notes gives "3 note(s) · …". The rest of the text is chosen
        // by Langue.anglais.
        item { Text(
            "${corbeille.size}" + if (Langue.anglais) " note(s) · restore them, or delete them forever."
                                  else " note(s) · à restaurer, ou à supprimer pour toujours.",
            color = P.textePale, fontSize = 13.sp, modifier = Modifier.padding(start = 6.dp, top = 12.dp, bottom = 4.dp))
        }
        // Keyed by note id, so rows keep their identity when a note is restored or purged and the
        // list shifts.
        items(corbeille.size, key = { corbeille[it].id }) { i ->
            // Delete only records which note to purge; the purge itself waits for the
            // confirmation below.
            with(EcranCorbeilleItem(corbeille, purger)) { invoke(i) }
        }
        item {
            Spacer(modifier = Modifier.height(40.dp))
        }
    }
    // Confirmation receives a title, a message, the button label, a dismiss action that clears
    // aPurger, and the action that calls Depot.purger with the note id.
    aPurger?.let { note ->
        Confirmation(
            t("Supprimer pour toujours ?"),
            if (Langue.anglais) "“${note.titreAffiche}” will be deleted on every device. This can't be undone."
            else "« ${note.titreAffiche} » sera supprimée sur tous tes appareils. Impossible d'annuler.",
            t("Supprimer"), { purger.value = null },
            { Depot.purger(note.id) }
        )
    }
}
