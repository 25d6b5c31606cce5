/*
 * On each broadcast, reschedules and catches up reminders and ensures the periodic sync job
 * exists.
 */
package fr.elvodex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Replanifie rappels et synchronisation périodique sur un fil d'arrière-plan. */
class SystemReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive until finish, which the finally block calls even if a
        // step throws.
        val pending = goAsync()
        Thread {
            try {
                Reminders.reschedule(context)
                Reminders.catchUp(context)
                Sync.schedulePeriodic(context)
            } finally { pending.finish() }
        }.start()
    }
}
