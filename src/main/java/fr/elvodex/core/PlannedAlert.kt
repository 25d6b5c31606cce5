package fr.elvodex.core

import java.time.Instant

/**
 * Une alerte à déclencher ; [key] désigne l'occurrence (ou la cible) qu'elle rappelle.
 */
data class PlannedAlert(val at: Instant, val kind: AlertKind, val key: String)
