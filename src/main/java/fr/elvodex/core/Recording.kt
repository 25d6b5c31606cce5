package fr.elvodex.core

import kotlinx.serialization.Serializable

/** Options de saisie des prises. */
@Serializable
data class Recording(
    val allowBackdate: Boolean = true,
    val maxBackdateMinutes: Int = 720,
    val caregiverCanRecord: Boolean = true,
)
