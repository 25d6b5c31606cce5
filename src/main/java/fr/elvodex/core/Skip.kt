/*
 * Wraps a single occurrence key string; unlike its neighbours, it lacks @Serializable.
 */
package fr.elvodex.core

data class Skip(val occurrenceKey: String)
