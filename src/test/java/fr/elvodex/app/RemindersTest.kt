/*
 * Robolectric tests for reminders. They cover alarm-driven notifications, catch-up after boot and
 * after an app update, and recording a take from a notification action. The app clock is moved by
 * writing clock_offset, while AlarmManager trigger times stay in device time. device() converts an
 * app instant back into device time. Receivers finish their work on other threads, so waitFor
 * polls and idles the main looper between tries.
 */
package fr.elvodex.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.core.app.NotificationManagerCompat
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import fr.elvodex.core.Describe
import fr.elvodex.core.Dose
import fr.elvodex.core.EntryMode
import fr.elvodex.core.IntakeRecorded
import fr.elvodex.core.Mode
import fr.elvodex.core.Notifications
import fr.elvodex.core.RegimenDto
import fr.elvodex.core.RegimenStatus.ACTIVE
import fr.elvodex.core.Rule
import fr.elvodex.core.Schedule
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule as JRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

/**
 * Le travail de fond, les rappels, « J'ai pris » d'une notification. L'heure de l'app est
 * System.currentTimeMillis (hors de Robolectric) + l'écart stocké : le test avance cet écart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RemindersTest {
    @get:JRule val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow used to read the scheduled alarms and fire them.
     */
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * A getter, so each read lists the notifications posted at that moment.
     */
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Title and text taken from the notification extras; a missing value becomes the string "null"
     * through the template.
     */
    private fun Notification.texts() =
        "${extras.getCharSequence(Notification.EXTRA_TITLE)}" to "${extras.getCharSequence(Notification.EXTRA_TEXT)}"

    /** L'heure de l'app devient [at]. */
    private fun Patient.setClock(at: Instant) = store.setMeta("clock_offset", (at.toEpochMilli() - System.currentTimeMillis()).toString())

    /** Attend que [get] donne une valeur (récepteurs : goAsync + fil). */
    private fun <T : Any> waitFor(what: String, get: () -> T?): T {
        // The deadline is in real time, 10 s from the first call.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs pending main-looper work each round, so the main-thread parts of receivers move
            // on.
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            // check throws IllegalStateException naming what was awaited.
            check(System.currentTimeMillis() < end) { "Attendu : $what" }
            Thread.sleep(20)
        }
    }

    /**
     * The amount is always 75.0; the unit is the label after its first space, for example "75 µg"
     * gives "µg".
     */
    private fun scheduled(name: String, label: String, time: String) = Rule(medication = name,
        dose = Dose(75.0, label.substringAfter(' '), label), mode = Mode.SCHEDULED, schedule = Schedule(listOf(time)))

    /** Demain à [h]:[m], à l'heure de l'app. */
    private fun Patient.at(h: Int, m: Int) = LocalDate.now(zone).plusDays(1).atTime(h, m).atZone(zone).toInstant()

    @Test
    fun alarmRemindsBootCatchesUpTakenIsSkippedWipeCancels() {
        val p = patient()
        p.start("Marie")
        // App time minus the offset gives device time, the base of triggerAtMs and of the
        // next_alarm meta entry.
        fun device(t: Instant) = (t.toEpochMilli() - p.clockOffsetMs()).toString() // horloge de l'appareil
        // The app clock is set to 08:00 tomorrow before saving, so both the 09:00 and 10:00 doses
        // are still ahead.
        p.setClock(p.at(8, 0))
        val levo = p.saveRegimen(null, scheduled("Lévothyrox", "75 µg", "09:00"), ACTIVE, null, "Ajout")
        p.saveRegimen(null, scheduled("Kardégic", "75 mg", "10:00"), ACTIVE, null, "Ajout")

        // Only one alarm is ever armed: the earliest upcoming reminder across both regimens.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(device(p.at(8, 50)), alarm.triggerAtMs.toString()) // 10 min avant 09:00
        assertEquals(device(p.at(8, 50)), p.store.meta("next_alarm"))
        launchApp().use {
            compose.tap("Réglages")
            // triggerAtMs is in device time, so it is worded against the real clock and the system
            // zone.
            compose.onNodeWithText("Prochain rappel : " + Describe.timeRelative(Instant.ofEpochMilli(alarm.triggerAtMs),
                Instant.now(), ZoneId.systemDefault())).performScrollTo().assertExists()
        }

        // At 09:01 the 09:00 dose is due.
        p.setClock(p.at(9, 1))
        alarms.fireAlarm(alarms.scheduledAlarms.single()) // reposée à l'ouverture
        val reminder = waitFor("le rappel") { shown.singleOrNull() }
        assertEquals("Lévothyrox 75 µg" to "C'est l'heure de la prise prévue.", reminder.texts())
        assertEquals("J'ai pris", reminder.actions.single().title)
        // After firing, the next alarm moves to 09:30, a later reminder for the same dose.
        waitFor("l'alarme") { p.store.meta("next_alarm")?.takeIf { it == device(p.at(9, 30)) } }

        // Prise faite : plus de rappel « en retard » pour elle ; l'alarme passe à Kardégic.
        p.record(levo, EntryMode.ONE_TAP)
        // Recording Lévothyrox drops its 09:30 reminder, so the alarm moves to 08:50's counterpart
        // for Kardégic: 09:50.
        assertEquals(device(p.at(9, 50)), alarms.scheduledAlarms.single().triggerAtMs.toString())
        // Clears the posted reminder, so the next check sees only what catch-up posts.
        NotificationManagerCompat.from(app).cancelAll()

        // Éteint de 09:01 à 10:01, noms masqués : au démarrage, seul le rappel manqué de Kardégic.
        p.hideNamesOnLockScreen = true
        // At 10:01, Kardégic's 10:00 reminder time has passed with no alarm fired.
        p.setClock(p.at(10, 1))
        // Counts lines of the reminders_posted meta entry; growth shows that catch-up has finished
        // posting.
        fun posted() = p.store.meta("reminders_posted").orEmpty().lines().size // écrit après les rappels
        val before = posted()
        // The boot broadcast must post the missed reminder and re-arm the alarm.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor("le rattrapage") { posted().takeIf { it > before } }
        // With names hidden, the notification carries only a generic title and text.
        assertEquals(listOf("Rappel de traitement" to "C'est l'heure d'une prise prévue."), shown.map { it.texts() })
        assertEquals(device(p.at(10, 30)), p.store.meta("next_alarm"))

        // The wipe must cancel the alarm and remove every notification.
        p.wipeAll()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertTrue(shown.isEmpty())
    }

    @Test
    fun earlyReminderNamesTheDoseTime() {
        val p = patient()
        p.start("Marie")
        // At 07:00 the first alarm is 07:50, 10 minutes before the 08:00 dose.
        p.setClock(p.at(7, 0))
        p.saveRegimen(null, scheduled("Euthyrox", "100 µg", "08:00"), ACTIVE, null, "Ajout")
        p.setClock(p.at(7, 50))
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        // An early reminder names the planned time instead of saying the dose is due.
        assertEquals("Euthyrox 100 µg" to "Prise prévue à 08:00.", waitFor("le rappel") { shown.singleOrNull() }.texts())
    }

    @Test
    fun todayShowsTheTimeThatPassedOnResume() {
        val p = patient()
        p.start("Marie")
        p.setClock(p.at(8, 0))
        p.saveRegimen(null, scheduled("Bisoprolol", "5 mg", "09:00"), ACTIVE, null, "Ajout")
        launchApp().use {
            compose.onNodeWithText("Prochaine prise à 09:00").assertExists()
            // The clock moves while the activity is stopped; on resume, Today must reflect 09:01
            // and offer the take button.
            it.moveToState(Lifecycle.State.CREATED)
            p.setClock(p.at(9, 1))
            it.moveToState(Lifecycle.State.RESUMED)
            compose.tap("J'ai pris 5 mg")
            assertEquals(1, p.store.events().filterIsInstance<IntakeRecorded>().size)
        }
    }

    @Test
    fun tookFromNotificationRecordsOrAsksToOpenApp() {
        val p = patient()
        p.start("Marie")
        // A PRN regimen that asks for a reminder when a new take becomes possible.
        val rule = prn("Doliprane", "1 g", 240).copy(notifications = Notifications(whenAvailable = true))
        val r = p.saveRegimen(null, rule, ACTIVE, null, "Ajout")
        // A take at now, so the next take is possible in 240 minutes.
        p.record(r, EntryMode.ONE_TAP)
        fun intakes() = p.store.events().filterIsInstance<IntakeRecorded>()
        fun remind(): Notification {
            // Each call moves the app clock 241 minutes past the current app time, just beyond the
            // gap, then fires the single alarm.
            p.setClock(p.now().plus(Duration.ofMinutes(241)))
            alarms.fireAlarm(alarms.scheduledAlarms.single())
            // Waits for the reminder that carries actions, and checks its wording.
            return waitFor("le rappel") { shown.singleOrNull()?.takeIf { it.actions != null } }.also {
                assertEquals("Doliprane 1 g" to "Une nouvelle prise est possible si besoin, selon votre prescription.", it.texts())
            }
        }
        fun text() = shown.singleOrNull()?.texts()?.second

        // Prise faite dans l'app, rappel encore affiché : son action demande d'ouvrir l'app.
        val stale = remind()
        // A take recorded in the app after the reminder was shown makes that reminder's action
        // stale.
        p.record(r, EntryMode.ONE_TAP)
        stale.actions.single { it.title == "J'ai pris" }.actionIntent.send()
        waitFor("la confirmation") { text()?.takeIf { it == "Ouvrez l'application pour confirmer cette prise." } }
        // The stale action asks the user to open the app and records nothing, so there are still 2
        // takes.
        assertEquals(2, intakes().size)

        // On a fresh reminder, the action records a third take with entry mode FROM_NOTIFICATION.
        remind().actions.single { it.title == "J'ai pris" }.actionIntent.send()
        val taken = waitFor("la prise") { intakes().takeIf { it.size == 3 }?.last() }
        assertEquals(EntryMode.FROM_NOTIFICATION, taken.entryMode)
        // The notification is then replaced by a confirmation giving the take's time.
        waitFor("l'avis") { text()?.takeIf { it == "Prise enregistrée à " + Describe.time(Instant.ofEpochMilli(taken.takenAt), p.zone) } }
    }

    @Test
    fun appUpdateRearmsRemindersAndSyncWorkerSucceeds() {
        val p = patient()
        p.start("Marie")
        val wm = WorkManager.getInstance(app)
        // Periodic sync is cancelled first, so only the broadcast can enqueue it again;
        // result.get() waits for the cancellation.
        wm.cancelUniqueWork("sync-periodic").result.get()
        // Traitement arrivé sans replanification (comme par la synchro) : pas encore d'alarme.
        val now = p.now()
        // Written straight into the store, with the dose two hours from now and no rescheduling,
        // so no alarm is armed yet.
        p.store.addLocalRegimen(RegimenDto("levo", 1, ACTIVE,
            scheduled("Lévothyrox", "75 µg", Describe.time(now.plus(Duration.ofHours(2)), p.zone)),
            null, now.toEpochMilli(), "Marie", "Ajout", "patient"))
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // The package-replaced broadcast must re-arm alarms and enqueue sync-periodic.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        waitFor("la synchro") { wm.getWorkInfosForUniqueWork("sync-periodic").get().firstOrNull { !it.state.isFinished } }
        // The armed alarm must match the stored next_alarm.
        assertEquals(p.store.meta("next_alarm"), alarms.scheduledAlarms.single().triggerAtMs.toString())

        // Sans compte : succès.
        assertEquals(ListenableWorker.Result.success(), runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() })
    }
}
