/*
 * Checks the French texts built from an Evaluation by Labels and OutOfRule, the duration and time
 * parsing in Input, how RuleValidation splits errors from warnings, and the JSON round trip of
 * events and regimen versions through RuleJson. Most cases build the Evaluation by hand with eval,
 * so they pin the wording apart from the engine that normally produces it.
 */
package fr.elvodex.core

import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Labels, out-of-rule reasons, editor input and validation, stored JSON. */
class TextAndJsonTest {
    /**
     * One daily 08:00 slot, shared by the label and reason cases.
     */
    private val rule = scheduled("08:00")

    @Test fun labelsOfAndRank() {
        val now = at("12T08:45")
        // The headline uses lateMinutes (08:45 − 08:00 = 45) and nextText shows the due time, not
        // the current one.
        Labels.of(rule, eval(State.OVERDUE, nextDueAt = at("12T08:00"), lateMinutes = 45), now, Z).let {
            assertEquals(Tone.LATE, it.tone)
            assertEquals("En retard de 45 min", it.headline)
            assertTrue(it.canRecord)
            assertEquals("08:00", it.nextText)
        }
        // Any block turns canRecord off even while the state is OVERDUE.
        val blocked = eval(State.OVERDUE, listOf(Block.MinInterval(at("12T09:00"), 240)))
        assertFalse(Labels.of(rule, blocked, now, Z).canRecord)
        // The missed slot's 08:00 feeds both the headline and the button text.
        val slot = Occurrence("2025-03-12T08:00", at("12T08:00"), at("12T07:30"), at("12T10:00"), OccStatus.MISSED)
        Labels.of(rule, eval(State.MISSED, missed = listOf(slot)), at("12T10:30"), Z).let {
            assertEquals("Prise de 08:00 non enregistrée", it.headline)
            assertEquals("Je l'ai prise à 08:00", it.intakeAction)
            assertTrue(it.canRecord)
        }
        // rank orders every State from most to least urgent; since the full list is pinned, a new
        // State must be placed here too.
        assertEquals(
            listOf(State.OVERDUE, State.DUE, State.MISSED, State.AVAILABLE, State.TOO_SOON, State.LIMIT_REACHED,
                State.OUTSIDE_WINDOW, State.UPCOMING, State.DONE, State.INACTIVE),
            State.entries.sortedBy { Labels.rank(it) },
        )
    }

    @Test fun outOfRuleReasons() {
        val now = at("12T10:00")
        fun reason(e: Evaluation) = OutOfRule.reason(rule, e, now, Z)
        // Midnight is also passed as nextAllowedAt, and a time on the following day is written as
        // "demain 00:00".
        val midnight = at("13T00:00")
        assertEquals("Maximum de 3 prises par jour atteint : prochaine prise possible à demain 00:00",
            reason(eval(State.LIMIT_REACHED, listOf(Block.MaxReached(midnight, MaxCount(3, MaxKind.CALENDAR_DAY))), midnight)))
        // Without nextAllowedAt the block's end is used.
        assertEquals("Maximum de 1 prise sur 24 h atteint : prochaine prise possible à 20:00",
            reason(eval(State.LIMIT_REACHED, listOf(Block.MaxReached(at("12T20:00"), MaxCount(1, MaxKind.ROLLING, 1440))))))
        // The allowed window runs across midnight; the block's 22:00 end is the next allowed time.
        val window = Block.OutsideWindow(at("12T22:00"), TimeWindow("22:00", "06:00"))
        assertEquals("En dehors des heures autorisées (22:00–06:00) : prochaine prise possible à 22:00",
            reason(eval(State.OUTSIDE_WINDOW, listOf(window))))
        // Without blocks, the text uses nextDueAt and says "prévue" rather than "possible".
        assertEquals("Pas encore l'heure de la prise : prochaine prise prévue à 20:00",
            reason(eval(State.UPCOMING, nextDueAt = at("12T20:00"))))
        assertEquals("Les prises prévues aujourd'hui sont déjà faites : prochaine prise prévue à demain 08:00",
            reason(eval(State.DONE, nextDueAt = at("13T08:00"))))
        // INACTIVE gives its fixed text even when blocks are present.
        assertEquals("Traitement non en cours", reason(eval(State.INACTIVE, listOf(window))))
    }

