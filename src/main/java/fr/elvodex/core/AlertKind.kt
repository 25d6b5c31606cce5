/*
 * Four alert kinds, from before the due time to available again.
 */
package fr.elvodex.core

enum class AlertKind {
    BEFORE_DUE,
    AT_DUE,
    LATE,
    AVAILABLE_AGAIN,
}
