package fr.elvodex.core

import kotlinx.serialization.Serializable

/**
 * Type de prescription. Encoded by constant name, so renaming one breaks stored rules.
 */
@Serializable
enum class Mode {
    /** Horaires fixes ([Rule.schedule]). */
    SCHEDULED,

    /** Intervalle entre deux prises ([Rule.interval]). */
    INTERVAL,

    /** Si besoin. */
    PRN,
}
