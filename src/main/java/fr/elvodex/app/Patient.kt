package fr.elvodex.app

import android.content.Context
import android.os.Build
import fr.elvodex.core.AuthResponse
import fr.elvodex.core.EntryMode
import fr.elvodex.core.Evaluation
import fr.elvodex.core.Event
import fr.elvodex.core.IntakeRecorded
import fr.elvodex.core.Projection
import fr.elvodex.core.Recorder
import fr.elvodex.core.RegimenDto
import fr.elvodex.core.RegimenStatus
import fr.elvodex.core.Rule
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * État courant du patient : paramètres + traitements projetés depuis le log.
 */
class Patient(private val context: Context, val store: Store, val secrets: Secrets) {

    /** Incrémenté à chaque changement pour que l'UI se recompose. */
    private val _version = MutableStateFlow(0L)
    val version: StateFlow<Long> = _version
    fun changed() { _version.value += 1 }

    val isSetUp: Boolean get() = store.meta("started") != null || isLoggedIn

    /**
     * Both the device id and the stored token are required; signOut clears both.
     */
    val isLoggedIn: Boolean get() = store.meta("device_id") != null && secrets.getString("token") != null
    val accountEmail: String? get() = store.meta("account_email")

    /**
     * Premier lancement : l'appli connaît le nom du patient. Elle prend aussi le fuseau
     * de l'appareil.
     */
    fun start(name: String) {
        store.setMeta("patient_name", name.trim())
        // The zone is fixed here; signing in later replaces it with the account's zone.
        store.setMeta("timezone", ZoneId.systemDefault().id)
        store.setMeta("started", System.currentTimeMillis().toString())
        Sync.schedulePeriodic(context)  // la synchro périodique part dès le premier démarrage
        changed()
    }

    // ---- Traitements (écrits par l'app, rejoués par la synchronisation quand il y a un compte) ----

    /**
     * Crée ou remplace un traitement : on ajoute au log une entrée de version supérieure.
     */
    fun saveRegimen(
        current: RegimenDto?,      // null → nouveau traitement
        rule: Rule,
        status: RegimenStatus,
        source: String?,           // vide → aucune source
        reason: String,
    ): RegimenDto {
        // A new regimen gets a fresh id and version 1; an edit keeps the id and bumps the version,
        // e.g. 3 becomes 4.
        val id = current?.id ?: UUID.randomUUID().toString()
        val regimen = RegimenDto(
            id,
            (current?.version ?: 0) + 1,
            status,
            rule,
            source?.takeIf { it.isNotBlank() },
            now().toEpochMilli(),
            patientName.ifEmpty { "Patient" },
            reason,
            "patient",
        )
        store.addLocalRegimen(regimen)
        changed()
        Reminders.reschedule(context)
        if (isLoggedIn) {
            // Syncs immediately in the app scope and also queues a background request; both happen
            // only with a session.
            MedApp.scope.launch { Sync.run(context) }
            Sync.request(context)
        }
        return regimen
    }
    val deviceId: String? get() = store.meta("device_id")
    /** URL du serveur, posée à la connexion. */
    val serverUrl: String? get() = store.meta("server")
    val patientName: String get() = store.meta("patient_name") ?: ""

    /** Le fuseau posé au premier lancement, sinon celui de l'appareil. */
    val zone: ZoneId
        get() = store.meta("timezone")?.let { runCatching { ZoneId.of(it) }.getOrNull() }
            ?: ZoneId.systemDefault()

    /** Horloge locale corrigée de l'écart avec le serveur. */
    fun now(): Instant = Instant.ofEpochMilli(System.currentTimeMillis() + clockOffsetMs())

    /** Écart de l'horloge locale avec celle du serveur. */
    fun clockOffsetMs(): Long = store.meta("clock_offset")?.toLongOrNull() ?: 0L

    // ---- Requêtes ----

    fun projection() = Projection(store.regimens(), store.events())

