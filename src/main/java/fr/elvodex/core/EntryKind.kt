package fr.elvodex.core

/** Nature d'une ligne de suivi. */
enum class EntryKind {
    /**
     * Declaration order sets each constant's ordinal and the order of entries.
     */
    TAKEN, TAKEN_OUT_OF_RULE, CANCELLED,
    PLANNED, DUE, OVERDUE, MISSED, SKIPPED, POSSIBLE
}
