package fr.elvodex.core

import kotlinx.serialization.Serializable

/**
 * A version received from another source but rejected by the import gate.
 *
 * [id] / [version] identify the rejected version; [reason] says why.
 *
 * @property id the Rule id carried by the rejected version
 * @property version its version number
 * @property reason why it was rejected
 */
@Serializable
data class RejectedVersion(val id: String, val version: Int, val reason: String)
