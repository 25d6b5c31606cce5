/*
 * Checks a wizard-built Rule and returns every problem found as RuleIssue entries, without
 * stopping at the first one. Identity and dose are checked first, then a when on rule.mode runs
 * the checks for scheduled, interval or PRN rules. Constraints, the allowed window, notifications,
 * dates and recording are then checked for every mode. Errors and warnings share one list in the
 * order the checks run, so the caller has to filter by severity. The public parse helpers are the
 * ones validate uses, and fmt formats times for messages.
 */
package fr.elvodex.core

import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeParseException

/**
 * Pure validation of a rule prepared by the wizard. Returns a list of [RuleIssue].
 *
 * Common rules (scheduled/interval): correct times (format, uniqueness, valid days) and no
 * overlapping windows, consistent dates.
 */
object RuleValidation {

    /**
     * Requires exactly two digits, a colon and two digits, so "9:00" and "09:00:00" fail here;
     * "25:00" passes the regex and is rejected later by LocalTime.parse.
     */
    private val timeRegex = Regex("^\\d{2}:\\d{2}$")

    /**
     * An empty list means the rule passed. Several issues can share a field: a blank label with a
     * dose of 0 gives two "dose" errors.
     */
    fun validate(rule: Rule): List<RuleIssue> {
        val issues = mutableListOf<RuleIssue>()

        // Identity & dose.
        if (rule.medication.isBlank()) {
            issues.add(
                RuleIssue(Severity.ERROR, "medication", "Le nom du médicament est obligatoire."),
            )
        }
        if (rule.dose.label.isBlank()) {
            issues.add(
                RuleIssue(
                    Severity.ERROR,
                    "dose",
                    "Le dosage affiché est obligatoire (ex. « 5 mg »).",
                ),
            )
        }
        // Zero is rejected as well as negative values.
        if (rule.dose.value <= 0) {
            issues.add(RuleIssue(Severity.ERROR, "dose", "La dose doit être positive."))
        }

        // Mode requirements & structure.
        when (rule.mode) {
            Mode.SCHEDULED -> {
                val schedule = rule.schedule
                // A missing schedule or an empty times list gives one error, and all the other
                // schedule checks below are skipped.
                if (schedule == null || schedule.times.isEmpty()) {
                    issues.add(
                        RuleIssue(
                            Severity.ERROR,
                            "schedule",
                            "Un médicament programmé a besoin d'au moins un horaire.",
                        ),
                    )
                } else {
                    // Valid times.
                    val parsed = mutableListOf<LocalTime>()
                    // Each malformed entry gets its own error that quotes the raw text. Only
                    // parseable times reach parsed, so the uniqueness and overlap checks ignore
                    // bad entries.
                    for (t in schedule.times) {
                        val time = parseTimeOrNull(t)
                        if (time == null) {
                            issues.add(
                                RuleIssue(
                                    Severity.ERROR,
                                    "schedule",
                                    "Horaire invalide : « $t » (format HH:mm).",
                                ),
                            )
                        } else {
                            parsed.add(time)
                        }
                    }
                    // Uniqueness.
                    if (parsed.size != parsed.toSet().size) {
                        issues.add(
                            RuleIssue(Severity.ERROR, "schedule", "Un horaire est présent deux fois."),
                        )
                    }
                    val days = schedule.daysOfWeek
                    // A null list passes this check. An empty list, or any value outside 1..7, is
                    // an error.
                    if (days != null && (days.isEmpty() || days.any { it < 1 || it > 7 })) {
                        issues.add(
                            RuleIssue(Severity.ERROR, "schedule", "Jours de la semaine invalides."),
                        )
                    }
                    // Negative window values still flow into the overlap check below, so they can
                    // also affect its warnings.
                    if (schedule.dueBeforeMinutes < 0 || schedule.dueAfterMinutes < 0) {
                        issues.add(
                            RuleIssue(
                                Severity.ERROR,
                                "schedule",
                                "La fenêtre de prise ne peut pas être négative.",
                            ),
                        )
                    }
                    // Overlap of windows (in minutes) -> warning.
                    val sorted = parsed.sorted()
                    // With zero or one parsed time, sorted.size - 1 is at most 0 and the loop does
                    // not run. Only adjacent times are compared, and there is no wrap past
                    // midnight: 23:30 and 00:15 are never compared as neighbours.
                    for (i in 0 until sorted.size - 1) {
                        // Example: times 08:00 and 09:00 with dueBefore 30 and dueAfter 45 give a
                        // gap of 60 and a window of 75, so the warning fires. A gap equal to the
                        // window does not warn.
                        val gap = Duration.between(sorted[i], sorted[i + 1]).toMinutes()
                        val window = schedule.dueAfterMinutes + schedule.dueBeforeMinutes
                        if (gap < window) {
                            issues.add(
                                RuleIssue(
                                    Severity.WARNING,
                                    "schedule",
                                    "Les fenêtres de prise de ${fmt(sorted[i])} et " +
                                        "${fmt(sorted[i + 1])} se chevauchent : une prise pourrait être " +
                                        "attribuée au mauvais créneau.",
                                ),
                            )
                        }
                    }
                }
            }
            Mode.INTERVAL -> {
                val interval = rule.interval
                // A target of 0 or less is treated the same as no interval at all.
                if (interval == null || interval.targetMinutes <= 0) {
                    issues.add(
                        RuleIssue(
                            Severity.ERROR,
                            "interval",
                            "Un médicament à intervalle a besoin d'un intervalle cible.",
                        ),
                    )
                }
            }
            Mode.PRN -> {
                val c = rule.constraints
                // The warning appears only when both the minimum interval and every maximum count
                // are absent. Either one alone silences it.
                if (c.minIntervalMinutes == null && c.maxCounts.isEmpty()) {
                    issues.add(
                        RuleIssue(
                            Severity.WARNING,
                            "constraints",
                            "Aucun intervalle minimum ni maximum n'est saisi pour ce médicament " +
                                "« si besoin ». Vérifiez la prescription.",
                        ),
                    )
                }
            }
        }

        // Constraints (checked for every mode).
        val minInterval = rule.constraints.minIntervalMinutes
        // Zero is rejected as well as negative values.
        if (minInterval != null && minInterval <= 0) {
            issues.add(
                RuleIssue(
                    Severity.ERROR,
                    "constraints",
                    "L'intervalle minimum doit être positif.",
                ),
            )
        }
        for (max in rule.constraints.maxCounts) {
            if (max.count <= 0) {
                issues.add(
                    RuleIssue(
                        Severity.ERROR,
                        "constraints",
                        "Le nombre maximum de prises doit être positif.",
                    ),
                )
            }
            // A null period is treated as 0, so a rolling maximum with no period is an error. A
            // single maximum can produce both this error and the count error above.
            if (max.kind == MaxKind.ROLLING && (max.periodMinutes ?: 0) <= 0) {
                issues.add(
                    RuleIssue(
                        Severity.ERROR,
                        "constraints",
                        "Un maximum glissant a besoin d'une durée de période.",
                    ),
                )
            }
        }

        // Infeasible PRN: minimum spacing × (count-1) >= rolling window.
        val rollingMaxes = rule.constraints.maxCounts
            .filter { it.kind == MaxKind.ROLLING && it.periodMinutes != null }
        // Only rolling maxima with a non-null period reach this loop, because of the filter above.
        for (max in rollingMaxes) {
            if (minInterval != null) {
                // The product is computed in Long so that large values do not overflow Int.
                // Example: minInterval 240, count 4 and period 720 give 240 × 3 = 720, which is >=
                // 720, so the warning fires.
                val minAllowed = minInterval.toLong() * (max.count - 1)
                if (minAllowed >= max.periodMinutes!!) {
                    issues.add(
                        RuleIssue(
                            Severity.WARNING,
                            "constraints",
                            "Avec ${Describe.duration(minInterval)} minimum entre les prises, le maximum de " +
                                "${max.count} sur ${Describe.duration(max.periodMinutes)} ne peut jamais " +
                                "être atteint.",
                        ),
                    )
                }
            }
        }

        // Authorized window.
        val window = rule.constraints.allowedWindow
        if (window != null) {
            val from = parseTimeOrNull(window.from)
            val to = parseTimeOrNull(window.to)
            // A malformed from, a malformed to, or both give a single error.
            if (from == null || to == null) {
                issues.add(
                    RuleIssue(
                        Severity.ERROR,
                        "constraints",
                        "Fenêtre horaire invalide (format HH:mm).",
                    ),
                )
            } else if (from == to) {
                // Only identical endpoints are rejected. A window where from is later than to,
                // such as 22:00 to 06:00, is not flagged.
                issues.add(RuleIssue(Severity.ERROR, "constraints", "La fenêtre horaire est vide."))
            }
        }

        // Notifications.
        val beforeDue = rule.notifications.beforeDueMinutes
        // A null value means no reminder and is not checked.
        if (beforeDue != null && beforeDue < 0) {
            issues.add(
                RuleIssue(
                    Severity.ERROR,
                    "notifications",
                    "Le rappel avant l'heure ne peut pas être négatif.",
                ),
            )
        }
        // One error is added, however many entries are zero or negative.
        if (rule.notifications.lateMinutes.any { it <= 0 }) {
            issues.add(RuleIssue(Severity.ERROR, "notifications", "Les relances doivent être positives."))
        }

        // Dates.
        val start = rule.startDate?.let { parseDateOrNull(it) }
        // The date is parsed only when present. A string that is present but does not parse is an
        // error, while a null date is accepted.
        if (rule.startDate != null && start == null) {
            issues.add(RuleIssue(Severity.ERROR, "dates", "Date de début invalide."))
        }
        val end = rule.endDate?.let { parseDateOrNull(it) }
        if (rule.endDate != null && end == null) {
            issues.add(RuleIssue(Severity.ERROR, "dates", "Date de fin invalide."))
        }
        // The order check runs only when both dates parse. An end date equal to the start date is
        // allowed.
        if (start != null && end != null && end.isBefore(start)) {
            issues.add(
                RuleIssue(Severity.ERROR, "dates", "La date de fin est avant la date de début."),
            )
        }

        // Recording.
        if (rule.recording.maxBackdateMinutes < 0) {
            // Zero is accepted; only negative values are errors.
            issues.add(
                RuleIssue(
                    Severity.ERROR,
                    "recording",
                    "La durée de saisie différée ne peut pas être négative.",
                ),
            )
        }

        return issues
    }

    /** Parses "HH:mm" -> LocalTime, null if invalid. */
    fun parseTimeOrNull(s: String): LocalTime? {
        // Trimming first lets surrounding whitespace pass the strict regex.
        val trimmed = s.trim()
        if (!timeRegex.matches(trimmed)) return null
        return try {
            // The regex already fixes the shape, so this catch only handles out-of-range values
            // such as "24:00" or "12:60".
            LocalTime.parse(trimmed)
        } catch (_: DateTimeParseException) {
            null
        }
    }

    /**
     * There is no regex here, so LocalDate.parse decides the accepted ISO yyyy-MM-dd form.
     * Malformed input, or a day that does not exist in its month, yields null.
     */
    fun parseDateOrNull(s: String): LocalDate? = try {
        LocalDate.parse(s.trim())
    } catch (_: DateTimeParseException) {
        null
    }

    /**
     * Seconds are dropped, and hour and minute are zero-padded to two digits for the overlap
     * message.
     */
    private fun fmt(t: LocalTime): String =
        "%02d:%02d".format(t.hour, t.minute)
}
