/*
 * Builds the settings screen as one scrolling column of carded groups: language, device sync,
 * export and import of data, launcher icon, and an about card. A one-second counter started at
 * first composition re-keys the sync status block, so `Synchro.etat` is read again every tick
 * without any other change. Export and import open system document pickers. The chosen URI's
 * stream goes to `Echange` with `Depot.m`, and the outcome is reported through `Depot.annoncer`.
 * The icon choice switches between two launcher components in the package manager, and only one of
 * them is left enabled.
 */
package ca.melriria.ui

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

import ca.melriria.Depot
import ca.melriria.Echange
import ca.melriria.Langue
import ca.melriria.R
import ca.melriria.Synchro
import ca.melriria.t

import java.net.Inet4Address
import java.net.NetworkInterface
import java.time.LocalDate
import java.util.Collections

import kotlinx.coroutines.delay

/**
 * Class names of the two launcher components that `iconeBlanche` and `choisirIcone` toggle; they
 * are resolved against the package of the context passed in.
 */
private const val LANCEUR_BLANC = "ca.melriria.LanceurBlanc"
private const val LANCEUR_SOMBRE = "ca.melriria.LanceurSombre"

/**
 * Wraps the content in a full-width column styled by `carte(16.dp)`, so every settings group gets
 * the same card look.
 */
@Composable
fun Groupe(contenu: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxWidth().carte(16.dp)) { contenu() }

/**
 * Tapping anywhere on the row runs `onClick`. When `actif` is true the icon takes the accent tint
 * and a check mark is added on the right; an empty `detail` hides the second line.
 */
@Composable
fun ChoixRangee(
    icone: ImageVector, titre: String, detail: String, actif: Boolean, onClick: () -> Unit,
) = Row(
    Modifier
        .fillMaxWidth()
        .clickable(onClick = onClick)
        .padding(horizontal = 16.dp, vertical = 13.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    Icon(icone, null, Modifier.size(22.dp), tint = if (actif) P.accent else P.textePale)
    Spacer(Modifier.width(14.dp))
    // The weight makes the text column take all width left after the icon and the optional check
    // mark.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(titre, color = P.texteFort, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (detail.isNotEmpty()) Text(detail, color = P.textePale, fontSize = 13.sp)
    }
    if (actif) Icon(Icones.coche, null, Modifier.size(20.dp), tint = P.accent)
}

@Composable
private fun TitreGroupe(texte: String) = Text(
    texte,
    color = P.textePale,
    fontSize = 13.sp,
    fontWeight = FontWeight.SemiBold,
    modifier = Modifier.padding(start = 6.dp, top = 18.dp, bottom = 6.dp),
)

@Composable
private fun Note(texte: String) =
    Text(texte, color = P.textePale, fontSize = 13.sp,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))

