/*
 * Pairs an Event with a Long sequence number in one serializable value.
 */
package fr.elvodex.core

import kotlinx.serialization.Serializable

@Serializable
data class SeqEvent(val seq: Long, val event: Event)
