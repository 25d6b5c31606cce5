package fr.elvodex.core

import kotlinx.serialization.Serializable

/** Un événement du journal. */
@Serializable
sealed class Event {
    /**
     * Every subclass overrides these six; serialization tags each record with its subclass type.
     */
    abstract val id: String
    abstract val deviceId: String?   // appareil émetteur
    abstract val createdAt: Long
    abstract val regimenId: String
    abstract val actor: String
    abstract val actorName: String   // nom en clair de l'auteur
}
