/*
 * Defines a serializable enum of six entry modes, which kotlinx.serialization encodes by constant
 * name by default.
 */
package fr.elvodex.core

import kotlinx.serialization.Serializable

@Serializable
enum class EntryMode { ONE_TAP, CONFIRMED_OUT_OF_RULE, BACKDATED, MISSED_CONFIRMED, ON_BEHALF, FROM_NOTIFICATION }
