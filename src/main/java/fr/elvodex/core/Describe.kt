/*
 * Turns durations, instants, dates and medication rules into French display strings, with no
 * Android dependency. The duration and day helpers feed the relative-time and elapsed-time
 * formatters and the rule summary. fields flattens a rule into an ordered label-to-value map that
 * includes that summary. diff compares the maps of two rule versions to list the changed fields.
 */
package fr.elvodex.core

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Textes affichés à l'utilisateur : résumé de règle et journal.
 * Aucune dépendance Android.
 */
object Describe {
    // ---- Durées / instants -------------------------------------------------

    /** `30 min`, `1 h`, `1 h 30`, `2 h 05`. */
    fun duration(minutes: Int): String {
        // Integer split of the total, e.g. 150 gives h=2, m=30 for "2 h 30", and 65 gives "1 h 05"
        // thanks to the zero padding below.
        val h = minutes / 60
        val m = minutes % 60
        return when {
            h == 0 -> "$m min"
            m == 0 -> "$h h"
            else -> "$h h ${"%02d".format(m)}"
        }
    }

    fun time(instant: Instant, zone: ZoneId): String {
        val t = instant.atZone(zone)
        // Zero-padded 24-hour clock in the given zone; seconds are dropped.
        return "%02d:%02d".format(t.hour, t.minute)
    }

    /** `08:00` si même jour, `demain 08:00`, `hier 08:00`, `jeu. 18 08:00` sinon. */
    fun timeRelative(instant: Instant, now: Instant, zone: ZoneId): String {
        // Days are compared as calendar dates in the zone, not as 24-hour spans, so 00:10 seen at
        // 23:50 the evening before reads "demain 00:10".
        val day = instant.atZone(zone).toLocalDate()
        val today = now.atZone(zone).toLocalDate()
        val t = time(instant, zone)
        return when (day) {
            today -> t
            today.plusDays(1) -> "demain $t"
            today.minusDays(1) -> "hier $t"
            else -> "${dayShort(day)} $t"
        }
    }

    /** `ven. 18`. */
    fun dayShort(d: LocalDate): String {
        val names = listOf("lun.", "mar.", "mer.", "jeu.", "ven.", "sam.", "dim.")
        // DayOfWeek.value runs from 1 (Monday) to 7 (Sunday), hence the -1 index.
        return "${names[d.dayOfWeek.value - 1]} ${d.dayOfMonth}"
    }

    /** `Lundi 18 juin`. */
    fun dayLong(d: LocalDate): String {
        val days = listOf("Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche")
        val months = listOf(
            "janvier", "février", "mars", "avril", "mai", "juin",
            "juillet", "août", "septembre", "octobre", "novembre", "décembre",
        )
        // monthValue runs from 1 to 12, offset the same way as the day index.
        return "${days[d.dayOfWeek.value - 1]} ${d.dayOfMonth} ${months[d.monthValue - 1]}"
    }

    /** `il y a 45 min`, `il y a 2 h 30`. */
    fun ago(from: Instant, now: Instant): String {
        // toMinutes truncates, so 59 seconds count as 0, and a from after now gives a negative
        // count that also shows "à l'instant".
        val minutes = Duration.between(from, now).toMinutes()
        return when {
            minutes < 1 -> "à l'instant"
            minutes < 60 -> "il y a $minutes min"
            minutes < 24 * 60 -> "il y a ${duration(minutes.toInt())}"
            else -> "il y a ${minutes / (24 * 60)} j"
        }
    }

    // ---- Règles ------------------------------------------------------------

    /** Une ligne lisible résumant une règle. */
    fun ruleSummary(rule: Rule): String {
        val parts = mutableListOf<String>()
        when (rule.mode) {
            Mode.SCHEDULED -> rule.schedule?.let { s ->
                val times = s.times.sorted()
                // Sorted times join with commas and a final "et", e.g. 08:00, 12:00, 20:00 gives
                // "08:00, 12:00 et 20:00".
                val timesPart = if (times.size <= 1) {
                    times.joinToString()
                } else {
                    "${times.dropLast(1).joinToString(", ")} et ${times.last()}"
                }
                // A null day list adds no suffix; numbers 1 to 7 map to the short names.
                val daysPart = s.daysOfWeek?.sorted()
                    ?.joinToString(", ") { listOf("lun", "mar", "mer", "jeu", "ven", "sam", "dim")[it - 1] }
                parts += "Programmée à $timesPart" + (daysPart?.let { " ($it)" } ?: "")
            }
            Mode.INTERVAL -> rule.interval?.let { parts += "Toutes les ${duration(it.targetMinutes)} environ" }
            // For PRN the condition becomes the headline, capitalised; a null or blank condition
            // falls back to "Si besoin".
            Mode.PRN -> parts += rule.condition?.ifBlank { null }
                ?.replaceFirstChar { it.uppercase() } ?: "Si besoin"
        }
        // Other modes append the condition as its own part, so a PRN condition never appears
        // twice.
        rule.condition?.takeIf { rule.mode != Mode.PRN && it.isNotBlank() }
            ?.let { parts += it.replaceFirstChar { c -> c.uppercase() } }
        rule.constraints.minIntervalMinutes?.let {
            parts += "Minimum ${duration(it)} entre les prises"
        }
        for (m in rule.constraints.maxCounts) {
            parts += when (m.kind) {
                MaxKind.ROLLING ->
                    "Maximum ${m.count} ${plural(m.count, "prise")} sur ${duration(m.periodMinutes ?: 0)}"
                MaxKind.CALENDAR_DAY -> "Maximum ${m.count} ${plural(m.count, "prise")} par jour"
            }
        }
        rule.constraints.allowedWindow?.let { w ->
            parts += "Entre ${w.from} et ${w.to}"
        }
        rule.instructions?.takeIf { it.isNotBlank() }?.let { parts += it }
        // Trailing dots are trimmed from each part before joining with ". " and adding one final
        // dot, so "Prendre au repas." never ends in "..".
        return parts.joinToString(". ") { it.trimEnd('.') } + "."
    }

