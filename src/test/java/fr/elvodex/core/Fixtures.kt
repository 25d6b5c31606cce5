/*
 * Builds the shared test data: instants from "DDTHH:MM" strings, a scheduled and an as-needed
 * rule, a regimen version, an intake event and a bare Evaluation. Every helper uses regimen id r1,
 * so tests can mix their results in one Projection.
 */
package fr.elvodex.core

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * The same zone parses every fixture time and is passed to the code under test, so expected texts
 * such as "12:00" are Paris local clock times.
 */
val Z: ZoneId = ZoneId.of("Europe/Paris")

/** "12T08:00": 12 March 2025 at 08:00 in Paris. */
fun at(local: String): Instant = LocalDateTime.parse("2025-03-$local").atZone(Z).toInstant()

val DOSE = Dose(1.0, "g", "1 g")

fun scheduled(vararg times: String, constraints: Constraints = Constraints()) =
    Rule(medication = "Doliprane", dose = DOSE, mode = Mode.SCHEDULED, schedule = Schedule(times.toList()), constraints = constraints)

fun prn(constraints: Constraints) =
    Rule(medication = "Ibuprofène", dose = Dose(400.0, "mg", "400 mg"), mode = Mode.PRN, constraints = constraints)

/**
 * from becomes the version's start instant; ProjectionTest shows a version with a later from
 * taking over at exactly that instant.
 */
fun regimen(rule: Rule, from: String = "12T00:00", version: Int = 1, status: RegimenStatus = RegimenStatus.ACTIVE) =
    RegimenDto("r1", version, status, rule, null, at(from).toEpochMilli(), "Alice", "création", "patient")

/**
 * Both timestamp fields get the same instant; outOfRule is what turns the intake's timeline row
 * into TAKEN_OUT_OF_RULE.
 */
fun take(id: String, local: String, outOfRule: Boolean = false) = IntakeRecorded(
    id, "r1", at(local).toEpochMilli(), "d1", "patient", "Alice", 1, "Doliprane", "1 g",
    at(local).toEpochMilli(), "Europe/Paris", EntryMode.ONE_TAP, "DUE", outOfRule,
)

/**
 * Ids follow position (i0, i1…), so a test can refer to an intake by its index.
 */
fun intakes(vararg locals: String) = locals.mapIndexed { i, t -> Intake("i$i", at(t)) }

/**
 * Only state, blocks, the two next times, missed and lateMinutes vary; the rest is fixed at null,
 * empty or 0.
 */
fun eval(state: State, blocks: List<Block> = emptyList(), nextAllowedAt: Instant? = null, nextDueAt: Instant? = null,
         missed: List<Occurrence> = emptyList(), lateMinutes: Long? = null) =
    Evaluation(state, null, nextAllowedAt, nextDueAt, null, missed, blocks, emptyList(), 0, lateMinutes)
