/*
 * Serializable release description; notes may be absent from the JSON and then decodes as null.
 */
package fr.elvodex.app

import kotlinx.serialization.Serializable

@Serializable
data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val sha256: String,
    val size: Long,
    val notes: String? = null,
)
