/*
 * Checks the engine's states for scheduled, interval and PRN rules, the blocks that limit PRN
 * intakes, the greedy matching of intakes to slots and the plan of alerts. Every case is built
 * from fixed instants written as day and time, evaluated from the same since instant; state wraps
 * evaluate so that each assertion reads as a rule, a current time and the times already taken. A
 * slot's window runs from 30 minutes before to 120 minutes after its time.
 */
package fr.elvodex.core

import org.junit.Assert.assertEquals
import org.junit.Test

class EngineTest {
    private val since = at("12T00:00")

    private fun state(rule: Rule, now: String, vararg taken: String, skips: List<Skip> = emptyList()) =
        Engine.evaluate(rule, intakes(*taken), skips, at(now), Z, since)

    @Test fun scheduledStatesThroughTheDay() {
        // Window of each slot: 30 min before, 120 min after.
        val rule = scheduled("08:00", "20:00")
        fun due(now: String, vararg taken: String) = state(rule, now, *taken).let { it.state to it.nextDueAt }
        // 06:00 is before the 08:00 window opens at 07:30, so the slot is upcoming.
        assertEquals(State.UPCOMING to at("12T08:00"), due("12T06:00"))
        // 07:45 falls inside the 30 minutes before 08:00, so the slot is due.
        assertEquals("2025-03-12T08:00", state(rule, "12T07:45").also { assertEquals(State.DUE, it.state) }.current!!.key)
        assertEquals(State.OVERDUE to 45L, state(rule, "12T08:45").let { it.state to it.lateMinutes })
        // At 10:30 the 08:00 window closed at 10:00 with no intake, so the slot is reported as
        // missed.
        assertEquals(State.MISSED to listOf("2025-03-12T08:00"), state(rule, "12T10:30").let { it.state to it.missed.map { o -> o.key } })
        // A skipped or taken slot is settled; the 20:00 one is still to come.
        assertEquals(State.UPCOMING, state(rule, "12T10:30", skips = listOf(Skip("2025-03-12T08:00"))).state)
        assertEquals(State.UPCOMING to at("12T20:00"), due("12T10:30", "12T08:10"))
        // With both slots taken the day is done, and the next due time is 08:00 the following day.
        assertEquals(State.DONE to at("13T08:00"), due("12T23:00", "12T08:10", "12T20:05"))
        // The 20:00 miss (window closed at 22:00) is reported for 18 h only.
        assertEquals(State.MISSED, state(rule, "13T06:00", "12T08:10").state)
        assertEquals(State.UPCOMING, state(rule, "13T16:30", "12T08:10", "13T08:00").state)
    }

    @Test fun intervalStates() {
        val rule = Rule(medication = "X", dose = DOSE, mode = Mode.INTERVAL, interval = IntervalSpec(240),
            constraints = Constraints(allowedWindow = TimeWindow("08:00", "22:00")))
        fun due(now: String, vararg taken: String) = state(rule, now, *taken).let { it.state to it.nextDueAt }
        assertEquals(State.AVAILABLE to null, due("12T09:00"))
        // 08:00 plus the 240-minute interval makes the next dose due at 12:00.
        assertEquals(State.UPCOMING to at("12T12:00"), due("12T10:00", "12T08:00"))
        assertEquals(State.DUE, state(rule, "12T11:45", "12T08:00").state)
        assertEquals(30L, state(rule, "12T12:30", "12T08:00").lateMinutes)
        // Due at 00:00 but the window is closed: the target becomes the reopening.
        assertEquals(State.OUTSIDE_WINDOW to at("13T08:00"), due("12T23:30", "12T20:00"))
    }

    @Test fun prnStateFollowsTheStrongestBlock() {
        val rule = prn(Constraints(240, listOf(MaxCount(2, MaxKind.CALENDAR_DAY)), TimeWindow("08:00", "22:00")))
        assertEquals(State.AVAILABLE, state(rule, "12T09:00").state)
        state(rule, "12T10:00", "12T09:00").let {
            assertEquals(State.TOO_SOON, it.state)
            // 09:00 plus 240 minutes makes the next allowed time 13:00.
            assertEquals(at("12T13:00"), it.nextAllowedAt)
        }
        // Two intakes on the same day reach the daily maximum of 2.
        assertEquals(State.LIMIT_REACHED, state(rule, "12T15:00", "12T09:00", "12T14:00").state)
        assertEquals(State.OUTSIDE_WINDOW, state(rule, "12T23:00").state)
    }

