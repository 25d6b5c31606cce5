/*
 * Lists ten states whose ordinals follow this declaration order, from DUE to INACTIVE.
 */
package fr.elvodex.core

enum class State {
    DUE, OVERDUE, AVAILABLE, TOO_SOON, LIMIT_REACHED, OUTSIDE_WINDOW, UPCOMING, DONE, MISSED, INACTIVE,
}
