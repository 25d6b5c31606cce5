package fr.elvodex.core

import java.time.Instant

/** Une occurrence planifiée. */
data class Occurrence(
    val key: String,
    val scheduledAt: Instant,
    val windowStart: Instant,
    val windowEnd: Instant,
    val status: OccStatus,
    val intakeId: String? = null,
)
