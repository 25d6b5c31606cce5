/*
 * Holds serializable schedule settings: time strings, optional weekday numbers, and minute offsets
 * defaulting to 30 and 120.
 */
package fr.elvodex.core

import kotlinx.serialization.Serializable

@Serializable
data class Schedule(
    val times: List<String>,
    val daysOfWeek: List<Int>? = null,
    val dueBeforeMinutes: Int = 30,
    val dueAfterMinutes: Int = 120,
)
