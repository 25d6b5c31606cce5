package fr.elvodex.core

import kotlinx.serialization.Serializable

/** Règle complète. */
@Serializable
data class Rule(
    val schema: Int = 1,
    val medication: String,
    val dose: Dose,
    val mode: Mode,
    /** Ex : "mal de tête". Texte libre. */
    val condition: String? = null,
    /** Instruction complémentaire. */
    val instructions: String? = null,
    val schedule: Schedule? = null,
    val interval: IntervalSpec? = null,
    val constraints: Constraints = Constraints(),
    val recording: Recording = Recording(),
    val notifications: Notifications = Notifications(),
    /** Plage de validité. */
    val startDate: String? = null,
    val endDate: String? = null,
) {
    /** Titre : "médicament dose". Ex : "Sucralfate 1 g". */
    val title: String
        get() = "$medication ${dose.label}"
}
