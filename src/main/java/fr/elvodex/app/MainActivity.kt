/*
 * Hosts the Compose UI. MainActivity applies the patient's text scale through the theme and passes
 * install-status intents to Updater. Root keeps the current Screen in remembered state, showing
 * only the welcome and account flow before setup and the main screens after it. Two values drive
 * re-reading: patient.version, collected as state, refreshes values cached from the store, and
 * permTick, bumped on every resume and permission result, refreshes OS statuses such as
 * notifications. After setup, refreshWhenResumed runs on every resume to reschedule reminders,
 * look for updates and sync when logged in.
 */
package fr.elvodex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import fr.elvodex.app.ui.AccountScreen
import fr.elvodex.app.ui.BigButton
import fr.elvodex.app.ui.Card
import fr.elvodex.app.ui.DarkButton
import fr.elvodex.app.ui.EditorScreen
import fr.elvodex.app.ui.HistoryScreen
import fr.elvodex.app.ui.LocalPalette
import fr.elvodex.app.ui.MedTheme
import fr.elvodex.app.ui.MedsScreen
import fr.elvodex.app.ui.Pill
import fr.elvodex.app.ui.SettingsScreen
import fr.elvodex.app.ui.SoftButton
import fr.elvodex.app.ui.SyncStatus
import fr.elvodex.app.ui.TodayScreen
import fr.elvodex.app.ui.WelcomeScreen
import fr.elvodex.core.Describe
import fr.elvodex.core.RegimenDto
import fr.elvodex.core.Tone
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.launch

