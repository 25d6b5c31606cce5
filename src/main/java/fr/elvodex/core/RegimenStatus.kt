package fr.elvodex.core

import kotlinx.serialization.Serializable

/**
 * Statut d'une version de traitement ; seul ACTIVE est évalué par le moteur.
 */
@Serializable
enum class RegimenStatus { ACTIVE, PAUSED, ENDED }
