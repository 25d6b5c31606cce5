package fr.elvodex.core

import kotlinx.serialization.Serializable

/**
 * Plage horaire journalière « HH:mm » ; [from] après [to] traverse minuit (ex. 22:00-06:00).
 */
@Serializable
data class TimeWindow(val from: String, val to: String)
