/*
 * Serializable authentication result; no field has a default, so decoding fails if any field is
 * missing.
 */
package fr.elvodex.core

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val accountId: String,
    val deviceId: String,
    val token: String,
    val email: String,
    val name: String,
    val timezone: String,
)
