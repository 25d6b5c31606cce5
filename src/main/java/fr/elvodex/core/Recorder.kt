package fr.elvodex.core

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/**
 * Assemblage des événements à partir de la projection courante.
 *
 * Le contrôle hors règle est évalué **à la date de la prise** : signaler une
 * prise vieille de deux jours est donc évalué contre l'occurrence vécue alors,
 * pas contre « maintenant ».
 */
object Recorder {

    /** Évaluation correspondante puis motif hors règle éventuel (sinon null). */
    fun check(
        p: Projection,
        regimen: RegimenDto,
        takenAt: Instant,
        now: Instant,
        zone: ZoneId,
    ): Pair<Evaluation, String?> {
        val events = p.events(regimen.id)
        // Les prises postérieures ne comptent pas dans l'évaluation (saisie après-coup).
        val kept = events.engineIntakes().filterNot { it.takenAt.isAfter(takenAt) }
        // Évaluation à la date de la prise, ancrée sur le début du traitement.
        var evaluation = Engine.evaluate(
            regimen.rule,
            kept,
            events.engineSkips(),
            takenAt,
            zone,
            p.since(regimen.id),
        )
        if (regimen.status != RegimenStatus.ACTIVE) {
            // Only the state is overridden. requiresConfirmation still comes from the engine, so
            // an inactive regimen can still produce a reason.
            evaluation = evaluation.copy(state = State.INACTIVE)
        }
        var reason = if (evaluation.requiresConfirmation) {
            // The reason is worded against now, while the evaluation itself is taken at takenAt.
            OutOfRule.reason(regimen.rule, evaluation, now, zone)
        } else null
        // Garde-fou d'intervalle minimal : une prise trop rapprochée de la prise
        // SUIVANTE devient un motif hors règle confirmable.
        val minInterval = regimen.rule.constraints.minIntervalMinutes
        // This check runs only when the rule raised no reason, and it looks at the next intake
        // only, never the previous one.
        if (reason == null && minInterval != null) {
            // La première prise postérieure trouvée est la prise suivante.
            val next = events.engineIntakes().firstOrNull { it.takenAt.isAfter(takenAt) }
            // toMinutes() truncates, so with a 90-minute minimum a gap of 89 min 59 s counts as 89
            // and is flagged. A later intake at the very same instant is not "after", so it is
            // never compared.
            if (next != null && Duration.between(takenAt, next.takenAt).toMinutes() < minInterval) {
                reason = "Prise trop rapprochée de celle de ${Describe.time(next.takenAt, zone)} : " +
                    "minimum ${Describe.duration(minInterval)} entre les prises"
            }
        }
        return evaluation to reason
    }

    /**
     * Enregistre une prise, conforme ou hors règle **confirmé**.
     */
    fun intake(
        p: Projection,
        regimen: RegimenDto,
        takenAt: Instant,
        now: Instant,
        zone: ZoneId,
        mode: EntryMode,
        actor: String,
        actorName: String,
        deviceId: String?,
        occurrenceKey: String? = null,
    ): IntakeRecorded {
        val (evaluation, reason) = check(p, regimen, takenAt, now, zone)
        val events = p.events(regimen.id)

        // Ancrer la prise sur une occurrence du calendrier, sauf clé fournie.
        val anchoredKey = occurrenceKey ?: Engine.occurrenceKeyFor(
            regimen.rule, events.engineIntakes(), events.engineSkips(), takenAt, zone,
        )

        // A reason marks the intake as a supposition in every mode except MISSED_CONFIRMED. In
        // that mode the reason is dropped and the stored reason is null.
        val onSupposition = reason != null && mode != EntryMode.MISSED_CONFIRMED
        return IntakeRecorded(
            UUID.randomUUID().toString(),
            regimen.id,
            now.toEpochMilli(),
            deviceId,
            actor,
            actorName,
            regimen.version,
            regimen.rule.medication,
            regimen.rule.dose.label,
            takenAt.toEpochMilli(),
            zone.id,
            if (onSupposition && mode == EntryMode.ONE_TAP) {
                // Only ONE_TAP is rewritten to CONFIRMED_OUT_OF_RULE. Other modes keep their own
                // value even when the intake is a supposition.
                EntryMode.CONFIRMED_OUT_OF_RULE
            } else mode,
            evaluation.state.name,
            onSupposition,
            if (onSupposition) reason else null,
            anchoredKey,
        )
    }

    /** Annule une prise erronée. */
    fun cancel(
        intake: IntakeRecorded,
        reason: String,
        now: Instant,
        actor: String,
        actorName: String,
        deviceId: String?,
    ): IntakeCancelled = IntakeCancelled(
        UUID.randomUUID().toString(),
        intake.regimenId,
        now.toEpochMilli(),
        deviceId,
        actor,
        actorName,
        intake.id,
        reason,
    )

    /**
     * Enregistre l'abandon **volontaire** d'une occurrence.
     */
    fun skip(
        regimenId: String,
        occurrenceKey: String,
        reason: String,
        now: Instant,
        actor: String,
        actorName: String,
        deviceId: String?,
    ): OccurrenceSkipped = OccurrenceSkipped(
        UUID.randomUUID().toString(),
        regimenId,
        now.toEpochMilli(),
        deviceId,
        actor,
        actorName,
        occurrenceKey,
        reason,
    )
}
