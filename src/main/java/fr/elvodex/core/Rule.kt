package fr.elvodex.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Kotlinx Json instance shared by JSON (de)serialization: unknown keys are ignored, defaults are
 * encoded and null values are written out (a null stays null, even where the default is not).
 */
val RuleJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/** Rule → JSON. */
fun Rule.toJson(): String = RuleJson.encodeToString(Rule.serializer(), this)

/** JSON → Rule. */
fun ruleFromJson(json: String): Rule = RuleJson.decodeFromString(Rule.serializer(), json)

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
