/*
 * Serializable reply to a push: accepted entries, server time, and regimen lists that default to
 * empty when absent.
 */
package fr.elvodex.core

import kotlinx.serialization.Serializable

@Serializable
data class PushResponse(
    val accepted: List<String>,
    val serverTime: Long,
    val acceptedRegimens: List<String> = emptyList(),
    val rejectedRegimens: List<RejectedVersion> = emptyList(),
)