/**
 * Single activity: all navigation happens inside Root, not through other activities.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Handles the intent that launched the activity; later intents to the running activity
        // arrive through onNewIntent.
        handleIntent(intent)
        val patient = MedApp.patient(this)
        setContent {
            val version by patient.version.collectAsState()
            // textScale is re-read only when version changes, so a scale change takes effect once
            // the patient signals a change.
            val scale = remember(version) { patient.textScale }
            MedTheme(scale) { Root(patient) }
        }
    }

    /**
     * An activity that is already running gets later install-status intents here instead of in
     * onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Only the install-status action is acted on; any other or null intent is ignored.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent?.action == Updater.ACTION_INSTALL_STATUS) {
            Updater.onInstallStatus(this, intent)
        }
    }
}

@Composable
fun Root(patient: Patient) {
    // Captured once so the lifecycle effect and the permission check use the same context.
    val ctx = LocalContext.current
    // Recompose à chaque changement des données du patient.
    val version by patient.version.collectAsState()

    // Starts on Today; before setup, any screen other than Account shows the welcome screen.
    var screen by remember { mutableStateOf<Screen>(Screen.Today) }
    // Compteur statuts OS : chaque retour d'autorisation le relit.
    var permTick by remember { mutableIntStateOf(0) }

    // À chaque reprise de l'écran (onResume), une fois l'app configurée.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on both flags, so the effect restarts and cancels the previous loop whenever setup or
    // login state changes; nothing is refreshed before setup.
    LaunchedEffect(patient.isSetUp, patient.isLoggedIn) {
        if (!patient.isSetUp) return@LaunchedEffect
        // The block runs every time the lifecycle reaches RESUMED and is cancelled when it drops
        // below; if the screen is already resumed, it runs at once.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Retour des réglages du système, peut-être : les statuts OS sont relus.
            permTick++
            refreshWhenResumed(patient, ctx, permTick)
        }
    }

    // The granted flag is ignored: bumping permTick is enough for Banners and Diagnostics to
    // re-read the real status.
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { permTick++ }

    // Runs on first composition and again whenever isSetUp changes, so the request comes right
    // after setup finishes.
    LaunchedEffect(patient.isSetUp) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older systems are never
        // asked.
        if (patient.isSetUp &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // The setup flag is re-read only when version changes; completing setup must therefore signal
    // a change to leave the welcome flow.
    if (!remember(version) { patient.isSetUp }) {
        when (val s = screen) {
            is Screen.Account -> AccountScreen(patient, s.login,
                onBack = { screen = Screen.Today },
                onSignedIn = { screen = Screen.Today })
            else -> WelcomeScreen(patient,
                onConnect = { screen = Screen.Account(login = true, from = Screen.Today) })
        }
        // Returning here means the back handler and main screens below are never composed before
        // setup.
        return
    }

    // Disabled on Today, so back there falls through to the system; Edit goes back to Meds and
    // Account to the screen it was opened from.
    BackHandler(screen != Screen.Today) {
        screen = when (val s = screen) {
            is Screen.Edit -> Screen.Meds
            is Screen.Account -> s.from
            else -> Screen.Today
        }
    }

    when (val s = screen) {
        // The sync badge is computed only for logged-in patients; null means none is shown.
        Screen.Today -> TodayScreen(
            patient = patient,
            syncStatus = if (patient.isLoggedIn) syncStatus(patient, version) else null,
            banners = { Banners(patient, permTick, version) },
            onHistory = { screen = Screen.History },
            onSettings = { screen = Screen.Settings },
            onMeds = { screen = Screen.Meds },
            onAdd = { screen = Screen.Edit(null) },
        )
        // History always returns to Today.
        Screen.History -> HistoryScreen(patient, onBack = { screen = Screen.Today })
        // The diagnostics refresh callback bumps permTick, which forces its cached statuses to be
        // recomputed.
        Screen.Settings -> SettingsScreen(
            patient = patient,
            diagnostics = { Diagnostics(patient, permTick) { permTick++ } },
            onOpenAccount = { login -> screen = Screen.Account(login, from = Screen.Settings) },
            onBack = { screen = Screen.Today },
        )
        // Choosing a regimen opens the editor on it; the editor's back returns here.
        Screen.Meds -> MedsScreen(
            patient = patient,
            onBack = { screen = Screen.Today },
            onEdit = { r -> screen = Screen.Edit(r) },
        )
        is Screen.Edit -> EditorScreen(
            patient = patient,
            source = s.regimen,
            onBack = { screen = Screen.Meds },
            onSaved = { screen = Screen.Today },
        )
        is Screen.Account -> AccountScreen(
            patient, s.login,
            onBack = { screen = s.from },
            onSignedIn = { screen = Screen.Today },
        )
    }
}

/** Les écrans de l'app ; Account revient à [Account.from]. */
sealed class Screen {
    /**
     * Home screen; back is not intercepted here.
     */
    data object Today : Screen()
    data object History : Screen()
    data object Settings : Screen()
    data object Meds : Screen()
    /**
     * regimen is null when the editor is opened from Today's add action, and set when editing an
     * existing one from Meds.
     */
    data class Edit(val regimen: RegimenDto?) : Screen()
    /**
     * login chooses the account mode; from is where back returns, Today from the welcome screen
     * and Settings when opened from settings.
     */
    data class Account(val login: Boolean, val from: Screen) : Screen()
}

/** À chaque reprise : écrans relus, rappels replanifiés, mise à jour cherchée (au plus toutes les 6 h), synchro si connecté. */
suspend fun refreshWhenResumed(patient: Patient, ctx: Context, @Suppress("UNUSED_PARAMETER") permTick: Int) {
    // The screens re-read the patient's state: the time has moved on while in the background.
    patient.changed()
    // Re-planned on each resume because time and permissions may have changed while in the
    // background.
    Reminders.reschedule(ctx)
    // Not forced, unlike the manual check in checkForUpdates.
    Updater.check(ctx)
    // Sync is skipped entirely for patients who are not logged in.
    if (patient.isLoggedIn) Sync.run(ctx)
}

/**
 * Downloads and installs the release carried by the Available state.
 */
