package fr.elvodex.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Abandon volontaire d'une occurrence, désignée par sa clé (cf. [Occurrence.key]).
 * Encoded under the "skip" serial name.
 */
@Serializable
@SerialName("skip")
data class OccurrenceSkipped(
    override val id: String,
    override val regimenId: String,
    override val createdAt: Long,
    override val deviceId: String?,
    override val actor: String,
    override val actorName: String,
    val occurrenceKey: String,
    val reason: String,
) : Event()
