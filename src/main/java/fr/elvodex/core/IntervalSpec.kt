package fr.elvodex.core

import kotlinx.serialization.Serializable

/**
 * Interval between two consecutive takings, in minutes.
 * `dueBeforeMinutes` defaults to 30 min.
 */
@Serializable
data class IntervalSpec(
    val targetMinutes: Int,
    val dueBeforeMinutes: Int = 30,
)