suspend fun runUpdate(ctx: Context, s: UpdateState.Available) = Updater.downloadAndInstall(ctx, s.release)

/** Retour de l'écran d'autorisation : on relance la même version. */
suspend fun runUpdateAfterPermission(ctx: Context, s: UpdateState.NeedsPermission) =
    Updater.downloadAndInstall(ctx, s.release)

/** Recherche demandée : « C'est la dernière version » quand le serveur n'en propose aucune. */
suspend fun checkForUpdates(ctx: Context, setChecked: (Boolean) -> Unit, setChecking: (Boolean) -> Unit) {
    // checking is reset even when the check throws, so the search button is re-enabled.
    try {
        // force = true, so a manual search always queries the server.
        val result = Updater.check(ctx, force = true)
        // True only for a successful check that found no release; a failure or an available
        // release leaves "C'est la dernière version" hidden.
        setChecked(result.isSuccess && result.getOrNull() == null)
    } finally {
        setChecking(false)
    }
}

/** Pastille de synchro affichée à l'accueil des patients connectés. */
private fun syncStatus(patient: Patient, version: Long): SyncStatus {
    // Read from the store on each recomposition of Today.
    val pending = patient.store.pending().size
    val syncError = patient.store.meta("sync_error")
    val lastSync = patient.store.meta("last_sync")?.toLongOrNull()
    // Within 30 minutes (1,800,000 ms): a sync 10 minutes ago counts as recent, one 45 minutes ago
    // does not; no stored or unparseable time counts as not recent.
    val recent = lastSync != null && System.currentTimeMillis() - lastSync <= 30 * 60_000L
    // Order matters: revoked wins over everything, then pending items. With 3 pending and any
    // error the badge reads "Hors ligne · 3 en attente"; with an error but a sync 10 minutes ago
    // it reads "À jour".
    return when {
        syncError == "revoked" -> SyncStatus(Tone.LATE, "Non autorisé")
        pending > 0 && syncError != null ->
            SyncStatus(Tone.WAIT, "Hors ligne · $pending en attente")
        pending > 0 -> SyncStatus(Tone.WAIT, "Envoi…")
        // Un échec isolé ne vaut pas « hors ligne » si la dernière
        // synchro est récente.
        syncError != null && !recent -> SyncStatus(Tone.CALM, "Hors ligne")
        else -> SyncStatus(Tone.GO, "À jour")
    }
}

