package fr.elvodex.core

import kotlinx.serialization.json.Json

/**
 * Kotlinx Json instance shared by JSON (de)serialization: unknown keys are ignored, defaults are
 * encoded and null values are left out (absent key = null).
 */
val RuleJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    // A null property is left out of the output, and a missing key for a nullable property decodes
    // as null.
    explicitNulls = false
}

/** Rule → JSON. */
fun Rule.toJson(): String = RuleJson.encodeToString(Rule.serializer(), this)

/** JSON → Rule. */
fun ruleFromJson(json: String): Rule = RuleJson.decodeFromString(Rule.serializer(), json)