/** Adresses IPv4 des interfaces actives, hors boucle locale ; liste vide en cas d'erreur. */
private fun adressesLocales(): List<String> = runCatching {
    // Any exception in the enumeration is caught by `runCatching` and gives an empty list.
    // `filterIsInstance` keeps only IPv4 addresses, and `mapNotNull` drops any that have no host
    // address.
    Collections.list(NetworkInterface.getNetworkInterfaces())
        .filter { it.isUp && !it.isLoopback }
        .flatMap { Collections.list(it.inetAddresses).asSequence() }
        .filterIsInstance<Inet4Address>()
        .mapNotNull { it.hostAddress }
}.getOrDefault(emptyList())

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EcranReglages() {
    val contexte = LocalContext.current
    // The value is thrown away. The read only matters if `Depot.version` is observed state, in
    // which case a change to it recomposes the screen.
    Depot.version
    val tic = remember { mutableIntStateOf(0) }
    // Compteur incrémenté chaque seconde pour relire l'état de synchro.
    LaunchedEffect(Unit) { while (true) { delay(1000); tic.intValue++ } }

    // The picker hands back a null URI when the user backs out, and nothing happens then. The
    // value returned by `Echange.exporter` is shown as the count of exported notes.
    val exporter = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        runCatching {
            contexte.contentResolver.openOutputStream(uri)?.use { Echange.exporter(Depot.m, it) }
        }.onSuccess {
            Depot.annoncer("$it " + if (Langue.anglais) "note(s) exported" else "note(s) exportée(s)")
        }.onFailure { Depot.annoncer(it.message ?: t("Erreur")) }
    }

    // `Echange.importer` returns a pair of imported and already up-to-date counts.
    // `Depot.recharger` runs before the message so the notes reflect the import. If there is no
    // stream, the counts fall back to 0 and 0. For example, a pair (3, 5) gives "3 note(s)
    // imported, 5 already up to date".
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        runCatching {
            contexte.contentResolver.openInputStream(uri)?.use { Echange.importer(Depot.m, it) }
        }.onSuccess { paire ->
            Depot.recharger()
            val (importees, dejaAJour) = paire ?: (0 to 0)
            Depot.annoncer(
                if (Langue.anglais) "$importees note(s) imported, $dejaAJour already up to date"
                else "$importees note(s) importée(s), $dejaAJour déjà à jour"
            )
        }.onFailure { Depot.annoncer(it.message ?: t("Erreur")) }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(P.fil)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
    ) {
        TitreGroupe(t("Langue"))
        Groupe {
            ChoixRangee(Icones.langues, t("Automatique"),
                t("La langue du téléphone"), Langue.choix == "auto") { Langue.choisir("auto") }
            HorizontalDivider(modifier = Modifier.padding(start = 52.dp),
                color = P.traitFin)
            ChoixRangee(Icones.langues, "Français", "", Langue.choix == "fr") { Langue.choisir("fr") }
            HorizontalDivider(modifier = Modifier.padding(start = 52.dp),
                color = P.traitFin)
            ChoixRangee(Icones.langues, "English", "", Langue.choix == "en") { Langue.choisir("en") }
        }

        TitreGroupe(t("Synchro entre appareils"))
        Groupe {
            Note(t("Tes notes restent chez toi, chiffrées de bout en bout. Sur le serveur Melriria (un ordinateur toujours allumé), clique « Jumeler un appareil », puis écris ici son adresse et le code affiché."))
            // A null result from `Synchro.coffre` selects the pairing form; anything else selects
            // the paired status and the remove button.
            if (Synchro.coffre(Depot.m) == null) {
                // The address field starts from the first manual peer, or stays empty if there is
                // none. It is read only when this branch first enters composition.
                val adresse = remember { mutableStateOf(Synchro.pairsManuels(Depot.m).firstOrNull() ?: "") }
                val code = remember { mutableStateOf("") }
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                ) {
                    ChampTexte(adresse.value, t("ex. : mon-serveur.tail1234.ts.net"),
                        Modifier.weight(1f)) { adresse.value = it }
                }
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ChampTexte(code.value, t("Code à 6 chiffres"),
                        Modifier.weight(1f)) { code.value = it }
                    Spacer(Modifier.width(8.dp))
                    // The trailing lambda is handed to `Depot.jumeler`; when it is invoked, it
                    // empties the code field.
                    Bouton(t("Jumeler"), primaire = true,
                        onClick = { Depot.jumeler(adresse.value, code.value) { code.value = "" } })
                }
            } else {
                // With no manual peers the joined string is empty, so the same-Wi-Fi-only message
                // shows instead of a server list.
                val jumeles = Synchro.pairsManuels(Depot.m).joinToString(", ")
                Note(
                    if (jumeles.isEmpty()) t("Jumelé · sur le même Wi-Fi seulement")
                    else if (Langue.anglais) "Paired with the server $jumeles"
                    else "Jumelé au serveur $jumeles"
                )
                // Groupe à clé sur le compteur : l'état de synchro est relu à chaque tic.
                key(tic.intValue) {
                    val bilan = etatLong()
                    if (bilan.isNotEmpty()) Note(bilan)
                }
                FlowRow(
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Bouton(t("Synchroniser"), primaire = true) {
                        // Synchro.maintenant runs before the notice is posted, so if this call throws, the "Synchro
                        // lancée" message is never shown.
                        Synchro.maintenant()
                        // The notice text goes through t like the button labels. The unpair button calls
                        // Depot.dejumeler directly, with no message of its own.
                        Depot.annoncer(t("Synchro lancée"))
                    }
                    // `Depot.dejumeler` makes `Synchro.coffre` null again; the form then returns.
                    Bouton(t("Se déjumeler"), danger = P.danger) { Depot.dejumeler() }
                }
            }
            // Computed once when this group enters composition, so the list is not refreshed if
            // the network changes while the screen stays open.
            val adr = remember { adressesLocales() }
            // The line shows only when there is at least one address and `portServi` is positive.
            // Each address gets the port appended, so two addresses and port 4000 become "a:4000,
            // b:4000".
            if (adr.isNotEmpty() && Synchro.portServi() > 0) {
                val prefixe = if (Langue.anglais) "This phone: " else "Ce téléphone : "
                Note(prefixe + adr.joinToString(", ") { "$it:${Synchro.portServi()}" })
            }
            Spacer(Modifier.height(8.dp))
        }

        TitreGroupe(t("Données"))
        Groupe {
            Note(t("Tout est sur cet appareil. Exporte une copie complète (notes, corbeille, photos) en .zip; « Importer » la relit sans doublons, aussi celle du Melriria de l'ordinateur."))
            ChoixRangee(Icones.telecharger, t("Exporter tout…"), "melriria-export.json + images/", false) {
                // `LocalDate` prints as year-month-day, so the suggested file names sort by date.
                exporter.launch("melriria-${LocalDate.now()}.zip")
            }
            HorizontalDivider(Modifier.padding(start = 52.dp), color = P.traitFin)
            ChoixRangee(Icones.televerser, t("Importer…"), t("Un .zip exporté par Melriria"), false) {
                // The generic types are accepted as well as zip, so a zip that the provider labels
                // differently can still be picked.
                importer.launch(arrayOf("application/zip", "application/octet-stream", "*/*"))
            }
        }

        TitreGroupe(t("Icône de l'app"))
        Groupe { ChoixIcone() }

        TitreGroupe(t("À propos"))
        Groupe {
            ChoixRangee(Icones.info, "Melriria 0.1.0",
                t("Par Alex Martin"), false) { }
        }
        Spacer(Modifier.height(40.dp))
    }
}

