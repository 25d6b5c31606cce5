package fr.elvodex.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Event recording that a dose was administered.
 *
 * It carries the denormalised [medication] and [doseLabel] alongside the dose.
 *
 * - [takenAt] is the administration instant; [recordedTz] its wall-clock time zone.
 * - [entryMode] tells how the intake was entered.
 * - [outOfRuleReason] and [occurrenceKey] are optional and default to null.
 */
@Serializable
@SerialName("intake")
data class IntakeRecorded(
    override val id: String,
    override val regimenId: String,
    override val createdAt: Long,
    override val deviceId: String?,
    override val actor: String,
    override val actorName: String,
    val regimenVersion: Int,
    val medication: String,
    val doseLabel: String,
    val takenAt: Long,
    val recordedTz: String,
    val entryMode: EntryMode,
    val ruleState: String,
    val outOfRule: Boolean,
    val outOfRuleReason: String? = null,
    val occurrenceKey: String? = null,
) : Event()
