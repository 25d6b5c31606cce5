package fr.elvodex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import fr.elvodex.core.EntryMode
import java.time.Instant

/** Enregistre une prise depuis une notification, ou demande une confirmation si nécessaire. */
class ActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val regimenId = intent.getStringExtra("regimen") ?: return
        // goAsync keeps the broadcast alive while the worker thread runs. The finally block
        // releases it on every path, including the early return when no current regimen exists.
        val pending = goAsync()
        Thread {
            try {
                val patient = MedApp.patient(context)
                val projection = patient.projection()
                val regimen = projection.currentOf(regimenId) ?: return@Thread
                val evaluation = projection.evaluate(regimen, patient.now(), patient.zone)
                // When confirmation is required, nothing is recorded; only the confirmation
                // notification is shown.
                if (evaluation.requiresConfirmation) {
                    Notifier.showNeedsConfirmation(context, regimen)
                } else {
                    val intake = patient.record(regimen, EntryMode.FROM_NOTIFICATION)
                    Notifier.showRecorded(context, regimen, Instant.ofEpochMilli(intake.takenAt))
                }
            } finally {
                pending.finish()
            }
        }.start()
    }
}
