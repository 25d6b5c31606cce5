/*
 * Groups one regimen's takes, cancellations and skips. It turns them into the engine's Intake and
 * Skip inputs, and drops every take whose id has a cancellation.
 */
package fr.elvodex.core

import java.time.Instant

/**
 * Les événements d'un traitement, triés par [Projection].
 *
 * @property cancels annulations indexées par l'id de la prise annulée
 */
data class RegimenEvents(
    val takes: List<IntakeRecorded>,
    val cancels: Map<String, IntakeCancelled>,
    val skips: List<OccurrenceSkipped>,
) {
    /** Les prises vues par le moteur : une prise annulée ne compte plus. Keeps the order of [takes]. */
    fun engineIntakes(): List<Intake> = takes
        .filter { it.id !in cancels }
        .map { Intake(it.id, Instant.ofEpochMilli(it.takenAt), it.outOfRule) }

    /**
     * Only the occurrence key is passed on; the reason and author of the skip are dropped.
     */
    fun engineSkips(): List<Skip> = skips.map { Skip(it.occurrenceKey) }
}
