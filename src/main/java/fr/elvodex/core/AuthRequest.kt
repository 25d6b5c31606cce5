/*
 * Serializable login input; an omitted name or timezone decodes as null.
 */
package fr.elvodex.core

import kotlinx.serialization.Serializable

@Serializable
data class AuthRequest(
    val email: String,
    val password: String,
    val deviceName: String,
    val name: String? = null,
    val timezone: String? = null,
)