    /** Les traitements en cours et leur état. */
    fun active(p: Projection = projection()): List<Pair<RegimenDto, Evaluation>> {
        // A single instant is used for both filtering and evaluation, so the two agree.
        val now = now()
        return p.activeRegimens(now, zone).map { it to p.evaluate(it, now, zone) }
    }

    // ---- Enregistrement (ajouts-seulement) ----

    fun record(regimen: RegimenDto, mode: EntryMode, takenAt: Instant = now(), occurrenceKey: String? = null): IntakeRecorded {
        // The projection is built before this event is stored, so it reflects only earlier
        // entries.
        val event = Recorder.intake(
            p = projection(),
            regimen = regimen,
            takenAt = takenAt,
            now = now(),
            zone = zone,
            mode = mode,
            actor = "patient",
            actorName = patientName.ifEmpty { "Patient" },
            deviceId = deviceId,
            occurrenceKey = occurrenceKey,
        )
        // The event is stored before the UI refresh and reminder rescheduling, so both read a log
        // that already contains it.
        commit(event)
        return event
    }

    fun cancel(intake: IntakeRecorded, reason: String) {
        commit(Recorder.cancel(intake, reason = reason, now = now(),
            actor = "patient", actorName = patientName.ifEmpty { "Patient" }, deviceId = deviceId))
    }

    fun skip(regimen: RegimenDto, occurrenceKey: String, reason: String) {
        commit(Recorder.skip(regimen.id, occurrenceKey, reason = reason, now = now(),
            actor = "patient", actorName = patientName.ifEmpty { "Patient" }, deviceId = deviceId))
    }

    private fun commit(e: Event) {
        store.addLocal(e)
        changed()
        Reminders.reschedule(context)
        if (isLoggedIn) {
            MedApp.scope.launch { Sync.run(context) }
            Sync.request(context)
        }
    }

    // ---- Réglages ----

    var textScale: Float
        get() = store.meta("text_scale")?.toFloatOrNull() ?: 1.0f
        set(v) { store.setMeta("text_scale", v.toString()); changed() }

    /**
     * Any stored value other than "1", or none, reads as false.
     */
    var hideNamesOnLockScreen: Boolean
        get() = store.meta("hide_names") == "1"
        set(v) { store.setMeta("hide_names", if (v) "1" else "0"); changed() }

    // ---- Session ----

    /**
     * Enregistre la session renvoyée par le backend ; tout le log local est remis à synchroniser.
     */
    fun signedIn(auth: AuthResponse) {
        // Every local entry is queued again so the whole log is sent to the account just signed
        // in; the sequence cursor is cleared just after, so the pull also restarts from the
        // beginning.
        store.markAllUnsynced()
        store.setMeta("seq", null)           // curseur d'un autre compte : on repart à zéro
        store.setMeta("server", "https://sync.example")
        store.setMeta("device_id", auth.deviceId)
        store.setMeta("account_email", auth.email)
        store.setMeta("patient_name", auth.name)
        store.setMeta("timezone", auth.timezone)
        // An existing start time is kept, so only a first sign-in on a fresh install sets it.
        store.setMeta("started", store.meta("started") ?: System.currentTimeMillis().toString())
        store.setMeta("sync_error", null)
        secrets.putString("token", auth.token)

        Sync.schedulePeriodic(context)       // la synchro périodique suit la session
        changed()
    }

    fun signOut() {
        secrets.putString("token", null)
        // The log, patient name, time zone and start time stay, so isSetUp remains true after
        // sign-out.
        listOf("device_id", "server", "sync_error", "last_sync", "account_email").forEach {
            store.setMeta(it, null)
        }
        changed()
    }

    /** Effacer toutes les données locales. */
    fun wipeAll() {
        // Reminders are cancelled before the store is erased.
        Reminders.cancelAll(context)
        secrets.putString("token", null)
        store.wipe()
        changed()
    }

    fun deviceName(): String =
        (Build.MANUFACTURER.replaceFirstChar { it.uppercase() }) + " " + Build.MODEL
}