@Composable
private fun Banners(patient: Patient, permTick: Int, version: Long) {
    val ctx = LocalContext.current
    val palette = LocalPalette.current
    // Cached until permTick changes; each resume bumps it, so re-enabling notifications in system
    // settings shows up on return to the app.
    val notificationsOn = remember(permTick) {
        NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    }
    // Re-read only when version changes, so a revoked state from sync shows once the patient
    // signals a change.
    val revoked = remember(version) { patient.store.meta("sync_error") == "revoked" }
    // Read on every composition, so a zone change is noticed at the next recomposition.
    val currentZone = ZoneId.systemDefault()

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Compact mode renders nothing unless an update is available, downloading, installing,
        // waiting for permission or failed.
        UpdateCard(compact = true)

        if (revoked) {
            Card {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Pill(Tone.LATE, "Reconnexion requise")
                    Text(
                        "Votre médecin a retiré l'accès, ou ce téléphone a été déconnecté depuis son site. Vos données restent sur cet appareil ; reconnectez-vous avec un lien transmis par votre médecin pour reprendre la synchronisation.",
                        fontSize = 18.sp
                    )
                }
            }
        }

        // Stored as name, newline, detail; with no newline both parts are the whole text, since
        // substringAfter then returns the full string.
        remember(version) { patient.store.meta("rejected_notice") }?.let { notice ->
            val name = notice.substringBefore('\n')
            val detail = notice.substringAfter('\n')
            Card {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Pill(Tone.WAIT, "Modification non appliquée")
                    Text(
                        "Votre modification de $name n'a pas été appliquée. $detail Vérifiez ce médicament dans « Mes médicaments ».",
                        fontSize = 18.sp
                    )
                    DarkButton("J'ai compris") {
                        // Clearing the value and then calling changed bumps version, so the
                        // remembered notice is re-read as null and the card disappears.
                        patient.store.setMeta("rejected_notice", null)
                        patient.changed()
                    }
                }
            }
        }

        if (!notificationsOn) {
            Card {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Pill(Tone.LATE, "Rappels désactivés")
                    Text(
                        "Les notifications sont coupées : vous ne recevrez pas les rappels de prise.",
                        fontSize = 18.sp
                    )
                    BigButton("Activer les rappels") {
                        // Opens this app's notification settings; back in the app, the resume
                        // bumps permTick and the banner is re-checked.
                        ctx.startActivity(notificationSettings(ctx))
                    }
                }
            }
        }

        // N'avertit que si le décalage du fuseau courant diffère réellement
        // de celui du traitement.
        val zoneDiffers = currentZone != patient.zone &&
            currentZone.rules.getOffset(Instant.now()) !=
            patient.zone.rules.getOffset(Instant.now())
        // Offsets are compared at the current instant: Europe/Paris and Europe/Brussels share an
        // offset and show no banner, while Europe/Paris and America/Toronto do.
        if (zoneDiffers) {
            Card {
                Text(
                    buildString {
                        append("Les heures affichées sont celles de ")
                        append(patient.zone.id)
                        append(", le fuseau de votre traitement")
                        // Only logged-in patients are told the zone can be changed from their
                        // account.
                        if (patient.isLoggedIn) append(" (modifiable dans votre compte sur portail-patient.example).")
                        else append(".")
                    },
                    color = palette.calmInk,
                    fontSize = 17.sp,
                )
            }
        }
    }
}

@Composable
fun UpdateCard(compact: Boolean) {
    val ctx = LocalContext.current
    val palette = LocalPalette.current
    val scope = rememberCoroutineScope()
    // Shared update state from Updater; every card instance shows the same state.
    val state by Updater.state.collectAsState()
    // Local to this card: true from the tap until checkForUpdates finishes.
    var checking by remember { mutableStateOf(false) }
    // Set only by a manual search; it stays true until a later search sets it false.
    var checked by remember { mutableStateOf(false) }

    when (val s = state) {
        is UpdateState.Available -> Card {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Pill(Tone.GO, "Nouvelle version ${s.release.versionName}")
                s.release.notes?.let { Text(it, fontSize = 18.sp) }
                Text(
                    "Vos médicaments et votre historique sont conservés.",
                    color = palette.muted, fontSize = 16.sp
                )
                // Launched in the composition scope, so leaving the screen cancels the download.
                BigButton("Mettre à jour") { scope.launch { runUpdate(ctx, s) } }
            }
        }
        is UpdateState.Downloading -> Card {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "Téléchargement de la mise à jour… ${ (s.progress * 100).toInt() } %",
                    fontSize = 19.sp
                )
                LinearProgressIndicator(
                    progress = { s.progress },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
        UpdateState.Installing -> Card {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Installation de la mise à jour…", fontSize = 19.sp)
                // No progress value, so the bar is indeterminate while installing.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
        }
        is UpdateState.NeedsPermission -> Card {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Pill(Tone.WAIT, "Une autorisation est nécessaire")
                Text(
                    "Pour se mettre à jour, l'application doit être autorisée à installer des applications. Activez l'autorisation, revenez ici, puis touchez « Mettre à jour ».",
                    fontSize = 18.sp
                )
                // Opens this app's own "install unknown apps" setting.
                BigButton("Ouvrir l'autorisation") {
                    ctx.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${ctx.packageName}")
                        )
                    )
                }
                // Retries with the same release once the user has granted the permission.
                SoftButton("Mettre à jour") {
                    scope.launch { runUpdateAfterPermission(ctx, s) }
                }
            }
        }
        is UpdateState.Failed -> Card {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Pill(Tone.WAIT, "Mise à jour non effectuée")
                Text(s.message, fontSize = 18.sp)
                // Clears the failure so the card falls back to the idle display.
                DarkButton("D'accord") { Updater.dismissError() }
            }
        }
        else -> if (!compact) {
            Card {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Mises à jour", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text("Version installée : 1.1.0", fontSize = 18.sp)
                    if (checked) Text(
                        "C'est la dernière version.",
                        color = palette.goInk, fontSize = 17.sp
                    )
                    SoftButton(
                        if (checking) "Recherche…" else "Rechercher une mise à jour",
                        enabled = !checking
                    ) {
                        // Set before the coroutine starts so the button is disabled at once;
                        // checkForUpdates clears it when done.
                        checking = true
                        scope.launch { checkForUpdates(ctx, { checked = it }, { checking = it }) }
                    }
                }
            }
        }
    }
}

