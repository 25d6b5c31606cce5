/*
 * Compose screens for the history, account and settings views, plus a shared title header with a
 * back button. Every screen reads and changes its data through the `Patient` object it is given.
 * `HistoryScreen` and `SettingsScreen` collect `patient.version`, so any change to the patient's
 * data makes them recompose and recompute their derived values. `AccountScreen` sends the
 * credentials to `Api.auth` on the IO dispatcher, passes the result to `patient.signedIn`, and
 * then starts `Sync.run` in the application scope. `SettingsScreen` uses one integer to track
 * which confirmation is open, so sign-out and wipe confirmations can never show at the same time.
 */
package fr.elvodex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.elvodex.app.Api
import fr.elvodex.app.HttpError
import fr.elvodex.app.MedApp
import fr.elvodex.app.Patient
import fr.elvodex.app.Sync
import fr.elvodex.app.UpdateCard
import fr.elvodex.core.AuthRequest
import fr.elvodex.core.Describe
import fr.elvodex.core.IntakeRecorded
import fr.elvodex.core.Timeline
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * Emits a back-button row and a title as two sibling nodes with no container of their own, so the
 * caller's layout decides how they are arranged.
 */
@Composable
fun ScreenTitle(title: String, onBack: () -> Unit) {
    val p = LocalPalette.current
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The 56 dp minimum height gives the back button a large touch target, whatever the size
        // of its label.
        TextButton(onClick = onBack, modifier = Modifier.heightIn(min = 56.dp)) {
            Text("‹ Retour", color = p.goInk, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }
    }
    // The heading semantics let accessibility services announce the title as a heading and jump to
    // it.
    Text(title, fontSize = 32.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 8.dp).semantics { heading() })
}

@Composable
fun HistoryScreen(patient: Patient, onBack: () -> Unit) {
    val p = LocalPalette.current
    // Collecting `version` makes the screen recompose whenever the patient's data changes, and the
    // value also serves as a `remember` key below.
    val version by patient.version.collectAsState()
    val zone = patient.zone
    // `today` is recomputed only when `version` changes, not on every recomposition, from
    // `patient.now()` in the patient's zone.
    val today = remember(version) { patient.now().atZone(zone).toLocalDate() }
    // This has no key, so the day the user picked is kept when `version` changes; it starts on
    // `today`.
    var day by remember { mutableStateOf(today) }
    // The rows are rebuilt when either the data version or the chosen day changes.
    // `Timeline.forDay` receives the projection, the day, the current instant and the zone.
    val items = remember(version, day) { Timeline.forDay(patient.projection(), day, patient.now(), zone) }
    // Holds the intake whose correction dialog is open; null means no dialog is shown.
    var correcting by remember { mutableStateOf<IntakeRecorded?>(null) }

    LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { ScreenTitle("Historique", onBack) }

        // Navigation entre les jours, par des boutons larges
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Going back has no lower bound, so the user can step back any number of days.
                TextButton(onClick = { day = day.minusDays(1) }, modifier = Modifier.heightIn(min = 56.dp)) {
                    Text("‹", color = p.goInk, fontSize = 30.sp)
                }
                // The `when` compares the chosen day with today and yesterday. For example, with
                // today on the 10th, the 9th shows "Hier" and the 8th falls through to
                // `Describe.dayLong`.
                val label = when (day) {
                    today -> "Aujourd'hui"
                    today.minusDays(1) -> "Hier"
                    else -> Describe.dayLong(day)
                }
                Text(label, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
                // The forward button is disabled on `today`, so future days cannot be reached; the
                // click handler repeats the check.
                val canGoForward = day < today
                TextButton(onClick = { if (day < today) day = day.plusDays(1) }, enabled = canGoForward, modifier = Modifier.heightIn(min = 56.dp)) {
                    Text("›", color = p.goInk, fontSize = 30.sp)
                }
            }
        }

        // The empty-day message is added after the title and navigation items, which stay visible.
        if (items.isEmpty()) {
            item {
                Text("Aucune prise ce jour-là.", color = p.calmInk, fontSize = 20.sp,
                    modifier = Modifier.fillMaxWidth().padding(32.dp), textAlign = TextAlign.Center)
            }
        }

        // A row whose `recorded` is null is a slot with no intake noted yet. It gets the `goSoft`
        // background and its click is disabled, so only recorded intakes open the dialog.
        items(items) { row ->
            val e = row.recorded
            Column(
                Modifier.fillMaxWidth()
                    .background(if (e != null) p.card else p.goSoft, RoundedCornerShape(18.dp))
                    .clickable(enabled = e != null) { correcting = e }
                    .padding(16.dp)
            ) {
                // The time suffix is added only for recorded rows and is formatted from
                // `row.date`. An unrecorded row shows the slot label alone.
                val time = e?.let { " · " + Describe.time(row.date, zone) }.orEmpty()
                Text("${row.slot.label}$time", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                if (e != null) {
                    Text("${e.medication} ${e.doseLabel}", fontSize = 19.sp, fontWeight = FontWeight.Medium)
                    Text("Touchez pour corriger", color = p.muted, fontSize = 15.sp)
                } else {
                    Text("Pas encore noté", color = p.muted, fontSize = 18.sp)
                }
            }
        }
    }

    // `takenAt` is converted from epoch milliseconds for display. Each correction button passes
    // its own label as the cancel reason, then clears `correcting`; "Ne rien changer" only clears
    // it.
    correcting?.let { rec ->
        AlertDialog(
            onDismissRequest = { correcting = null },
            title = { Text("Corriger une prise", fontWeight = FontWeight.Bold) },
            text = { Text("${rec.medication} ${rec.doseLabel} à ${Describe.time(Instant.ofEpochMilli(rec.takenAt), zone)}. Elle restera visible, barrée, dans l'historique.", fontSize = 19.sp) },
            confirmButton = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SoftButton("Enregistrée par erreur") { patient.cancel(rec, "Enregistrée par erreur"); correcting = null }
                    SoftButton("Enregistrée deux fois") { patient.cancel(rec, "Enregistrée deux fois"); correcting = null }
                    DarkButton("Ne rien changer") { correcting = null }
                }
            },
        )
    }
}

