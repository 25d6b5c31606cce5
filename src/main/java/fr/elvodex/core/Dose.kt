/*
 * Holds a serializable dose: a numeric value paired with its unit string and a label.
 */
package fr.elvodex.core

import kotlinx.serialization.Serializable

@Serializable
data class Dose(
    val value: Double,
    val unit: String,
    val label: String,
)
