/*
 * Bundles one pull's payload: sequenced events, latest sequence, regimen versions, timezone, name
 * and server time.
 */
package fr.elvodex.core

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates this class's encoder and decoder.
 */
@Serializable
data class PullResponse(
    val events: List<SeqEvent>,
    val latestSeq: Long,
    val regimens: List<RegimenDto>,
    val timezone: String,
    val name: String,
    val serverTime: Long,
)
