/*
 * Robolectric UI tests for three areas. The day-by-day history and correcting an intake. Settings:
 * text size, hiding names on the lock screen, and wiping all data. The Today banners shown when
 * notifications are off and when the treatment zone differs from the device's. Each test writes
 * its data through patient() before launchApp, so the first screen already reflects it.
 */
package fr.elvodex.app

import android.app.NotificationManager
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.height
import androidx.lifecycle.Lifecycle
import fr.elvodex.core.Describe
import fr.elvodex.core.EntryMode
import fr.elvodex.core.IntakeCancelled
import fr.elvodex.core.RegimenStatus
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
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

/** L'historique corrigeable, les réglages, les bandeaux de l'accueil. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // même bac à sable que StartTest : un seul runtime natif par JVM
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HistorySettingsTest {
    @get:JRule val compose = createEmptyComposeRule()

    @Test
    fun historyGoesDayByDayAndACancelledIntakeNoLongerCounts() {
        val p = patient()
        p.start("Marie")
        // A PRN regimen with 240 minutes between takes.
        val r = p.saveRegimen(null, prn("Doliprane", "1 g", 240), RegimenStatus.ACTIVE, null, "Ajout")
        // Noon of the previous local day in the patient's zone, so this take appears on the "Hier"
        // page.
        val noonYesterday = p.now().atZone(p.zone).toLocalDate().minusDays(1).atTime(12, 0).atZone(p.zone).toInstant()
        p.record(r, EntryMode.ONE_TAP, takenAt = noonYesterday)
        // A take at now starts the 240-minute gap, hence the "Prise trop rapprochée" state checked
        // at launch.
        val today = p.record(r, EntryMode.ONE_TAP)
        // Uses the same Describe.time formatting as the app, so the label matches in any zone.
        val todayRow = "Doliprane 1 g · prise · " + Describe.time(Instant.ofEpochMilli(today.takenAt), p.zone)
        launchApp().use {
            compose.onNodeWithText("Prise trop rapprochée").assertExists()
            compose.tap("Historique")
            compose.onNodeWithText("Aujourd'hui").assertExists()
            // The next-day arrow is disabled while today is shown.
            compose.onNodeWithText("›").assertIsNotEnabled()

            compose.tap("‹")
            compose.onNodeWithText("Hier").assertExists()
            compose.onNodeWithText("Doliprane 1 g · prise · 12:00").assertExists()
            // Only yesterday's take is listed on that page.
            compose.onAllNodesWithText("Doliprane 1 g · prise", substring = true).assertCountEquals(1)
            compose.onNodeWithText("›").assertIsEnabled().performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Aujourd'hui").assertExists()
            compose.onNodeWithText("›").assertIsNotEnabled()

            // Tapping today's row opens its correction dialog.
            compose.tap(todayRow)
            compose.onNodeWithText("Corriger une prise").assertExists()
            // Clicked without performScrollTo, since the dialog fits on screen.
            compose.onNodeWithText("Enregistrée par erreur").performClick() // dans le dialogue, sans défilement
            compose.waitForIdle()

            // Exactly one cancellation was stored, and it points at today's take.
            val cancel = p.store.events().filterIsInstance<IntakeCancelled>().single()
            assertEquals(today.id, cancel.intakeId)
            // The row is replaced by the cancelled label, which can no longer be tapped to
            // correct.
            compose.onNodeWithText(todayRow).assertDoesNotExist()
            compose.onNodeWithText("annulée", substring = true).assertExists()
            compose.tap("‹ Retour")
            // With the take cancelled, the 240-minute gap is gone and Today shows a take as
            // possible again.
            compose.onNodeWithText("Possible si besoin").assertExists()
        }
    }

    @Test
    fun settingsScaleTextHideNamesShowDiagnosticsAndWipe() {
        val p = patient()
        p.start("Marie")
        p.saveRegimen(null, prn("Doliprane", "1 g", 240), RegimenStatus.ACTIVE, null, "Ajout")
        launchApp().use {
            compose.tap("Réglages")
            val title = compose.onNodeWithText("Taille du texte")
            // Height of the title before the scale change, to compare with after.
            val before = title.getUnclippedBoundsInRoot().height
            compose.tap("Grande")
            // "Grande" sets a text scale of 1.2.
            assertEquals(1.2f, p.textScale, 0.001f)
            assertTrue(title.getUnclippedBoundsInRoot().height > before)

            // The only toggleable node is the lock-screen names switch; turning it on must set
            // hideNamesOnLockScreen.
            compose.onNode(isToggleable()).performScrollTo().performClick().assertIsOn()
            assertTrue(p.hideNamesOnLockScreen)

            compose.onNodeWithText("Rappels").performScrollTo().assertExists()
            compose.onNodeWithText("Notifications").performScrollTo().assertExists()
            compose.onNodeWithText("Rappels à l'heure exacte").performScrollTo().assertExists()

            compose.tap("Effacer…")
            compose.tap("Oui, tout effacer")
            // The wipe empties both events and regimens and sends the user back to the welcome
            // screen.
            assertTrue(p.store.events().isEmpty() && p.store.regimens().isEmpty())
            compose.onNodeWithText("Bienvenue").assertExists()
        }
    }

    @Test
    fun todayWarnsWhenRemindersAreOffAndTheZoneDiffers() {
        val app = RuntimeEnvironment.getApplication()
        // Notifications are turned off before launch, so the banner shows at once.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val p = patient()
        p.start("Marie")
        val kiritimati = ZoneId.of("Pacific/Kiritimati") // UTC+14, toute l'année
        // If the device is itself at UTC+14, UTC is used instead, so the stored zone always
        // differs from the device's.
        val other = if (ZoneId.systemDefault().rules.getOffset(Instant.now()) == ZoneOffset.ofHours(14)) "UTC" else kiritimati.id
        // The treatment's zone is read from the "timezone" meta entry.
        p.store.setMeta("timezone", other)
        launchApp().use {
            compose.onNodeWithText("Rappels désactivés").assertExists()
            compose.onNodeWithText("Les heures affichées sont celles de $other, le fuseau de votre traitement.").assertExists()
            compose.tap("Activer les rappels")
            // The button must open this package's notification settings.
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
            assertEquals(app.packageName, opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))
            shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
            // Going to CREATED and back to RESUMED lets the screen check notifications again, and
            // the banner goes away.
            it.moveToState(Lifecycle.State.CREATED)
            it.moveToState(Lifecycle.State.RESUMED)
            compose.waitForIdle()
            compose.onNodeWithText("Rappels désactivés").assertDoesNotExist()
        }
    }
}
