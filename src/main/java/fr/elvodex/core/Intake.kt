package fr.elvodex.core

import java.time.Instant

/** Une prise du journal : son horodatage *réel* et son statut hors-règle. */
data class Intake(val id: String, val takenAt: Instant, val outOfRule: Boolean = false)
