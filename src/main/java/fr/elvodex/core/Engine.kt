/*
 * Derives a rule's current state and upcoming alerts from recorded intakes and skips, always
 * measured against a caller-supplied instant and zone. evaluate keeps only intakes up to now and
 * checks the rule's date range. It then collects active blocks through blocksAt and nextAllowedAt
 * and dispatches on the mode. Scheduled rules go through occurrences, which builds daily slots and
 * greedily pairs each slot with at most one intake. Interval rules measure from the last intake,
 * and on-demand rules are judged from blocks alone. plan reuses occurrences or evaluate to turn
 * due instants into alerts, and no state is kept between calls.
 */
package fr.elvodex.core

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Moteur de position pur. Aucun effet de bord, aucune dépendance au temps réel :
 * l'instant courant, le fuseau et les données sont toujours passés en paramètre, ce qui rend
 * chaque état déterministe et testable.
 *
 * Tous les calculs calendaires s'effectuent dans le fuseau de lecture ([ZoneId]) ; les instants
 * absolus sont ensuite convertis en `Instant`.
 */
object Engine {

    /** Durée pendant laquelle une occurrence manquée reste signalée après la fin de sa fenêtre. */
    private val MISSED_RETENTION: Duration = Duration.ofHours(18)

    /**
     * Évalue une règle à l'instant [now].
     *
     * @param since si non null, les occurrences programmées antérieures à cet instant sont ignorées.
     */
    fun evaluate(
        rule: Rule,
        intakes: List<Intake>,
        skips: List<Skip>,
        now: Instant,
        zone: ZoneId,
        since: Instant? = null,
    ): Evaluation {
        // Intakes later than now are dropped, so future-dated entries neither count nor become
        // lastIntake. The sort makes lastOrNull the most recent intake.
        val past = intakes.filter { !it.takenAt.isAfter(now) }.sortedBy { it.takenAt }
        val lastIntake = past.lastOrNull()
        val today = now.atZone(zone).toLocalDate()
        // Counting is by local date in the reading zone, so an intake late in the evening counts
        // on that local day whatever its UTC date.
        val countToday = past.count { it.takenAt.atZone(zone).toLocalDate() == today }

        // An inactive rule returns before any block or occurrence work, but countToday is still
        // reported.
        if (!isActiveOn(rule, today)) {
            return Evaluation(State.INACTIVE, lastIntake, null, null, null, emptyList(), emptyList(), emptyList(), countToday, null)
        }

        val blocks = blocksAt(rule, past, now, zone)
        // The search only runs when something blocks now, since with no blocks nextAllowedAt would
        // simply return now.
        val nextAllowed = if (blocks.isEmpty()) null else nextAllowedAt(rule, past, now, zone)

        return when (rule.mode) {
            Mode.SCHEDULED -> evaluateScheduled(rule, past, skips, now, zone, today, lastIntake, blocks, nextAllowed, countToday, since)
            Mode.INTERVAL -> evaluateInterval(rule, past, now, lastIntake, blocks, nextAllowed, countToday)
            Mode.PRN -> {
                // The order sets the priority: a reached cap outranks a minimum-interval block,
                // and the else branch covers what remains, which blocksAt only produces as
                // OutsideWindow.
                val state = when {
                    blocks.isEmpty() -> State.AVAILABLE
                    blocks.any { it is Block.MaxReached } -> State.LIMIT_REACHED
                    blocks.any { it is Block.MinInterval } -> State.TOO_SOON
                    else -> State.OUTSIDE_WINDOW
                }
                Evaluation(state, lastIntake, nextAllowed, null, null, emptyList(), blocks, emptyList(), countToday, null)
            }
        }
    }