/** État des autorisations et prochain rappel ; propose l'action à faire
 *  en cas de problème. */
@Composable
private fun Diagnostics(patient: Patient, permTick: Int, refresh: () -> Unit) {
    val ctx = LocalContext.current
    val palette = LocalPalette.current
    // Both the device status and the pending count are cached per permTick, so they are recomputed
    // only when the counter changes: on each resume, e.g. back from a system settings screen.
    val status = remember(permTick) {
        // Notifications, exact alarms, battery and the pending count are all cached until permTick
        // changes.
        Sync.deviceStatus(ctx, patient.store.pending().size)
    }

    Card {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Rappels", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Line("Notifications", status.notificationsEnabled)
            if (!status.notificationsEnabled) {
                SoftButton("Ouvrir les réglages des notifications") {
                    ctx.startActivity(notificationSettings(ctx))
                    // Bumps permTick right away; the resume on return from settings bumps it again
                    // and picks up the user's choice.
                    refresh()
                }
            }
            Line("Rappels à l'heure exacte", status.exactAlarmsAllowed)
            // The exact-alarm settings action exists only from API 31, so older systems show the
            // status without a button.
            if (!status.exactAlarmsAllowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                SoftButton("Autoriser les rappels exacts") {
                    ctx.startActivity(
                        Intent(
                            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:${ctx.packageName}")
                        )
                    )
                }
            }
            Line("Pas de restriction de batterie", status.batteryUnrestricted)
            if (!status.batteryUnrestricted) {
                Text(
                    "Certains téléphones retardent les rappels pour économiser la batterie.",
                    color = palette.muted, fontSize = 16.sp
                )
                // Opens the system prompt to exempt this app from battery optimisation.
                SoftButton("Retirer la restriction") {
                    ctx.startActivity(
                        Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:${ctx.packageName}")
                        )
                    )
                }
            }
            // Shown only when a time is stored, parses as a number and lies in the future; a past
            // or broken value hides the line.
            patient.store.meta("next_alarm")?.toLongOrNull()
                ?.takeIf { it > System.currentTimeMillis() }?.let { next ->
                    Text(
                        "Prochain rappel : " +
                            Describe.timeRelative(
                                Instant.ofEpochMilli(next), Instant.now(), ZoneId.systemDefault()
                            ),
                        color = palette.muted, fontSize = 16.sp
                    )
                }
        }
    }
}

@Composable
private fun Line(label: String, ok: Boolean) {
    // One status row: the label takes the free width, with the pill at the end.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), fontSize = 18.sp)
        // ok gives a GO pill saying "OK"; otherwise a LATE pill saying "À corriger".
        Pill(if (ok) Tone.GO else Tone.LATE, if (ok) "OK" else "À corriger")
    }
}

/**
 * Targets this app's own notification settings page by passing its package name.
 */
private fun notificationSettings(ctx: Context): Intent =
    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