/**
 * Créer un compte ou se connecter (facultatif). Les médicaments et prises déjà
 * présents sur le téléphone sont ajoutés au compte.
 */
@Composable
fun AccountScreen(patient: Patient, startWithLogin: Boolean, onBack: () -> Unit, onSignedIn: () -> Unit) {
    val p = LocalPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Switches between login and register mode; it starts from `startWithLogin` and survives
    // recomposition.
    var login by remember { mutableStateOf(startWithLogin) }
    // In register mode the first-name field is prefilled with the name already held by the
    // patient.
    var name by remember { mutableStateOf(patient.patientName) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Computed once, on first composition, from the stored regimens and events; it is not
    // refreshed while the screen is shown.
    val hasLocalData = remember { patient.store.regimens().isNotEmpty() || patient.store.events().isNotEmpty() }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        ScreenTitle(if (login) "Se connecter" else "Créer un compte", onBack)

        Text(
            if (login) "Retrouvez vos médicaments et votre historique sur ce téléphone."
            else "Facultatif. Le compte sauvegarde vos médicaments et votre historique : si vous changez de téléphone, vous retrouvez tout. Vous pouvez aussi les consulter sur portail.example.",
            color = p.calmInk, fontSize = 19.sp, lineHeight = 27.sp,
        )
        if (hasLocalData) {
            Text(
                "Les médicaments et prises déjà présents sur ce téléphone seront ajoutés au compte.",
                color = p.muted, fontSize = 17.sp,
            )
        }

        val fieldText = TextStyle(fontSize = 22.sp)
        // The first-name field appears only in register mode, because only registration sends a
        // name.
        if (!login) {
            OutlinedTextField(name, { name = it }, label = { Text("Votre prénom", fontSize = 18.sp) },
                textStyle = fieldText, singleLine = true, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words))
        }
        // The email is trimmed on every change, so leading or trailing spaces cannot be entered.
        OutlinedTextField(email, { email = it.trim() }, label = { Text("Votre e-mail", fontSize = 18.sp) },
            textStyle = fieldText, singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        OutlinedTextField(password, { password = it },
            label = { Text(if (login) "Mot de passe" else "Mot de passe (10 caractères minimum)", fontSize = 17.sp) },
            textStyle = fieldText, singleLine = true, modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))

        if (!login) Text(
            "En créant un compte, vous acceptez la politique de confidentialité (portail.example/privacy).",
            color = p.muted, fontSize = 15.sp,
        )

        error?.let { Text(it, color = p.lateInk, fontSize = 18.sp) }

        if (busy) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator()
                HGap(12); Text("Connexion…", fontSize = 18.sp)
            }
        } else {
            // The form is valid when the email contains '@' and the password is long enough: 1
            // character for login, 10 for registration, which also needs a non-blank name. For
            // example, "a@b" with a 9-character password is accepted for login but rejected for
            // registration.
            val valid = email.contains('@') && password.length >= (if (login) 1 else 10) && (login || name.isNotBlank())
            BigButton(if (login) "Se connecter" else "Créer mon compte", valid) {
                // `busy` is set before launching the request, so the button is replaced by the
                // spinner and cannot be pressed again while the request runs.
                busy = true; error = null
                scope.launch {
                    // The request runs on the IO dispatcher, and `runCatching` turns any thrown
                    // exception into a failed result. The mode chooses the endpoint name, the name
                    // is sent only when registering, and the zone id is always sent.
                    val result = withContext(Dispatchers.IO) {
                        runCatching { Api.auth(if (login) "login" else "register", AuthRequest(email, password, patient.deviceName(), if (login) null else name, patient.zone.id)) }
                    }
                    // `fold` runs after `withContext` returns, back on the composition scope's
                    // dispatcher, so the state writes below happen outside the IO context.
                    result.fold(
                        onSuccess = {
                            // signedIn requeues the local log for the first sync, run in the app scope:
                            // from Welcome, Root's branch swap cancels this screen's scope.
                            patient.signedIn(it)
                            MedApp.scope.launch { Sync.run(context) }
                            busy = false; onSignedIn()
                        },
                        onFailure = {
                            busy = false
                            // HttpError carries the server's own text (e.g. a refused password).
                            error = if (it is HttpError) it.message
                                else "Connexion impossible. Réessayez quand vous avez une connexion."
                        },
                    )
                }
            }
        }
        // Switching modes clears the error but keeps the email and password already typed.
        TextButton(onClick = { login = !login; error = null }, modifier = Modifier.heightIn(min = 56.dp)) {
            Text(if (login) "Je n'ai pas de compte : en créer un" else "J'ai déjà un compte : me connecter",
                color = p.goInk, fontSize = 18.sp)
        }
    }
}