    private fun evaluateScheduled(
        rule: Rule,
        past: List<Intake>,
        skips: List<Skip>,
        now: Instant,
        zone: ZoneId,
        today: LocalDate,
        lastIntake: Intake?,
        blocks: List<Block>,
        nextAllowed: Instant?,
        countToday: Int,
        since: Instant?,
    ): Evaluation {
        // The span runs from yesterday to tomorrow, so it catches a slot from the previous evening
        // whose late window runs past midnight and an early slot whose window opens before
        // midnight.
        val occurrences = occurrences(
            rule, past, skips, today.minusDays(1), today.plusDays(1), now, zone, since,
        )
        // Keys begin with the ISO date, so a prefix match selects today's slots.
        val todayOccurrences = occurrences.filter { it.key.startsWith(today.toString()) }

        val overdue = occurrences.find { it.status == OccStatus.OVERDUE }
        val due = occurrences.find { it.status == OccStatus.DUE }
        // A missed occurrence stays reported for 18 hours after its window closes; a window ending
        // at 08:30 is still listed until 02:30 the next day.
        val missed = occurrences.filter { it.status == OccStatus.MISSED && Duration.between(it.windowEnd, now) <= MISSED_RETENTION }
        val upcoming = occurrences.filter { it.status == OccStatus.UPCOMING }
        // When the three-day span has nothing upcoming, the search restarts the day after tomorrow
        // and may yield null.
        val nextOccurrence = upcoming.minByOrNull { it.scheduledAt }?.scheduledAt
            ?: nextOccurrenceAfter(rule, today.plusDays(2), zone)
        // This is also true when today has no occurrences at all.
        val todayAllTaken = todayOccurrences.none { it.status == OccStatus.UPCOMING }

        // The priority is overdue, then due, then recently missed, then pending today, then done.
        // A day with no slots falls back to UPCOMING.
        val state = when {
            overdue != null -> State.OVERDUE
            due != null -> State.DUE
            missed.isNotEmpty() -> State.MISSED
            !todayAllTaken -> State.UPCOMING
            todayOccurrences.isNotEmpty() -> State.DONE
            else -> State.UPCOMING
        }

        val targetOccurrence = overdue ?: due
        // Lateness counts from the scheduled time, not the window start: scheduled 08:00 and now
        // 08:25 gives 25.
        val overdueMinutes = overdue?.let { Duration.between(it.scheduledAt, now).toMinutes() }
        return Evaluation(
            state = state,
            lastIntake = lastIntake,
            nextAllowedAt = nextAllowed,
            nextDueAt = targetOccurrence?.scheduledAt ?: nextOccurrence,
            current = targetOccurrence,
            missed = missed,
            blocks = blocks,
            occurrencesToday = todayOccurrences,
            countToday = countToday,
            lateMinutes = overdueMinutes,
        )
    }

    private fun evaluateInterval(
        rule: Rule,
        past: List<Intake>,
        now: Instant,
        lastIntake: Intake?,
        blocks: List<Block>,
        nextAllowed: Instant?,
        countToday: Int,
    ): Evaluation {
        // An interval-mode rule without interval settings is reported as INACTIVE but keeps its
        // blocks.
        val interval = rule.interval ?: return Evaluation(
            State.INACTIVE, lastIntake, null, null, null, emptyList(), blocks, emptyList(), countToday, null,
        )
        // With no previous intake there is no target, so the state is AVAILABLE unless a window
        // block applies.
        if (lastIntake == null) {
            val state = if (blocks.any { it is Block.OutsideWindow }) State.OUTSIDE_WINDOW else State.AVAILABLE
            return Evaluation(state, null, nextAllowed, null, null, emptyList(), blocks, emptyList(), countToday, null)
        }

        // For example, a last intake at 08:00 with target 240 and dueBefore 30 gives a target of
        // 12:00 and a window opening at 11:30. Before 11:30 the state is UPCOMING, from 11:30
        // through 12:00 it is DUE, and after that it is OVERDUE.
        val target = lastIntake.takenAt.plus(Duration.ofMinutes(interval.targetMinutes.toLong()))
        val windowStart = target.minus(Duration.ofMinutes(interval.dueBeforeMinutes.toLong()))
        var state = when {
            now.isBefore(windowStart) -> State.UPCOMING
            !now.isAfter(target) -> State.DUE
            else -> State.OVERDUE
        }
        val effectiveTarget: Instant
        // The state switches only when the dose is due or late and every block is a window
        // closure; nextDueAt then moves to the latest reopening. Any interval or cap block leaves
        // the state unchanged.
        if (state != State.UPCOMING && blocks.isNotEmpty() && blocks.all { it is Block.OutsideWindow }) {
            state = State.OUTSIDE_WINDOW
            effectiveTarget = blocks.maxOf { it.until }
        } else {
            effectiveTarget = target
        }
        // OUTSIDE_WINDOW reports no lateness, even when the original target has passed.
        val overdueMinutes = if (state == State.OVERDUE) Duration.between(target, now).toMinutes() else null

        return Evaluation(state, lastIntake, nextAllowed, effectiveTarget, null, emptyList(), blocks, emptyList(), countToday, overdueMinutes)
    }

