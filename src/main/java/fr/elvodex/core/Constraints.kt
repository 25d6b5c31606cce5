/*
 * Serializable limits; every field has a default, so omitted fields decode as null or empty.
 */
package fr.elvodex.core

import kotlinx.serialization.Serializable

@Serializable
data class Constraints(
    val minIntervalMinutes: Int? = null,
    val maxCounts: List<MaxCount> = emptyList(),
    val allowedWindow: TimeWindow? = null,
)
