/*
 * Builds the French message shown before an out-of-rule intake is confirmed, using the rule and
 * its Evaluation. When the treatment is in progress and has blocks, the message joins every block
 * and adds the next allowed time. Otherwise the state chooses the wording. All times are worded
 * relative to now in the given zone.
 */
package fr.elvodex.core

import java.time.Instant
import java.time.ZoneId

/** Motif affiché avant de confirmer une prise hors règle. */
object OutOfRule {

    /**
     * Pourquoi la prise sort de la règle : un traitement non en cours d'abord, puis chaque
     * blocage, sinon l'état. Times are worded relative to [now].
     */
    fun reason(rule: Rule, evaluation: Evaluation, now: Instant, zone: ZoneId): String {
        // Local extension, so every instant in the message is worded the same way against now and
        // zone.
        val rel: Instant.() -> String = { Describe.timeRelative(this, now, zone) }
        val blocks = evaluation.blocks
        // An INACTIVE evaluation goes to the state branch even when blocks exist, so "Traitement
        // non en cours" wins over any block.
        if (evaluation.state != State.INACTIVE && blocks.isNotEmpty()) {
            val why = blocks.joinToString(" ; ") { b ->
                when (b) {
                    is Block.MinInterval -> "Minimum ${Describe.duration(b.minutes)} entre les prises"
                    is Block.MaxReached -> "Maximum de ${b.max.count} ${Describe.plural(b.max.count, "prise")} " +
                        when (b.max.kind) {
                            // A rolling maximum with no periodMinutes is worded as a duration of
                            // 0.
                            MaxKind.ROLLING -> "sur ${Describe.duration(b.max.periodMinutes ?: 0)} atteint"
                            MaxKind.CALENDAR_DAY -> "par jour atteint"
                        }
                    is Block.OutsideWindow -> "En dehors des heures autorisées (${b.window.from}–${b.window.to})"
                }
            }
            // Without nextAllowedAt, the latest block end is used. For example, blocks ending at
            // 10:00 and 11:30 give 11:30.
            val next = evaluation.nextAllowedAt ?: blocks.maxOf { it.until }
            return "$why : prochaine prise possible à ${next.rel()}"
        }
        // Becomes an empty string when there is no next due time, so each state message simply
        // loses its suffix.
        val nextDue = evaluation.nextDueAt?.let { " : prochaine prise prévue à ${it.rel()}" }.orEmpty()
        return when (evaluation.state) {
            State.INACTIVE -> "Traitement non en cours"
            State.UPCOMING -> "Pas encore l'heure de la prise$nextDue"
            State.DONE -> "Les prises prévues aujourd'hui sont déjà faites$nextDue"
            // Names the time of the first missed occurrence when there is one; otherwise only
            // "Prise manquée" is shown.
            State.MISSED ->
                "Prise ${evaluation.missed.firstOrNull()?.let { "de ${it.scheduledAt.rel()} " }.orEmpty()}manquée$nextDue"
            // Ces états viennent d'un blocage, traité plus haut.
            else -> "Prise en dehors de la prescription de ${rule.title}"
        }
    }
}