    /** Blocages actifs à l'instant [t]. */
    fun blocksAt(rule: Rule, intakes: List<Intake>, t: Instant, zone: ZoneId): List<Block> {
        // Filtering again lets nextAllowedAt probe later instants while counting every intake up
        // to that probe.
        val past = intakes.filter { !it.takenAt.isAfter(t) }.sortedBy { it.takenAt }
        val blocks = mutableListOf<Block>()
        val c = rule.constraints

        // Espacement minimal : délai depuis la dernière prise.
        c.minIntervalMinutes?.let { minMinutes ->
            val last = past.lastOrNull()
            if (last != null) {
                // For example, a last intake at 10:00 with a 240-minute minimum gives until =
                // 14:00. At exactly 14:00 nothing blocks, because isAfter is strict.
                val until = last.takenAt.plus(Duration.ofMinutes(minMinutes.toLong()))
                if (until.isAfter(t)) {
                    blocks += Block.MinInterval(until, minMinutes)
                }
            }
        }

        // Plafond de prises.
        for (m in c.maxCounts) {
            when (m.kind) {
                MaxKind.ROLLING -> {
                    val periodMinutes = m.periodMinutes ?: continue
                    val period = Duration.ofMinutes(periodMinutes.toLong())
                    val cutoff = t.minus(period)
                    // Only intakes strictly after the cutoff count, so an intake exactly one
                    // period old has already left the window.
                    val inWindow = past.filter { it.takenAt.isAfter(cutoff) }
                    if (inWindow.size >= m.count) {
                        // Moment où le (n−m)-ème rang de la fenêtre sort du décompte.
                        val anchor = inWindow[inWindow.size - m.count].takenAt
                        blocks += Block.MaxReached(anchor.plus(period), m)
                    }
                }
                MaxKind.CALENDAR_DAY -> {
                    val today = t.atZone(zone).toLocalDate()
                    val countToday = past.count { it.takenAt.atZone(zone).toLocalDate() == today }
                    if (countToday >= m.count) {
                        // The reset is the next local midnight, taken with atStartOfDay so that
                        // days whose midnight falls in a DST gap still resolve.
                        val resetAt = today.plusDays(1).atStartOfDay(zone).toInstant()
                        blocks += Block.MaxReached(resetAt, m)
                    }
                }
            }
        }

        // Fenêtre d'autorisation journalière.
        c.allowedWindow?.let { window ->
            val from = RuleValidation.parseTimeOrNull(window.from)
            val to = RuleValidation.parseTimeOrNull(window.to)
            if (from != null && to != null) {
                val localTime = t.atZone(zone).toLocalTime()
                if (!inWindow(localTime, from, to)) {
                    // The next opening is today's start time if it is still ahead, otherwise
                    // tomorrow's. With 22:00-06:00 and t at 12:00, that is today at 22:00.
                    var nextOpen = ZonedDateTime.of(t.atZone(zone).toLocalDate(), from, zone)
                    if (!nextOpen.toInstant().isAfter(t)) {
                        nextOpen = ZonedDateTime.of(t.atZone(zone).toLocalDate().plusDays(1), from, zone)
                    }
                    blocks += Block.OutsideWindow(nextOpen.toInstant(), window)
                }
            }
        }

        return blocks
    }

    /** Premier instant non bloqué à partir de [from], cherché en 32 sauts au plus. */
    fun nextAllowedAt(rule: Rule, intakes: List<Intake>, from: Instant, zone: ZoneId): Instant {
        var t = from
        // Each step jumps to the latest end among current blocks and checks again, since leaving
        // one block can land inside another. After 32 steps t is returned even if it is still
        // blocked.
        repeat(32) {
            val blocks = blocksAt(rule, intakes, t, zone)
            if (blocks.isEmpty()) {
                return t
            }
            t = blocks.maxOf { it.until }
        }
        return t
    }

    private fun inWindow(t: LocalTime, from: LocalTime, to: LocalTime): Boolean {
        // Equal bounds take the else branch, which is always true, so a window such as 08:00-08:00
        // allows the whole day.
        return if (from.isBefore(to)) {
            !t.isBefore(from) && t.isBefore(to)
        } else {
            // Plage traversant minuit (ex. 22:00-06:00).
            !t.isBefore(from) || t.isBefore(to)
        }
    }

