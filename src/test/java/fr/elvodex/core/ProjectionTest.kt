/*
 * Checks how Projection folds regimen versions and events for regimen r1, how Recorder judges a
 * new or backdated intake against those already recorded, and how Timeline turns them into one
 * day's rows. Each test builds a Projection from fixture lists, fixes the current instant, and
 * compares exact states, ids and French texts.
 */
package fr.elvodex.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Projection, Recorder and Timeline over a log of events. */
class ProjectionTest {

    /**
     * The id is derived from the target intake, so cancelling two intakes gives two distinct
     * events.
     */
    private fun cancel(intakeId: String) =
        IntakeCancelled("c-$intakeId", "r1", 0, null, "patient", "Alice", intakeId, "Erreur")

    @Test fun recorderMarksAnIntakeOutOfRuleWithItsReason() {
        // The reason text below shows the first Constraints value is a minimum gap in minutes: 240
        // min is 4 h, and 08:00 + 4 h = 12:00, so recording at 10:00 breaks it.
        val reg = regimen(prn(Constraints(240)))
        val p = Projection(listOf(reg), listOf(take("a", "12T08:00")))
        val t = at("12T10:00")
        fun record(mode: EntryMode) = Recorder.intake(p, reg, t, t, Z, mode, "patient", "Alice", null)
        record(EntryMode.ONE_TAP).let {
            // A one-tap entry that breaks the rule is switched to CONFIRMED_OUT_OF_RULE.
            assertEquals(EntryMode.CONFIRMED_OUT_OF_RULE, it.entryMode)
            assertTrue(it.outOfRule)
            assertEquals("Minimum 4 h entre les prises : prochaine prise possible à 12:00", it.outOfRuleReason)
        }
        // Other modes keep their value; a confirmed missed dose carries no reason.
        assertEquals(EntryMode.FROM_NOTIFICATION, record(EntryMode.FROM_NOTIFICATION).entryMode)
        record(EntryMode.MISSED_CONFIRMED).let {
            assertFalse(it.outOfRule)
            assertNull(it.outOfRuleReason)
        }
    }

    @Test fun recorderChecksABackdatedIntakeAgainstTheNextOne() {
        val reg = regimen(prn(Constraints(240)))
        val p = Projection(listOf(reg), listOf(take("a", "12T08:00")))
        val now = at("12T10:00")
        // The evaluation is made at the backdated 05:00, before any intake, so it is AVAILABLE;
        // the reason comes from the later intake: 05:00 + 4 h = 09:00, which is after 08:00.
        val (evaluation, reason) = Recorder.check(p, reg, at("12T05:00"), now, Z)
        assertEquals(State.AVAILABLE, evaluation.state)
        assertEquals("Prise trop rapprochée de celle de 08:00 : minimum 4 h entre les prises", reason)
        // 04:00 + 4 h lands exactly on 08:00 and gives no reason, so a gap equal to the minimum is
        // accepted.
        assertNull(Recorder.check(p, reg, at("12T04:00"), now, Z).second)
    }

    @Test fun projectionVersionsEventsAndInactiveStatus() {
        val v1 = regimen(scheduled("08:00"))
        val v2 = regimen(scheduled("20:00"), from = "12T12:00", version = 2)
        val a = take("a", "12T08:10")
        // Versions are given newest first and intake a twice, so ordering and duplicates are
        // handled by Projection, not by the caller.
        val p = Projection(listOf(v2, v1), listOf(a, a, take("b", "12T09:00"), cancel("b")))
        // A time before the first version's start still resolves to that first version.
        assertEquals(listOf(v1, v1, v2), listOf("11T10:00", "12T11:59", "12T12:00").map { p.versionAt("r1", at(it)) })
        // Duplicated events count once; a cancelled intake no longer counts.
        assertEquals(listOf("a"), p.events("r1").engineIntakes().map { it.id })
        val now = at("12T20:10")
        // At 20:10 the new version's 20:00 slot has no intake after it, so the state is OVERDUE.
        assertEquals(State.OVERDUE, p.evaluate(v2, now, Z).state)
        // Pausing empties everything that looks ahead but keeps the last intake, which still comes
        // from the event log.
        p.evaluate(v2.copy(version = 3, status = RegimenStatus.PAUSED), now, Z).let {
            assertEquals(State.INACTIVE, it.state)
            assertEquals(listOf(null, null), listOf(it.current, it.nextDueAt))
            assertTrue(it.occurrencesToday.isEmpty())
            assertEquals("a", it.lastIntake!!.id)
        }
    }

    @Test fun timelineListsIntakesAndUnsettledSlotsInOrder() {
        val reg = regimen(scheduled("08:00", "20:00"))
        val a = take("a", "12T08:05")
        val b = take("b", "12T13:00", outOfRule = true)
        val skip = OccurrenceSkipped("s", "r1", 0, null, "patient", "Alice", "2025-03-13T08:00", "Oubli")
        // Events are given out of order; the rows are still expected sorted by time.
        val p = Projection(listOf(reg), listOf(take("c", "12T20:10"), b, a, cancel("c"), skip))
        // The current instant is 10:30 on the next day, so the first day's 20:00 slot is past and
        // the next day's 20:00 is still ahead.
        val now = at("13T10:30")
        fun rows(day: String) = Timeline.forDay(p, java.time.LocalDate.parse("2025-03-$day"), now, Z)
            .map { Triple(Describe.time(it.date, Z), it.slot.kind, it.slot.label) to it.recorded?.id }
        // The 08:05 intake settles the 08:00 slot, so no separate slot row appears; the 13:00 and
        // cancelled 20:10 intakes do not settle 20:00, which shows as MISSED, and the cancelled
        // row keeps no recorded id.
        assertEquals(
            listOf(
                Triple("08:05", EntryKind.TAKEN, "Doliprane 1 g · prise") to "a",
                Triple("13:00", EntryKind.TAKEN_OUT_OF_RULE, "Doliprane 1 g · prise hors règle") to "b",
                Triple("20:00", EntryKind.MISSED, "Doliprane 1 g · manquée 20:00") to null,
                Triple("20:10", EntryKind.CANCELLED, "Doliprane 1 g · prise de 20:10 annulée") to null,
            ),
            rows("12"),
        )
        // The skip event names its slot by the local "date T time" key, which puts its SKIPPED row
        // on the next day.
        assertEquals(
            listOf(
                Triple("08:00", EntryKind.SKIPPED, "Doliprane 1 g · sautée 08:00") to null,
                Triple("20:00", EntryKind.PLANNED, "Doliprane 1 g · prévue 20:00") to null,
            ),
            rows("13"),
        )
        // Before the treatment started there is nothing to show.
        assertEquals(emptyList<Any>(), rows("11"))
    }
}
