/*
 * Records the cancellation of one intake, referenced by intakeId with a reason, as an Event tied
 * to a regimen and an actor.
 */
package fr.elvodex.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "cancel" identifies this Event subtype when events are encoded polymorphically.
 */
@Serializable
@SerialName("cancel")
data class IntakeCancelled(
    override val id: String,
    override val regimenId: String,
    override val createdAt: Long,
    override val deviceId: String?,
    override val actor: String,
    override val actorName: String,
    val intakeId: String,
    val reason: String,
) : Event()