    /**
     * Only counts above 1 take the plural, so 0 and 1 stay singular.
     */
    fun plural(n: Int, word: String) = if (n > 1) "${word}s" else word

    /**
     * Champs lisibles d'une règle pour le journal, indexés par
     * libellé. Sert au diff avant/après (cf. [diff]).
     */
    fun fields(rule: Rule?): LinkedHashMap<String, String> {
        // A null rule yields an empty map, so diffing against a new rule lists every field with a
        // null old value.
        val r = rule ?: return LinkedHashMap()
        fun yn(v: Boolean) = if (v) "oui" else "non"
        // Insertion order is kept, and diff output follows it.
        val out = LinkedHashMap<String, String>()
        out["Médicament"] = r.medication
        out["Dose"] = r.dose.label
        out["Type"] = when (r.mode) {
            Mode.SCHEDULED -> "Horaires fixes"
            Mode.INTERVAL -> "Intervalle"
            Mode.PRN -> "Si besoin"
        }
        out["Résumé affiché"] = ruleSummary(r)
        out["Condition"] = r.condition ?: "—"
        out["Consigne"] = r.instructions ?: "—"
        // The schedule keys exist only when a schedule is set, so switching mode makes them appear
        // or vanish in the diff.
        r.schedule?.let { s ->
            out["Horaires"] = s.times.joinToString(", ")
            out["Jours"] = s.daysOfWeek?.joinToString(", ") {
                listOf("lun", "mar", "mer", "jeu", "ven", "sam", "dim")[it - 1]
            } ?: "tous les jours"
            out["Fenêtre du créneau"] = "${s.dueBeforeMinutes} min avant, ${s.dueAfterMinutes} min après"
        }
        r.interval?.let { out["Intervalle cible"] = duration(it.targetMinutes) }
        out["Intervalle minimum"] =
            r.constraints.minIntervalMinutes?.let { duration(it) } ?: "—"
        out["Maximums"] = r.constraints.maxCounts.joinToString(" ; ") {
            if (it.kind == MaxKind.ROLLING) "${it.count} sur ${duration(it.periodMinutes ?: 0)} glissantes"
            else "${it.count} par jour calendaire"
        }.ifEmpty { "—" }
        out["Heures autorisées"] =
            r.constraints.allowedWindow?.let { "${it.from} – ${it.to}" } ?: "—"
        out["Période"] = listOfNotNull(
            r.startDate?.let { "du $it" },
            r.endDate?.let { "au $it" },
        ).joinToString(" ").ifEmpty { "sans limite" }
        out["Rappels patient"] = listOfNotNull(
            r.notifications.beforeDueMinutes?.let { "$it min avant" },
            if (r.notifications.atDue) "à l'heure" else null,
            r.notifications.lateMinutes.takeIf { it.isNotEmpty() }
                ?.let { "relances à +" + it.joinToString(", +") + " min" },
            if (r.notifications.whenAvailable) "quand une prise redevient possible" else null,
        ).joinToString(", ").ifEmpty { "aucun" }
        out["Saisie différée"] =
            if (r.recording.allowBackdate) "jusqu'à ${duration(r.recording.maxBackdateMinutes)}"
            else "non"
        return out
    }

    /** Différences champ par champ entre deux versions d'une règle. */
    fun diff(old: Rule?, new: Rule): List<Triple<String, String?, String?>> {
        val a = fields(old)
        val b = fields(new)
        // Old keys come first, then keys found only in the new version.
        val keys = (a.keys + b.keys).distinct()
        // A null on one side means the field is absent in that version.
        return keys.filter { a[it] != b[it] }.map { Triple(it, a[it], b[it]) }
    }
}
