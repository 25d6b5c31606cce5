/*
 * Calls each core entry point once with small hand-built inputs and checks the exact result:
 * parsing typed durations and times, French descriptions, rule validation, rule dates, the
 * projection of regimen versions, intake records, alert labels and rule JSON. These are the
 * strings and values that screens display and events store, so the checks fix their wording and
 * format.
 */
package fr.elvodex.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

/** One call of each core entry point, as the editor, screens and server use them. */
class CoreCallsTest {

    @Test fun input() {
        // "4h30" gives 270, "90 min" gives 90, "4,5h" reads the comma as a decimal point for 4.5 ×
        // 60 = 270, and a bare "4" counts as hours for 240.
        assertEquals(listOf(270, 90, 270, 240), listOf("4h30", "90 min", "4,5h", "4").map { Input.duration(it) })
        assertNull(Input.duration(" "))
        assertEquals("09:00", Input.time("9h"))
        assertEquals("09:05", Input.time("9h05"))
        assertEquals("1h30", Input.hours(90))
    }

    @Test fun describe() {
        // The times are given as 20:00 then 08:00, yet the summary lists them in order, 08:00 et
        // 20:00.
        val rule = scheduled("20:00", "08:00", constraints = Constraints(240, listOf(MaxCount(3, MaxKind.CALENDAR_DAY))))
        assertEquals(
            "Programmée à 08:00 et 20:00. Minimum 4 h entre les prises. Maximum 3 prises par jour.",
            Describe.ruleSummary(rule),
        )
        val diff = Describe.diff(rule, rule.copy(schedule = Schedule(listOf("08:00"))))
        // Each pair names a changed field; dropping 20:00 changes both the summary and the times.
        assertEquals(listOf("Résumé affiché", "Horaires"), diff.map { it.first })
        val now = at("12T10:00")
        assertEquals(
            listOf("08:00", "demain 00:10", "hier 23:00", "ven. 14 08:00"),
            listOf("12T08:00", "13T00:10", "11T23:00", "14T08:00")
                .map { Describe.timeRelative(at(it), now, Z) },
        )
    }

    @Test fun ruleValidationAcceptsAWellFormedRule() {
        assertTrue(RuleValidation.validate(scheduled("08:00", "20:00")).isEmpty())
    }

    @Test fun engineIsInactiveOutsideTheRuleDates() {
        val rule = scheduled("08:00").copy(startDate = "2025-03-13", endDate = "2025-03-20")
        assertEquals(State.INACTIVE, Engine.evaluate(rule, emptyList(), emptyList(), at("12T08:00"), Z).state)
        // Start and end dates are both inclusive: the 13th and the 20th are active, the 12th and
        // the 21st are not.
        assertEquals(
            listOf(false, true, true, false),
            listOf(12, 13, 20, 21).map { Engine.isActiveOn(rule, LocalDate.of(2025, 3, it)) },
        )
    }

    @Test fun projectionKeepsTheLatestVersionOfActiveRegimens() {
        val v1 = regimen(scheduled("08:00"))
        val v2 = regimen(scheduled("09:00"), from = "12T12:00", version = 2)
        val paused = regimen(scheduled("08:00"), status = RegimenStatus.PAUSED).copy(id = "r2")
        // Versions are passed out of order; currentOf still returns version 2, and since gives the
        // time of version 1, not v2's 12:00.
        val p = Projection(listOf(v2, paused, v1), emptyList())
        assertEquals(2, p.currentOf("r1")!!.version)
        assertEquals(at("12T00:00"), p.since("r1"))
        // The paused regimen r2 is left out, and r1 appears only as its latest version.
        assertEquals(listOf(v2), p.activeRegimens(at("12T13:00"), Z))
    }

    @Test fun recorderBuildsIntakeCancelAndSkip() {
        val reg = regimen(scheduled("08:00"))
        val p = Projection(listOf(reg), emptyList())
        val t = at("12T08:10")
        val intake = Recorder.intake(p, reg, t, t, Z, EntryMode.ONE_TAP, "patient", "Alice", "d1")
        assertEquals(EntryMode.ONE_TAP, intake.entryMode)
        assertFalse(intake.outOfRule)
        // An intake at 08:10 is matched to the 08:00 slot, and the stored rule state is the one at
        // that moment, 10 minutes late.
        assertEquals("2025-03-12T08:00", intake.occurrenceKey)
        assertEquals("OVERDUE", intake.ruleState)
        assertEquals(intake.id, Recorder.cancel(intake, "Erreur", t, "patient", "Alice", null).intakeId)
        assertEquals("k", Recorder.skip("r1", "k", "Oubli", t, "patient", "Alice", null).occurrenceKey)
    }

    @Test fun labelsForAlerts() {
        val rule = scheduled("08:00")
        assertEquals("Doliprane 1 g", Labels.alertTitle(rule, false))
        // Passing true swaps the medication name for a generic title.
        assertEquals("Rappel de traitement", Labels.alertTitle(rule, true))
        assertEquals("Prise prévue à 08:00.", Labels.alertText(AlertKind.BEFORE_DUE, at("12T08:00"), Z, false))
        assertEquals("C'est l'heure d'une prise prévue.", Labels.alertText(AlertKind.AT_DUE, at("12T08:00"), Z, true))
    }

    @Test fun ruleJsonRoundTripAndDefaults() {
        val rule = scheduled("08:00", constraints = Constraints(240, listOf(MaxCount(4, MaxKind.ROLLING, 1440)), TimeWindow("22:00", "06:00")))
            .copy(condition = "douleur", startDate = "2025-03-12")
        assertEquals(rule, ruleFromJson(rule.toJson()))
        // The unknown key extra is ignored, and missing constraints and condition fall back to
        // defaults.
        val minimal = ruleFromJson("""{"medication":"X","dose":{"value":1,"unit":"g","label":"1 g"},"mode":"PRN","extra":1}""")
        assertEquals(Constraints(), minimal.constraints)
        assertNull(minimal.condition)
        val json = minimal.toJson()
        assertTrue(json.contains("\"mode\":\"PRN\""))
        // A null condition is still written out as an explicit null.
        assertTrue(json.contains("\"condition\":null"))
    }
}