/**
 * Réglages : taille du texte, discrétion des notifications, compte, effacement.
 */
@Composable
fun SettingsScreen(patient: Patient, diagnostics: @Composable () -> Unit, onOpenAccount: (Boolean) -> Unit, onBack: () -> Unit) {
    val p = LocalPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collected so the screen recomposes on data changes; the value is also shown in the version
    // line at the bottom.
    val version by patient.version.collectAsState()
    // 0 : rien à confirmer, 1 : déconnexion, 2 : effacement
    var confirm by remember { mutableStateOf(0) }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ScreenTitle("Réglages", onBack)

        // ── Taille du texte ──
        Card {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Taille du texte", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // There are three fixed scale presets. Selection is matched with a 0.01 tolerance
                // because the values are floats, so a stored 1.2f highlights "Grande". Tapping a
                // row writes the value straight to `patient.textScale`.
                listOf(1.0f to "Normale", 1.2f to "Grande", 1.4f to "Très grande").forEach { (value, label) ->
                    val selected = abs(patient.textScale - value) < 0.01f
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 56.dp)
                            .background(if (selected) p.goSoft else p.card, RoundedCornerShape(16.dp))
                            .clickable { patient.textScale = value }
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each label previews its own scale, for example 19 × 1.4 = 26.6 sp for
                        // "Très grande".
                        Text(label, fontSize = (19 * value).sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.weight(1f))
                        if (selected) Icon(Icons.check, p.goInk, size = 24)
                    }
                }
            }
        }

        // ── Notifications ──
        Card {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Discrétion", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text("Ne pas afficher le nom des médicaments dans les notifications.", color = p.muted, fontSize = 17.sp)
                }
                // The switch reads and writes `patient.hideNamesOnLockScreen` directly, with no
                // local state.
                Switch(patient.hideNamesOnLockScreen, { patient.hideNamesOnLockScreen = it })
            }
        }

        // ── Mises à jour ──
        UpdateCard(compact = false)

        // The caller supplies this slot, which is rendered between the update card and the account
        // card.
        diagnostics()

        // ── Compte ──
        if (patient.isLoggedIn) Card {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Mon compte", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(patient.accountEmail.orEmpty(), fontSize = 18.sp)
                // `last_sync` is read as epoch milliseconds. If it is missing or not numeric, the
                // text falls back to "jamais".
                val last = patient.store.meta("last_sync")?.toLongOrNull()
                val lastText = last?.let { Describe.ago(Instant.ofEpochMilli(it), Instant.now()) } ?: "jamais"
                Text("Dernière sauvegarde : $lastText", fontSize = 18.sp)
                // The pending count is read from the store at composition time.
                Text("En attente d'envoi : ${patient.store.pending().size}", fontSize = 18.sp)
                Text("Consultable sur portail.example", color = p.muted, fontSize = 15.sp)
                // This sync runs in the screen's own coroutine scope, so it is cancelled if the
                // screen leaves composition. `AccountScreen` instead starts its sync in
                // `MedApp.scope`.
                SoftButton("Sauvegarder maintenant") { scope.launch { Sync.run(context) } }
                // `confirm` is shared with the wipe card. Pressing "Effacer…" sets it to 2 and
                // closes this sign-out confirmation, so only one confirmation is open at a time.
                if (confirm == 1) {
                    Text("Vos données restent sur ce téléphone, mais ne seront plus sauvegardées.", color = p.calmInk, fontSize = 17.sp)
                    DarkButton("Non, rester connecté") { confirm = 0 }
                    SoftButton("Oui, me déconnecter") { patient.signOut(); confirm = 0 }
                } else {
                    SoftButton("Me déconnecter") { confirm = 1 }
                }
            }
        } else Card {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Compte (facultatif)", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Pour sauvegarder vos données et les retrouver sur un autre téléphone ou sur portail.example.",
                    color = p.muted, fontSize = 17.sp,
                )
                SoftButton("Créer un compte") { onOpenAccount(false) }
                SoftButton("J'ai déjà un compte") { onOpenAccount(true) }
            }
        }

        // ── Effacement ──
        Card {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Effacer toutes mes données", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // The gentler warning appears only when logged in with nothing pending. For
                // example, a logged-in user with 3 pending items sees the "definitive" text.
                val pending = patient.store.pending().size
                Text(
                    if (patient.isLoggedIn && pending == 0) "Tout sera effacé de ce téléphone. Ce qui est sauvegardé sur votre compte y reste (supprimable depuis portail.example)."
                    else "Tout sera effacé de ce téléphone : médicaments et historique. C'est définitif.",
                    color = p.lateInk, fontSize = 17.sp,
                )
                if (confirm == 2) {
                    DarkButton("Non, garder mes données") { confirm = 0 }
                    // `wipeAll` runs first, then `confirm` is reset so the card returns to its
                    // single "Effacer…" button.
                    SoftButton("Oui, tout effacer") { patient.wipeAll(); confirm = 0 }
                } else SoftButton("Effacer…") { confirm = 2 }
            }
        }

        // A fixed release label followed by the current `patient.version` value.
        Text("Version 1.1.0 · $version", color = p.muted, fontSize = 13.sp)
        Gap(24)
    }
}
