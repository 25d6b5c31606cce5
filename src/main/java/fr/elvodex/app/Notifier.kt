package fr.elvodex.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import fr.elvodex.core.AlertKind
import fr.elvodex.core.Describe
import fr.elvodex.core.Labels
import fr.elvodex.core.RegimenDto
import java.time.Instant

/** Notifications de rappel : une par traitement, remplacée à chaque nouvel avis. */
object Notifier {
    const val CHANNEL = "reminders"

    /** Le rappel : le toucher ouvre l'app, « J'ai pris » enregistre la prise (ActionReceiver). */
    fun show(ctx: Context, regimen: RegimenDto, kind: AlertKind, at: Instant) {
        val patient = MedApp.patient(ctx)
        // One request code per regimen, so each action keeps its own extra.
        val take = PendingIntent.getBroadcast(
            ctx, regimen.id.hashCode(),
            Intent(ctx, ActionReceiver::class.java).putExtra("regimen", regimen.id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        post(ctx, regimen, Labels.alertText(kind, at, patient.zone, patient.hideNamesOnLockScreen)) {
            addAction(0, "J'ai pris", take)
        }
    }

    /** Une confirmation est nécessaire : rien n'est enregistré, on invite à ouvrir l'app. */
    fun showNeedsConfirmation(ctx: Context, regimen: RegimenDto) =
        post(ctx, regimen, "Ouvrez l'application pour confirmer cette prise.")

    fun showRecorded(ctx: Context, regimen: RegimenDto, takenAt: Instant) =
        post(ctx, regimen, "Prise enregistrée à ${Describe.time(takenAt, MedApp.patient(ctx).zone)}")

    private fun post(ctx: Context, regimen: RegimenDto, text: String, more: NotificationCompat.Builder.() -> Unit = {}) {
        val nm = NotificationManagerCompat.from(ctx)
        // Notifications refused (POST_NOTIFICATIONS denied or switched off): nothing is posted.
        if (!nm.areNotificationsEnabled()) return
        nm.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("Rappels de prise").build()
        )
        val open = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val hide = MedApp.patient(ctx).hideNamesOnLockScreen
        nm.notify(
            regimen.id.hashCode(),
            NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(Labels.alertTitle(regimen.rule, hide))
                .setContentText(text)
                .setContentIntent(open)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .apply(more)
                .build(),
        )
    }
}
