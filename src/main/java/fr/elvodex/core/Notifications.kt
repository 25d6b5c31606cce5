package fr.elvodex.core

import kotlinx.serialization.Serializable

/**
 * Paramètres de notification d'un traitement.
 */
@Serializable
data class Notifications(
    val beforeDueMinutes: Int? = 10,        // X min avant l'heure prévue (null = aucun)
    val atDue: Boolean = true,              // rappel à l'heure
    val lateMinutes: List<Int> = listOf(30, 90), // rappels après
    val whenAvailable: Boolean = false,     // quand « maintenant possible »
    val caregiverOnMissed: Boolean = true,
    val caregiverOnOutOfRule: Boolean = true,
    val critical: Boolean = false,          // = alarme
)
