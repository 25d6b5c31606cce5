package fr.elvodex.core

/** Statut d'une occurrence pour un instant donné. */
enum class OccStatus { TAKEN, SKIPPED, UPCOMING, DUE, OVERDUE, MISSED }
