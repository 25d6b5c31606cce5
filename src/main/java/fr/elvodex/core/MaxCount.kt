package fr.elvodex.core

import kotlinx.serialization.Serializable

/** Nombre maximal de prises prescrit. */
@Serializable
data class MaxCount(
    val count: Int,
    val kind: MaxKind,
    /** Fenêtre en minutes pour [MaxKind.ROLLING]. */
    val periodMinutes: Int? = null,
)
