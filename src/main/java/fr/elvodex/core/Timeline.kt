/*
 * Builds one day's history rows across every regimen of a Projection. Each recorded take falling
 * on that local day gets a row, including cancelled ones. Occurrences of the version in effect at
 * day end, or now for today, add rows when they have no intake. Occurrences come from
 * Engine.occurrences with the same inputs the engine uses, so the rows agree with what Today
 * reports. All rows are merged and sorted by time.
 */
package fr.elvodex.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Une ligne de suivi : ce qu'elle est et son libellé (« Doliprane 1 g · prise »). */
data class TimelineSlot(val kind: EntryKind, val label: String)

/**
 * Une ligne du suivi d'un jour.
 *
 * @property date instant de la prise, ou horaire prévu de l'occurrence
 * @property recorded la prise corrigeable ; null pour une occurrence ou une prise annulée
 */
data class TimelineRow(val date: Instant, val slot: TimelineSlot, val recorded: IntakeRecorded?)

/** Suivi jour par jour : prises enregistrées et occurrences prévues sans prise. */
object Timeline {

    /** Les lignes de [day] dans [zone], par ordre chronologique. */
    fun forDay(projection: Projection, day: LocalDate, now: Instant, zone: ZoneId): List<TimelineRow> {
        // Rows from all regimens are collected into one list and are only sorted at the end.
        val rows = mutableListOf<TimelineRow>()
        for (id in projection.versions.keys) {
            val events = projection.events(id)
            for (take in events.takes) {
                val at = Instant.ofEpochMilli(take.takenAt)
                // The local date in zone decides the day, so a take at 23:30 UTC lands on the next
                // day in a zone ahead of UTC.
                if (at.atZone(zone).toLocalDate() != day) continue
                val name = "${take.medication} ${take.doseLabel}"
                // A cancelled take still gets a row, but with no recorded intake, so it cannot be
                // corrected again.
                val cancelled = take.id in events.cancels
                val slot = when {
                    // Not corrigible any more, so the time goes in the label.
                    cancelled -> TimelineSlot(EntryKind.CANCELLED, "$name · prise de ${Describe.time(at, zone)} annulée")
                    take.outOfRule -> TimelineSlot(EntryKind.TAKEN_OUT_OF_RULE, "$name · prise hors règle")
                    else -> TimelineSlot(EntryKind.TAKEN, "$name · prise")
                }
                rows += TimelineRow(at, slot, if (cancelled) null else take)
            }

            // Occurrences of the version in effect at the end of the day (or now, for today).
            val endOfDay = day.plusDays(1).atStartOfDay(zone).toInstant()
            // With no version at that instant, the regimen's occurrences are skipped, but its
            // takes are already listed above.
            val regimen = projection.versionAt(id, minOf(now, endOfDay)) ?: continue
            // Only active scheduled regimens produce occurrence rows; interval and PRN regimens
            // show intakes only.
            if (regimen.status != RegimenStatus.ACTIVE || regimen.rule.mode != Mode.SCHEDULED) continue
            // Intakes after now are left out, so they cannot satisfy an occurrence. The call below
            // scans the days before and after, then keeps only keys beginning with day's ISO date.
            val intakes = events.engineIntakes().filter { !it.takenAt.isAfter(now) }
            // Neighbouring days are scanned so greedy matching agrees with Engine.evaluate.
            Engine.occurrences(
                regimen.rule, intakes, events.engineSkips(), day.minusDays(1), day.plusDays(1), now, zone,
                projection.since(id),
            ).filter { it.key.startsWith(day.toString()) }.forEach { occ ->
                val (kind, what) = when (occ.status) {
                    // Already listed as an intake row, so returning here avoids a duplicate line.
                    OccStatus.TAKEN -> return@forEach // listed as its intake
                    OccStatus.UPCOMING -> EntryKind.PLANNED to "prévue"
                    OccStatus.DUE -> EntryKind.DUE to "à prendre"
                    OccStatus.OVERDUE -> EntryKind.OVERDUE to "en retard"
                    OccStatus.MISSED -> EntryKind.MISSED to "manquée"
                    OccStatus.SKIPPED -> EntryKind.SKIPPED to "sautée"
                }
                // Rule title, status word and planned time, for example "… · en retard 08:00".
                val label = "${regimen.rule.title} · $what ${Describe.time(occ.scheduledAt, zone)}"
                rows += TimelineRow(occ.scheduledAt, TimelineSlot(kind, label), null)
            }
        }
        // sortedBy is stable, so rows at the same instant keep the order they were added in.
        return rows.sortedBy { it.date }
    }
}
