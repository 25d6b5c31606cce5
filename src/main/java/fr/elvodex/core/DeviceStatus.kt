package fr.elvodex.core

import kotlinx.serialization.Serializable

/** État de l'appareil : autorisations, version de l'application, fuseau horaire et événements en attente. */
@Serializable
data class DeviceStatus(
    val notificationsEnabled: Boolean,
    val exactAlarmsAllowed: Boolean,
    val batteryUnrestricted: Boolean,
    val appVersion: String,
    val timezone: String,
    val pendingEvents: Int,
)