/** État de synchro en toutes lettres, d'après [Synchro.etat]. */
private fun etatLong(): String {
    // The limit of 4 keeps everything after the third space in the last piece. For example, "ok 2
    // 3 12:04 today" gives kind "ok", counts "2" and "3", and the tail "12:04 today", which shows
    // as "Synced 12:04 today · 2/3 device(s)". Missing pieces fall back to "0" or "". For "err",
    // `drop(4)` removes the "err " prefix. An empty or unknown state returns "", and the caller
    // then shows nothing.
    val bouts = Synchro.etat.split(' ', limit = 4)
    return when (bouts.firstOrNull()) {
        "searching" -> t("Synchro : cherche tes appareils…")
        "ok" -> if (Langue.anglais) "Synced ${bouts.getOrElse(3, { "" })} · ${bouts.getOrElse(1, { "0" })}/${bouts.getOrElse(2, { "0" })} device(s)"
                else "Synchro ${bouts.getOrElse(3, { "" })} · ${bouts.getOrElse(1, { "0" })}/${bouts.getOrElse(2, { "0" })} appareil(s)"
        "err" -> (if (Langue.anglais) "Sync: " else "Synchro : ") + Synchro.etat.drop(4)
        else -> ""
    }
}

/** Vrai si le lanceur à icône blanche est activé. */
private fun iconeBlanche(ctx: Context): Boolean =
    ctx.packageManager.getComponentEnabledSetting(ComponentName(ctx, LANCEUR_BLANC)) ==
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED

/**
 * The chosen component is enabled before the other is disabled, so at no point are both off.
 * `DONT_KILL_APP` keeps the running process alive through the change.
 */
private fun choisirIcone(ctx: Context, blanche: Boolean) {
    val gm = ctx.packageManager
    gm.setComponentEnabledSetting(
        ComponentName(ctx, if (blanche) LANCEUR_BLANC else LANCEUR_SOMBRE),
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
    gm.setComponentEnabledSetting(
        ComponentName(ctx, if (blanche) LANCEUR_SOMBRE else LANCEUR_BLANC),
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
}

@Composable
private fun ChoixIcone() {
    val contexte = LocalContext.current
    // Read from the package manager once. After that, clicks update this state directly instead of
    // reading it back.
    val blanche = remember { mutableStateOf(iconeBlanche(contexte)) }
    Row(
        Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Each entry holds the white flag, the label and the mipmap preview for one choice.
        // `actif` marks the entry whose flag matches the current state.
        listOf(
            Triple(false, t("Sombre"), R.mipmap.ic_launcher),
            Triple(true, t("Blanche"), R.mipmap.ic_launcher_blanc),
        )
            .forEach { (estBlanche, nom, ressource) ->
                val actif = blanche.value == estBlanche
                Column(
                    Modifier
                        .clip(forme(16.dp))
                        .background(if (actif) P.accent.copy(alpha = .18f) else Color.Transparent)
                        .clickable { choisirIcone(contexte, estBlanche); blanche.value = estBlanche }
                        .padding(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Keyed on the resource, so the drawable is loaded once per entry and not on
                    // every recomposition. A null result leaves the preview blank, because of the
                    // `?.apply`.
                    val dessin = remember(ressource) {
                        ContextCompat.getDrawable(contexte, ressource)
                    }
                    Canvas(Modifier.size(64.dp)) {
                        dessin?.apply {
                            // A `Drawable` draws only inside its bounds, so they are set to the
                            // canvas size in pixels. It is then drawn onto the underlying Android
                            // canvas.
                            setBounds(0, 0, size.width.toInt(), size.height.toInt())
                            draw(drawContext.canvas.nativeCanvas)
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(nom, color = if (actif) P.texteFort else P.texte, fontSize = 13.sp)
                }
            }
    }
    Note(t("Le lanceur peut prendre quelques secondes à montrer la nouvelle icône."))
}
