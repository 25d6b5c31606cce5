/*
 * Turns a rule's Evaluation into French display text and notification strings. `of` maps the
 * evaluation's State to a StateLabel holding a tone, headline, action text, whether recording is
 * allowed, and the last and next times, all shown relative to `now` through Describe. `rank` gives
 * a sort order for states, with overdue first. `alertTitle` and `alertText` build notification
 * strings, and `alertTitle` replaces the rule title when `hideNames` is set.
 */
package fr.elvodex.core

import java.time.Instant
import java.time.ZoneId

/** Conversion des états en libellés, tons et textes de notification. */
object Labels {

    /**
     * Every branch returns a complete StateLabel. `lastIntake` is always the last intake time, or
     * a dash when there is none.
     */
    fun of(rule: Rule, e: Evaluation, now: Instant, zone: ZoneId): StateLabel {
        // A local extension lambda, so every Instant in this method is formatted against the same
        // `now` and `zone`.
        val rel: Instant.() -> String = { Describe.timeRelative(this, now, zone) }
        val lastText = e.lastIntake?.takenAt?.rel() ?: "—"
        val intakeAction = "J'ai pris ${rule.dose.label}"
        // Computed once and shared by TOO_SOON and LIMIT_REACHED. It is null when `nextAllowedAt`
        // is absent, and those branches then show a dash.
        val next = e.nextAllowedAt?.rel()

        return when (e.state) {
            State.AVAILABLE -> StateLabel(
                tone = Tone.GO,
                headline = if (rule.mode == Mode.PRN) "Possible si besoin" else "Possible maintenant",
                intakeAction = intakeAction,
                canRecord = true,
                lastIntake = lastText,
                nextLabel = "Prochaine possible",
                nextText = "maintenant",
            )
            // DUE and OVERDUE let the user record only when `blocks` is empty. AVAILABLE and
            // MISSED allow recording unconditionally.
            State.DUE -> StateLabel(
                tone = Tone.GO,
                headline = "À prendre maintenant",
                intakeAction = intakeAction,
                canRecord = e.blocks.isEmpty(),
                lastIntake = lastText,
                nextLabel = "Prévue à",
                nextText = e.nextDueAt?.rel() ?: "maintenant",
            )
            // A null `lateMinutes` counts as zero, and the value is narrowed to Int for
            // Describe.duration. For example, 90 late minutes gives Describe.duration(90) in the
            // headline.
            State.OVERDUE -> StateLabel(
                tone = Tone.LATE,
                headline = "En retard de ${Describe.duration((e.lateMinutes ?: 0).toInt())}",
                intakeAction = intakeAction,
                canRecord = e.blocks.isEmpty(),
                lastIntake = lastText,
                nextLabel = "Prévue à",
                nextText = e.nextDueAt?.rel() ?: "—",
            )
            State.MISSED -> {
                // `first()` throws on an empty list, so a MISSED evaluation must carry at least
                // one missed entry. The headline and the action both use this entry's scheduled
                // time.
                val missed = e.missed.first()
                StateLabel(
                    tone = Tone.LATE,
                    headline = "Prise de ${missed.scheduledAt.rel()} non enregistrée",
                    intakeAction = "Je l'ai prise à ${Describe.time(missed.scheduledAt, zone)}",
                    canRecord = true,
                    lastIntake = lastText,
                    nextLabel = "Prochaine prévue",
                    nextText = e.nextDueAt?.rel() ?: "—",
                )
            }
            State.TOO_SOON -> StateLabel(
                tone = Tone.WAIT,
                headline = "Prise trop rapprochée",
                intakeAction = intakeAction,
                canRecord = false,
                lastIntake = lastText,
                nextLabel = "Prochaine possible",
                nextText = next ?: "—",
            )
            State.LIMIT_REACHED -> StateLabel(
                tone = Tone.WAIT,
                headline = "Maximum prescrit atteint",
                intakeAction = intakeAction,
                canRecord = false,
                lastIntake = lastText,
                nextLabel = "Prochaine possible",
                nextText = next ?: "—",
            )
            // The next time prefers `nextDueAt` and falls back to `nextAllowedAt`, then to a dash.
            State.OUTSIDE_WINDOW -> StateLabel(
                tone = Tone.CALM,
                headline = "En dehors des heures prescrites",
                intakeAction = intakeAction,
                canRecord = false,
                lastIntake = lastText,
                nextLabel = "Possible à partir de",
                nextText = (e.nextDueAt ?: e.nextAllowedAt)?.rel() ?: "—",
            )
            // The headline names the next due time, or says no intake is planned when `nextDueAt`
            // is null.
            State.UPCOMING -> StateLabel(
                tone = Tone.CALM,
                headline = e.nextDueAt?.let { "Prochaine prise à ${it.rel()}" } ?: "Pas de prise prévue",
                intakeAction = intakeAction,
                canRecord = false,
                lastIntake = lastText,
                nextLabel = "Prochaine prévue",
                nextText = e.nextDueAt?.rel() ?: "—",
            )
            State.DONE -> StateLabel(
                tone = Tone.CALM,
                headline = "Fait pour aujourd'hui",
                intakeAction = intakeAction,
                canRecord = false,
                lastIntake = lastText,
                nextLabel = "Prochaine prévue",
                nextText = e.nextDueAt?.rel() ?: "—",
            )
            // This is the only state whose action text is a dash and whose next label and text are
            // both empty.
            State.INACTIVE -> StateLabel(
                tone = Tone.CALM,
                headline = "Traitement non en cours",
                intakeAction = "—",
                canRecord = false,
                lastIntake = lastText,
                nextLabel = "",
                nextText = "",
            )
        }
    }

    /** Ordre de tri des états. */
    fun rank(s: State): Int = when (s) {
        // A lower number sorts first. TOO_SOON and LIMIT_REACHED both map to 4, so they tie with
        // each other.
        State.OVERDUE -> 0
        State.DUE -> 1
        State.MISSED -> 2
        State.AVAILABLE -> 3
        State.TOO_SOON, State.LIMIT_REACHED -> 4
        State.OUTSIDE_WINDOW -> 5
        State.UPCOMING -> 6
        State.DONE -> 7
        State.INACTIVE -> 8
    }

    /** Titre de notification : sans le nom du traitement si hideNames est actif. */
    fun alertTitle(rule: Rule, hideNames: Boolean): String =
        if (hideNames) "Rappel de traitement" else rule.title

    /**
     * Only BEFORE_DUE uses `at`, and only AT_DUE changes its wording with `hideNames`. The LATE
     * and AVAILABLE_AGAIN texts are fixed.
     */
    fun alertText(kind: AlertKind, at: Instant, zone: ZoneId, hideNames: Boolean): String = when (kind) {
        AlertKind.BEFORE_DUE -> "Prise prévue à ${Describe.time(at, zone)}."
        AlertKind.AT_DUE -> if (hideNames) "C'est l'heure d'une prise prévue." else "C'est l'heure de la prise prévue."
        AlertKind.LATE -> "Prise prévue non enregistrée. Touchez pour ouvrir."
        AlertKind.AVAILABLE_AGAIN ->
            "Une nouvelle prise est possible si besoin, selon votre prescription."
    }
}
