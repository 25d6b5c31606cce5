/*
 * Runs one offline-first sync pass: it pushes pending local events and regimen changes, applies
 * the acknowledgement to the store, then pulls remote changes from a stored cursor and merges
 * them. request and schedulePeriodic only enqueue SyncWorker jobs, while run does the work under a
 * shared mutex so passes never overlap in the process. The outcome is left in store meta keys such
 * as seq, clock_offset and sync_error, which the worker reads to decide on retries.
 */
package fr.elvodex.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import fr.elvodex.core.DeviceStatus
import fr.elvodex.core.PullResponse
import fr.elvodex.core.PushRequest
import fr.elvodex.core.PushResponse
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Orchestration réseau hors-ligne-d'abord : pousse les événements en attente, tire les changements. */
object Sync {
    private val mutex = Mutex() // empêche deux synchronisations simultanées

    /** Déclenche une synchronisation immédiate dès que le réseau est disponible. */
    fun request(context: Context) {
        // REPLACE drops any still-waiting "sync-now" request, so repeated calls collapse into one;
        // backoff starts at 30 seconds and grows with each retry the worker requests.
        val work = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork("sync-now", ExistingWorkPolicy.REPLACE, work)
    }

    /** Filet de sécurité périodique. */
    fun schedulePeriodic(context: Context) {
        // KEEP leaves an existing periodic job and its timing untouched, so calling this on every
        // broadcast does not delay the next run.
        val work = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES).build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork("sync-periodic", ExistingPeriodicWorkPolicy.KEEP, work)
    }

    /**
     * Returns success without any request when no server URL or token is stored, leaving
     * sync_error as it was; exceptions inside the pass become a failed Result instead of
     * propagating.
     */
    suspend fun run(context: Context): Result<Unit> = mutex.withLock {
        withContext(Dispatchers.IO) {
            val patient = MedApp.patient(context)

            val serverUrl = patient.serverUrl ?: return@withContext Result.success(Unit) // non configuré
            val token = patient.secrets.getString("token") ?: return@withContext Result.success(Unit)
            val store = patient.store

            runCatching {
                // 1) Pousser les événements et les évolutions de traitement en attente, puis appliquer l'accusé.
                val pending = store.pending()
                val pendingRegimens = store.pendingRegimens()
                // If the push throws, nothing after it runs and the pull cursor stays unchanged.
                val pushed = Api.call(
                    "POST", "$serverUrl/api/sync/push", token, PushRequest.serializer(),
                    PushRequest(
                        events = pending,
                        device = deviceStatus(context, pending.size),
                        clientTime = System.currentTimeMillis(),
                        regimens = pendingRegimens
                    ),
                    PushResponse.serializer()
                )
                store.markSynced(pushed.accepted)
                // Évolutions acceptées (clé « id:version ») : marquées comme synchronisées.
                pushed.acceptedRegimens.forEach { key ->
                    store.markRegimenSynced(key.substringBeforeLast(':'), key.substringAfterLast(':').toInt())
                }
                // Évolutions refusées : retirer le brouillon obsolète et mémoriser un avis destiné au patient.
                if (pushed.rejectedRegimens.isNotEmpty()) {
                    // Titles come from the snapshot taken before the push, matched on id and
                    // version; a rejection with no local match adds no title.
                    val titles = pushed.rejectedRegimens.mapNotNull { rejected ->
                        pendingRegimens.firstOrNull { it.id == rejected.id && it.version == rejected.version }?.rule?.title
                    }
                    pushed.rejectedRegimens.forEach { store.dropLocalRegimen(it.id, it.version) }
                    // Stores distinct titles joined by ", ", a newline, then only the first
                    // rejection's reason; titles A, A, B give "A, B" on the first line.
                    store.setMeta("rejected_notice", titles.distinct().joinToString(", ") + "\n" + pushed.rejectedRegimens.first().reason)
                }

                // 2) Tirer les changements depuis le dernier ordinal vu.
                val since = store.meta("seq")?.toLongOrNull() ?: 0L
                val t0 = System.currentTimeMillis()
                val pulled = Api.call(
                    "GET", "$serverUrl/api/sync/pull?since=$since", token,
                    null, null, PullResponse.serializer()
                )
                val t1 = System.currentTimeMillis()

                // 3) Décalage d'horloge (heure du serveur contre mi-RTT). Sous une minute, il est
                //    ramené à zéro.
                val offset = pulled.serverTime - (t0 + t1) / 2
                // t0 and t1 bracket the pull. With t0 = 1000, t1 = 1400 and serverTime = 100000,
                // the midpoint is 1200 and the offset 98800, kept because it exceeds 60000 ms;
                // 30000 would store "0".
                store.setMeta("clock_offset", if (kotlin.math.abs(offset) > 60_000L) offset.toString() else "0")

                // 4) Merge idempotent + avancée du curseur.
                store.mergeRemote(pulled.events)
                store.mergeRegimens(pulled.regimens)
                // The cursor is saved only after both merges, so if one throws, the next pass
                // pulls again from the old value.
                store.setMeta("seq", pulled.latestSeq.toString())
                // Métadonnées côté serveur (fuseau, nom d'affichage) : actualisées à chaque tour.
                store.setMeta("timezone", pulled.timezone)
                store.setMeta("patient_name", pulled.name)
                store.setMeta("last_sync", System.currentTimeMillis().toString())
                store.setMeta("sync_error", null)
                patient.changed()
                Reminders.reschedule(context)
            }.also { result ->
                result.onFailure { err ->
                    when {
                        // A 401 is stored as "revoked", which SyncWorker does not retry; other
                        // failures store the exception message, or "réseau" when it is null.
                        err is HttpError && err.code == 401 -> store.setMeta("sync_error", "revoked")
                        else -> store.setMeta("sync_error", err.message ?: "réseau")
                    }
                    patient.changed()
                }
            }
        }
    }

    fun deviceStatus(context: Context, pending: Int): DeviceStatus {
        val am = context.getSystemService(AlarmManager::class.java)
        val pm = context.getSystemService(PowerManager::class.java)
        val nm = context.getSystemService(NotificationManager::class.java)
        val channel = nm.getNotificationChannel("reminders")
        // A missing "reminders" channel counts as not blocked; only IMPORTANCE_NONE turns
        // notificationsEnabled off.
        val channelBlocked = channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE
        // Below Android S exact alarms are reported allowed, since canScheduleExactAlarms exists
        // only from S.
        return DeviceStatus(
            notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled() && !channelBlocked,
            exactAlarmsAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms(),
            batteryUnrestricted = pm.isIgnoringBatteryOptimizations(context.packageName),
            appVersion = "1.1.0",
            timezone = ZoneId.systemDefault().id,
            pendingEvents = pending
        )
    }
}
