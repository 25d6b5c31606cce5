package fr.elvodex.core

import kotlinx.serialization.Serializable

/**
 * Events and clientTime are required; device and regimens may be omitted and take their defaults.
 */
@Serializable
data class PushRequest(
    val events: List<Event>,
    val device: DeviceStatus? = null,
    val clientTime: Long,
    // Versions de régime que cet appareil envoie.
    val regimens: List<RegimenDto> = emptyList(),
)
