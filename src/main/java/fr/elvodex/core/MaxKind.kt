package fr.elvodex.core

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a constant breaks stored data.
 */
@Serializable
enum class MaxKind {
    /** Glissante sur [MaxCount.periodMinutes] minutes. */
    ROLLING,

    /** Par jour calendaire. */
    CALENDAR_DAY,
}
