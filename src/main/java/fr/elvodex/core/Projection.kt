package fr.elvodex.core

import java.time.Instant
import java.time.ZoneId

/**
 * Assembles what the pure engine sees from the regimen versions and the
 * events, given a wall-clock and a time zone.
 */
class Projection(regimens: List<RegimenDto>, events: List<Event>) {

    /**
     * Each list is sorted ascending by version number, so last() is the highest one. Equal numbers
     * keep their input order.
     */
    val versions: Map<String, List<RegimenDto>> =
        regimens.groupBy { it.id }.mapValues { (_, list) -> list.sortedBy { it.version } }

    val current: List<RegimenDto> = versions.values.map { it.last() }

    /**
     * If one intake is cancelled more than once, associateBy keeps the last cancellation.
     */
    private val byRegimen: Map<String, RegimenEvents> = events
        .distinctBy { it.id } // the same event may appear more than once; keep the first
        .groupBy { it.regimenId }
        .mapValues { (_, evs) ->
            RegimenEvents(
                takes = evs.filterIsInstance<IntakeRecorded>().sortedBy { it.takenAt },
                cancels = evs.filterIsInstance<IntakeCancelled>().associateBy { it.intakeId },
                skips = evs.filterIsInstance<OccurrenceSkipped>(),
            )
        }

    /**
     * A rule with no events gets empty collections, never null.
     */
    fun events(regimenId: String): RegimenEvents =
        byRegimen[regimenId] ?: RegimenEvents(emptyList(), emptyMap(), emptyList())

    fun currentOf(regimenId: String): RegimenDto? = versions[regimenId]?.last()

    /** The version of a rule that was in effect at a given instant, else the first version. */
    fun versionAt(regimenId: String, at: Instant): RegimenDto? {
        val list = versions[regimenId] ?: return null
        // Takes the latest version whose effectiveFrom is at or before the instant. An instant
        // before every version falls back to the first. With versions effective at 100 and 200 ms,
        // 150 gives the first, 250 the second and 50 the first.
        return list.lastOrNull { it.effectiveFrom <= at.toEpochMilli() } ?: list.firstOrNull()
    }

    /** The instant the first version of a rule takes effect. Null when it has no version. */
    fun since(regimenId: String): Instant? =
        versions[regimenId]?.firstOrNull()?.let { Instant.ofEpochMilli(it.effectiveFrom) }

    /** Computed on the spot — see [Engine]. */
    fun evaluate(regimen: RegimenDto, now: Instant, zone: ZoneId): Evaluation {
        val ev = events(regimen.id)
        val computed = Engine.evaluate(
            rule = regimen.rule,
            intakes = ev.engineIntakes(),
            skips = ev.engineSkips(),
            now = now,
            zone = zone,
            since = since(regimen.id),
        )
        // The engine does not know about ACTIVE/PAUSED/ENDED. The status takes
        // precedence over the computed state: a non-active rule is reported as
        // inactive, whatever the engine found.
        return if (regimen.status == RegimenStatus.ACTIVE) {
            computed
        } else {
            computed.copy(
                state = State.INACTIVE, current = null, missed = emptyList(),
                lateMinutes = null, occurrencesToday = emptyList(), nextDueAt = null,
            )
        }
    }

    /** Current regimens that are active and whose rule applies on today's date in [zone]. */
    fun activeRegimens(now: Instant, zone: ZoneId): List<RegimenDto> =
        current.filter {
            // The date comes from the given zone, so one instant can fall on different days.
            it.status == RegimenStatus.ACTIVE &&
                Engine.isActiveOn(it.rule, now.atZone(zone).toLocalDate())
        }
}
