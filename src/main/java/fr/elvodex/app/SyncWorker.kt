/*
 * Background job that reschedules and catches up reminders, then runs one sync pass and maps its
 * outcome to a WorkManager result.
 */
package fr.elvodex.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        Reminders.reschedule(ctx)
        Reminders.catchUp(ctx)
        val res = Sync.run(ctx)
        val revoked = MedApp.patient(ctx).store.meta("sync_error") == "revoked"
        return when {
            // Result here is WorkManager's type; success needs a successful pass and no stored
            // sync_error, any other error asks for a retry.
            res.isSuccess && MedApp.patient(ctx).store.meta("sync_error") == null -> Result.success()
            revoked -> Result.success() // accès révoqué : pas de réessai
            else -> Result.retry()
        }
    }
}