    /** Indique si [date] est comprise dans [startDate, endDate] de la règle. */
    fun isActiveOn(rule: Rule, date: LocalDate): Boolean {
        // Dates that do not parse count as absent, and both bounds are inclusive.
        val start = rule.startDate?.let { RuleValidation.parseDateOrNull(it) }
        val end = rule.endDate?.let { RuleValidation.parseDateOrNull(it) }
        return (start == null || !date.isBefore(start)) && (end == null || !date.isAfter(end))
    }

    /**
     * Occurrences prévues entre [fromDate] et [toDate] inclus, avec statut.
     *
     * @param since si non null, les occurrences antérieures à cet instant sont ignorées.
     */
    fun occurrences(
        rule: Rule,
        intakes: List<Intake>,
        skips: List<Skip>,
        fromDate: LocalDate,
        toDate: LocalDate,
        now: Instant,
        zone: ZoneId,
        since: Instant? = null,
    ): List<Occurrence> {
        val schedule = rule.schedule ?: return emptyList()
        // Unparseable times are dropped, duplicates merged and the rest sorted.
        val times = schedule.times.mapNotNull { RuleValidation.parseTimeOrNull(it) }.distinct().sorted()
        // Skips are matched by key string only.
        val skippedKeys = skips.map { it.occurrenceKey }.toSet()
        val before = Duration.ofMinutes(schedule.dueBeforeMinutes.toLong())
        val after = Duration.ofMinutes(schedule.dueAfterMinutes.toLong())

        data class Slot(val key: String, val at: Instant)

        val slots = mutableListOf<Slot>()
        var day = fromDate
        while (!day.isAfter(toDate)) {
            // Days use ISO numbering from DayOfWeek.value, 1 for Monday through 7 for Sunday, and
            // null means every day.
            val days = schedule.daysOfWeek
            if (isActiveOn(rule, day) &&
                (days == null || days.contains(day.dayOfWeek.value))
            ) {
                for (time in times) {
                    // The key joins the ISO date, a T and the zero-padded hour and minute, without
                    // seconds.
                    val key = "$day" + "T" + String.format("%02d:%02d", time.hour, time.minute)
                    slots += Slot(key, ZonedDateTime.of(day, time, zone).toInstant())
                }
            }
            day = day.plusDays(1)
        }

        // Appariement glouton : chaque prise couvre au plus une occurrence,
        // dans la fenêtre [horaire − dueBefore, horaire + dueAfter].
        val consumed = mutableSetOf<String?>()
        val sortedIntakes = intakes.sortedBy { it.takenAt }
        // since is applied before matching, so dropped slots never consume an intake.
        return slots
            .filter { since == null || !it.at.isBefore(since) }
            .sortedBy { it.at }
            .map { slot ->
                val windowStart = slot.at.minus(before)
                val windowEnd = slot.at.plus(after)
                // The earliest unconsumed intake inside the window wins. Because slots run
                // chronologically, an intake lying in two overlapping windows goes to the earlier
                // slot.
                val matched = sortedIntakes.firstOrNull { intake ->
                    intake.id !in consumed && !intake.takenAt.isBefore(windowStart) && !intake.takenAt.isAfter(windowEnd)
                }
                if (matched != null) {
                    consumed += matched.id
                }
                // A matching intake outranks a skip. With dueBefore 30, dueAfter 60 and a slot at
                // 08:00, the slot is UPCOMING before 07:30, DUE through 08:00, OVERDUE through
                // 09:00 and MISSED after that.
                val status = when {
                    matched != null -> OccStatus.TAKEN
                    slot.key in skippedKeys -> OccStatus.SKIPPED
                    now.isBefore(windowStart) -> OccStatus.UPCOMING
                    !now.isAfter(slot.at) -> OccStatus.DUE
                    !now.isAfter(windowEnd) -> OccStatus.OVERDUE
                    else -> OccStatus.MISSED
                }
                Occurrence(
                    key = slot.key,
                    scheduledAt = slot.at,
                    windowStart = windowStart,
                    windowEnd = windowEnd,
                    status = status,
                    intakeId = matched?.id,
                )
            }
    }