    @Test fun inputRejectsUnreadableDurations() {
        // Letters, a trailing suffix and an over-large number all end in IllegalArgumentException;
        // only the first message is checked for quoting the input.
        val messages = listOf("abc", "4h30x", "99999999999min")
            .map { s -> assertThrows(IllegalArgumentException::class.java) { Input.duration(s) }.message }
        assertTrue(messages[0]!!.contains("« abc »"))
        // Input.time only trims: a word such as "midi" is returned as is, not rejected.
        assertEquals("midi", Input.time(" midi "))
    }

    @Test fun ruleValidationSeparatesErrorsFromWarnings() {
        // Findings are reduced to a set of field and severity pairs, so repeated findings of one
        // kind count once.
        fun issues(r: Rule) = RuleValidation.validate(r).map { it.field to it.severity }.toSet()
        // Three findings at once: a blank name and an end date before the start are errors, while
        // slots 30 min apart are only a warning.
        assertEquals(
            setOf("medication" to Severity.ERROR, "schedule" to Severity.WARNING, "dates" to Severity.ERROR),
            issues(scheduled("08:00", "08:30").copy(medication = " ", startDate = "2025-03-20", endDate = "2025-03-12")),
        )
        // A slot not written as HH:MM, such as "8h", is an error.
        assertEquals(setOf("schedule" to Severity.ERROR), issues(scheduled("08:00", "8h")))
        // An as-needed rule with no constraints gets a warning.
        assertEquals(setOf("constraints" to Severity.WARNING), issues(prn(Constraints())))
        // A 240 min gap combined with a cap of 4 per rolling 720 min is still accepted, with a
        // warning.
        assertEquals(setOf("constraints" to Severity.WARNING),
            issues(prn(Constraints(240, listOf(MaxCount(4, MaxKind.ROLLING, 720))))))
        // A ROLLING cap without its window length is an error; the other cases give 720 or 1440.
        assertEquals(setOf("constraints" to Severity.ERROR), issues(prn(Constraints(maxCounts = listOf(MaxCount(4, MaxKind.ROLLING))))))
    }

    @Test fun eventsAndRegimensRoundTripWithTheirTypeNames() {
        val events: List<Event> = listOf(
            take("a", "12T08:00"),
            IntakeCancelled("c", "r1", 1, null, "patient", "Alice", "a", "Erreur"),
            OccurrenceSkipped("s", "r1", 2, "d1", "patient", "Alice", "2025-03-12T20:00", "Oubli"),
        )
        // The list is encoded through the Event base serializer, so each element carries its type
        // name.
        val serializer = ListSerializer(Event.serializer())
        val json = RuleJson.encodeToString(serializer, events)
        // The stored type names are intake, cancel and skip; renaming one would make earlier
        // stored JSON unreadable.
        listOf("intake", "cancel", "skip").forEach { assertTrue(json.contains("\"type\":\"$it\"")) }
        assertEquals(events, RuleJson.decodeFromString(serializer, json))
        // A null notice delay must come back as null, not as a default, for the equality below to
        // hold.
        val reg = regimen(rule.copy(notifications = Notifications(beforeDueMinutes = null))) // null = aucun
        val stored = RuleJson.encodeToString(RegimenDto.serializer(), reg)
        // The origin field is written out in the stored text.
        assertTrue(stored.contains("\"origin\":\"patient\""))
        assertEquals(reg, RuleJson.decodeFromString(RegimenDto.serializer(), stored))
    }
}
