package fr.elvodex.core

import java.time.Instant

/** État d'une prise à un instant donné (ce que l'écran affiche). */
data class Evaluation(
    val state: State,
    /** La dernière prise ; null s'il n'y en a pas. */
    val lastIntake: Intake?,
    /** Instant à partir duquel une nouvelle prise est permise ; null : sans objet. */
    val nextAllowedAt: Instant?,
    /** Instant de la prochaine occurrence attendue ; null : sans objet. */
    val nextDueAt: Instant?,
    val current: Occurrence?,
    val missed: List<Occurrence>,
    val blocks: List<Block>,
    val occurrencesToday: List<Occurrence>,
    val countToday: Int,
    /** Retard en minutes de l'occurrence courante ; null si sans objet. */
    val lateMinutes: Long?,
) {
    /** Une confirmation est exigée si des blocages ont été levés,
     *  ou si l'état n'est ni DUE, ni OVERDUE, ni AVAILABLE. */
    val requiresConfirmation: Boolean
        get() = blocks.isNotEmpty() || state !in setOf(State.DUE, State.OVERDUE, State.AVAILABLE)
}
