/*
 * Tests the home screen's medication cards against a patient store that is seeded before
 * launchApp, so the first composition already shows the seeded regimens and intakes. Each tap is
 * then checked twice: on screen, and in the store's event list, which intakes() reads again on
 * every call. The three cases are a one-tap intake on an available PRN card, an intake blocked by
 * the minimum interval and stored only after confirmation, and two missed scheduled doses that are
 * offered one after the other.
 */
package fr.elvodex.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import fr.elvodex.core.Describe
import fr.elvodex.core.Dose
import fr.elvodex.core.EntryMode
import fr.elvodex.core.IntakeRecorded
import fr.elvodex.core.Mode
import fr.elvodex.core.OccurrenceSkipped
import fr.elvodex.core.RegimenDto
import fr.elvodex.core.RegimenStatus
import fr.elvodex.core.Rule
import fr.elvodex.core.Schedule
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule as JRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

/** Les cartes de l'accueil, la prise hors règle confirmée, la prise oubliée. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // même bac à sable que StartTest : un seul runtime natif par JVM
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TodayTest {
    @get:JRule val compose = createEmptyComposeRule()

    /**
     * Filtering on IntakeRecorded keeps skips and any other event type out of the counts.
     */
    private fun intakes() = patient().store.events().filterIsInstance<IntakeRecorded>()

    @Test
    fun oneTapRecordsAndTheCardChangesAtOnce() {
        val p = patient()
        p.start("Marie")
        val doliprane = p.saveRegimen(null, prn("Doliprane", "1 g", 240), RegimenStatus.ACTIVE, null, "Ajout")
        // With a 240-minute minimum, an intake one hour ago blocks Doliprane for three more hours,
        // which places its card in the too-soon rank.
        p.record(doliprane, EntryMode.ONE_TAP, takenAt = p.now().minus(Duration.ofHours(1)))
        val spasfon = p.saveRegimen(null, prn("Spasfon", "80 mg", 120), RegimenStatus.ACTIVE, null, "Ajout")
        launchApp().use {
            // Possible (rang 3) avant trop rapprochée (rang 4).
            val texts = compose.screenTexts()
            // indexOf returns -1 for a missing text, so the range 0 until Doliprane's index fails
            // both when Spasfon is absent and when it is listed after Doliprane.
            assertTrue(texts.indexOf("Spasfon 80 mg") in 0 until texts.indexOf("Doliprane 1 g"))
            compose.onNodeWithText("Possible si besoin").assertExists()
            compose.onNodeWithText("Dernière prise : —").assertExists()
            compose.onNodeWithText("J'ai pris 1 g").assertDoesNotExist()

            compose.tap("J'ai pris 80 mg")

            val taken = intakes().last()
            assertEquals(spasfon.id, taken.regimenId)
            assertEquals(EntryMode.ONE_TAP, taken.entryMode)
            compose.onNodeWithText("Possible si besoin").assertDoesNotExist()
            // Once Spasfon is taken, both cards are too soon, so the label must appear exactly
            // twice.
            compose.onAllNodesWithText("Prise trop rapprochée").assertCountEquals(2)
            // The expected text is built from the stored takenAt in the patient's zone, so it
            // matches whatever minute the tap was recorded in.
            compose.onNodeWithText("Dernière prise : " + Describe.time(Instant.ofEpochMilli(taken.takenAt), p.zone)).assertExists()
            compose.onNodeWithText("J'ai pris 80 mg").assertDoesNotExist()
        }
    }

    @Test
    fun outOfRuleIntakeShowsTheReasonAndIsStoredOnceConfirmed() {
        val p = patient()
        p.start("Marie")
        val r = p.saveRegimen(null, prn("Doliprane", "1 g", 240), RegimenStatus.ACTIVE, null, "Ajout")
        // An intake one hour ago against a 240-minute minimum keeps Doliprane blocked when the
        // screen opens.
        p.record(r, EntryMode.ONE_TAP, takenAt = p.now().minus(Duration.ofHours(1)))
        launchApp().use {
            compose.onNodeWithText("Prise trop rapprochée").assertExists()
            compose.tap("Prendre quand même…")
            compose.onNodeWithText("Minimum 4 h entre les prises : prochaine prise possible à", substring = true).assertExists()
            compose.tap("Non, attendre")
            compose.onNodeWithText("Enregistrer quand même cette prise ?").assertDoesNotExist()
            // Answering no must close the dialog and leave the store with only the seeded intake.
            assertEquals(1, intakes().size)

            compose.tap("Prendre quand même…")
            compose.tap("Oui, je l'ai prise")

            val taken = intakes()
            assertEquals(2, taken.size)
            assertEquals(EntryMode.CONFIRMED_OUT_OF_RULE, taken.last().entryMode)
            assertTrue(taken.last().outOfRule)
            // The stored reason begins with the same sentence the dialog displayed before
            // confirmation.
            assertTrue(taken.last().outOfRuleReason!!.startsWith("Minimum 4 h entre les prises"))
            compose.onNodeWithText("Enregistrer quand même cette prise ?").assertDoesNotExist()
        }
    }

    @Test
    fun missedDoseIsConfirmedAtItsTimeOrSkipped() {
        val p = patient()
        p.start("Marie")
        val now = p.now()
        // Both slots lie within the last six hours, so they fall after the regimen's creation time
        // set below.
        val first = now.minus(Duration.ofHours(5))
        val second = now.minus(Duration.ofHours(3))
        fun hhmm(t: Instant) = Describe.time(t, p.zone)
        // Builds the occurrence key as local date, then T, then HH:mm, the same form as
        // 2025-03-12T08:00 in the core tests.
        fun key(t: Instant) = "${t.atZone(p.zone).toLocalDate()}T${hhmm(t)}"
        // Un traitement ajouté il y a 6 h, dont les deux prises de la journée sont passées.
        val rule = Rule(medication = "Lévothyrox", dose = Dose(75.0, "µg", "75 µg"), mode = Mode.SCHEDULED,
            schedule = Schedule(listOf(hhmm(first), hhmm(second))))
        // Written straight into the store as version 1 created six hours ago, so both of today's
        // slots count as missed.
        p.store.addLocalRegimen(RegimenDto("levo", 1, RegimenStatus.ACTIVE, rule, null,
            now.minus(Duration.ofHours(6)).toEpochMilli(), "Marie", "Ajout", "patient"))
        launchApp().use {
            compose.onNodeWithText("non enregistrée", substring = true).assertExists()
            compose.tap("Je l'ai prise à ${hhmm(first)}")

            val taken = intakes().single()
            assertEquals(EntryMode.MISSED_CONFIRMED, taken.entryMode)
            assertEquals(key(first), taken.occurrenceKey)
            // A confirmed missed dose is stored at its slot time truncated to the minute, not at
            // the moment of the tap.
            assertEquals(first.truncatedTo(ChronoUnit.MINUTES).toEpochMilli(), taken.takenAt)

            // La seconde prise oubliée est proposée à son tour ; on la saute.
            compose.onNodeWithText("Je l'ai prise à ${hhmm(second)}").assertExists()
            compose.tap("Je ne l'ai pas prise")

            // Skipping writes exactly one OccurrenceSkipped event, keyed to the second slot.
            val skip = p.store.events().filterIsInstance<OccurrenceSkipped>().single()
            assertEquals(key(second), skip.occurrenceKey)
            compose.onNodeWithText("Je l'ai prise à", substring = true).assertDoesNotExist()
            compose.onNodeWithText("Je ne l'ai pas prise").assertDoesNotExist()
            // The skip adds no intake; the count stays at the single confirmed one.
            assertEquals(1, intakes().size)
        }
    }
}