    /**
     * Clé de la première occurrence non prise d'une règle programmée dont la fenêtre contient [at],
     * ou null.
     */
    fun occurrenceKeyFor(
        rule: Rule,
        intakes: List<Intake>,
        skips: List<Skip>,
        at: Instant,
        zone: ZoneId,
    ): String? {
        // Only scheduled rules have occurrence keys.
        if (rule.mode != Mode.SCHEDULED) {
            return null
        }
        val date = at.atZone(zone).toLocalDate()
        // at serves as now, so statuses are relative to it; the first untaken slot in time whose
        // window holds at is returned.
        return occurrences(rule, intakes, skips, date.minusDays(1), date.plusDays(1), at, zone)
            .filter { it.status != OccStatus.TAKEN }
            .firstOrNull { !at.isBefore(it.windowStart) && !at.isAfter(it.windowEnd) }
            ?.key
    }

    private fun nextOccurrenceAfter(rule: Rule, from: LocalDate, zone: ZoneId): Instant? {
        val schedule = rule.schedule ?: return null
        // This yields the earliest time on the first eligible day within 14 days of from, or null
        // when there is none.
        val firstTime = schedule.times.mapNotNull { RuleValidation.parseTimeOrNull(it) }.minOrNull() ?: return null
        var day = from
        repeat(14) {
            val days = schedule.daysOfWeek
            if (isActiveOn(rule, day) &&
                (days == null || days.contains(day.dayOfWeek.value))
            ) {
                return ZonedDateTime.of(day, firstTime, zone).toInstant()
            }
            day = day.plusDays(1)
        }
        return null
    }

    /** Alertes prévues dans ]now, now + horizon], triées par instant. */
    fun plan(
        rule: Rule,
        intakes: List<Intake>,
        skips: List<Skip>,
        now: Instant,
        zone: ZoneId,
        horizon: Duration = Duration.ofHours(36),
        since: Instant? = null,
    ): List<PlannedAlert> {
        val horizonEnd = now.plus(horizon)
        val notifications = rule.notifications
        val alerts = mutableListOf<PlannedAlert>()

        // Adds, for one due instant, the early, on-time and each late alert; out-of-range ones are
        // removed at the end.
        fun planAround(key: String, at: Instant) {
            notifications.beforeDueMinutes?.let { minutes ->
                alerts += PlannedAlert(at.minus(Duration.ofMinutes(minutes.toLong())), AlertKind.BEFORE_DUE, key)
            }
            if (notifications.atDue) {
                alerts += PlannedAlert(at, AlertKind.AT_DUE, key)
            }
            notifications.lateMinutes.forEach { minutes ->
                alerts += PlannedAlert(at.plus(Duration.ofMinutes(minutes.toLong())), AlertKind.LATE, key)
            }
        }

        val past = intakes.filter { !it.takenAt.isAfter(now) }
        when (rule.mode) {
            Mode.SCHEDULED -> {
                val today = now.atZone(zone).toLocalDate()
                // Whole days of the horizon plus one: 36 hours gives 1 + 1 = 2, so slots run
                // through the day after tomorrow.
                val days = horizon.toDays() + 1
                // Only pending slots get alerts; taken, skipped and missed ones are left out.
                occurrences(rule, past, skips, today.minusDays(1), today.plusDays(days), now, zone, since)
                    .filter { it.status == OccStatus.UPCOMING || it.status == OccStatus.DUE || it.status == OccStatus.OVERDUE }
                    .forEach { planAround(it.key, it.scheduledAt) }
            }
            Mode.INTERVAL -> {
                // The key embeds the target's epoch seconds, so a new target produces new alert
                // keys.
                val evaluation = evaluate(rule, past, skips, now, zone, since)
                if (evaluation.state != State.INACTIVE) {
                    evaluation.nextDueAt?.let { planAround("interval@${it.epochSecond}", it) }
                }
            }
            Mode.PRN -> {
                if (notifications.whenAvailable) {
                    // The on-demand branch evaluates without since, unlike the interval branch.
                    val evaluation = evaluate(rule, past, skips, now, zone)
                    if (evaluation.state != State.INACTIVE) {
                        evaluation.nextAllowedAt?.let {
                            alerts += PlannedAlert(it, AlertKind.AVAILABLE_AGAIN, "prn@${it.epochSecond}")
                        }
                    }
                }
            }
        }

        // Kept alerts lie strictly after now and no later than horizonEnd, on a local date where
        // the rule is active, ordered by time.
        return alerts
            .filter { it.at.isAfter(now) && !it.at.isAfter(horizonEnd) && isActiveOn(rule, it.at.atZone(zone).toLocalDate()) }
            .sortedBy { it.at }
    }
}
