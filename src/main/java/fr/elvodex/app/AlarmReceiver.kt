package fr.elvodex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** À la réception de l'alarme, déclenche les rappels en arrière-plan. */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync moves the reminder work off the main thread. The finally block releases the
        // broadcast even if firing throws.
        val pending = goAsync()
        Thread {
            try {
                Reminders.fire(context)
            } finally {
                pending.finish()
            }
        }.start()
    }
}