    @Test fun blocks() {
        // Rolling: 2 in 24 h, 3 in the last 24 h: free again once the last-but-one leaves the count.
        val rolling = prn(Constraints(maxCounts = listOf(MaxCount(2, MaxKind.ROLLING, 1440))))
        val taken = intakes("11T07:00", "11T20:00", "12T08:00", "12T09:00")
        // At 10:00 the last 24 h hold 20:00, 08:00 and 09:00; the count drops below 2 only when
        // 08:00 leaves the window at 08:00 the next day.
        assertEquals(listOf(at("13T08:00")), Engine.blocksAt(rolling, taken, at("12T10:00"), Z).map { it.until })
        // Per day: resets at local midnight, whatever the hour of the intakes.
        val perDay = prn(Constraints(maxCounts = listOf(MaxCount(1, MaxKind.CALENDAR_DAY))))
        // The 00:30 intake fills the daily count of 1 until the next local midnight, even at
        // 23:00.
        assertEquals(listOf(at("13T00:00")),
            Engine.blocksAt(perDay, intakes("12T00:30"), at("12T23:00"), Z).map { it.until })
        // Window across midnight: closed at midday until 22:00, open at 23:00, closed at 06:00.
        val night = prn(Constraints(allowedWindow = TimeWindow("22:00", "06:00")))
        assertEquals(listOf(at("12T22:00")), Engine.blocksAt(night, emptyList(), at("12T12:00"), Z).map { it.until })
        assertEquals(emptyList<Block>(), Engine.blocksAt(night, emptyList(), at("12T23:00"), Z))
        // The window end at 06:00 is exclusive, so 06:00 itself is blocked.
        assertEquals(1, Engine.blocksAt(night, emptyList(), at("13T06:00"), Z).size)
        // Min interval ending at 09:00, then the window: the next allowed time chains both.
        val both = prn(Constraints(minIntervalMinutes = 240, allowedWindow = TimeWindow("22:00", "06:00")))
        // 05:00 plus 240 minutes is 09:00, inside the closed part of the window, so the next
        // allowed time is the reopening at 22:00.
        assertEquals(at("13T22:00"), Engine.nextAllowedAt(both, intakes("13T05:00"), at("13T05:30"), Z))
    }

    @Test fun greedyMatchingGivesEachIntakeOneSlot() {
        // Overlapping windows: 08:00 covers 07:30-10:00, 09:00 covers 08:30-11:00.
        val rule = scheduled("08:00", "09:00")
        val day = at("12T00:00").atZone(Z).toLocalDate()
        fun statuses(vararg taken: String) =
            Engine.occurrences(rule, intakes(*taken), emptyList(), day, day, at("12T09:30"), Z).map { it.status to it.intakeId }
        // 08:50 lies in both windows; greedy matching gives it to the 08:00 slot, so 09:10 takes
        // the 09:00 slot, with ids i0 and i1 following the order given.
        assertEquals(listOf(OccStatus.TAKEN to "i0", OccStatus.TAKEN to "i1"), statuses("12T08:50", "12T09:10"))
        // With only 08:50 taken, the 09:00 slot is left open and overdue at 09:30.
        assertEquals(listOf(OccStatus.TAKEN to "i0", OccStatus.OVERDUE to null), statuses("12T08:50"))
    }

    @Test fun planLeavesOutSettledSlotsAndStaysInTheHorizon() {
        val rule = scheduled("08:00")
        val all = Engine.plan(rule, emptyList(), emptyList(), at("12T07:00"), Z, since = since)
        assertEquals(listOf(AlertKind.BEFORE_DUE, AlertKind.AT_DUE, AlertKind.LATE, AlertKind.LATE), all.take(4).map { it.kind })
        // One alert 10 minutes before, one at the time, then two late alerts 30 and 90 minutes
        // after.
        assertEquals(listOf("07:50", "08:00", "08:30", "09:30"), all.take(4).map { Describe.time(it.at, Z) })
        // A horizon of 36 h from 07:00 ends at 19:00 the next day, taking in two 08:00 slots with
        // four alerts each.
        assertEquals(8, all.size) // 36 h: up to 2025-03-13 19:00
        // A slot taken (from 07:30, its window start) gets no more alerts.
        assertEquals(setOf("2025-03-13T08:00"),
            Engine.plan(rule, intakes("12T07:30"), emptyList(), at("12T07:40"), Z, since = since).map { it.key }.toSet())
        // PRN: one alert when an intake becomes possible again.
        val prn = prn(Constraints(240)).copy(notifications = Notifications(whenAvailable = true))
        // The 06:00 intake plus 240 minutes makes an intake possible again at 10:00, and the alert
        // key is prn@ followed by that instant in epoch seconds.
        val alerts = Engine.plan(prn, intakes("12T06:00"), emptyList(), at("12T07:00"), Z)
        assertEquals(listOf(PlannedAlert(at("12T10:00"), AlertKind.AVAILABLE_AGAIN, "prn@${at("12T10:00").epochSecond}")), alerts)
    }
}
