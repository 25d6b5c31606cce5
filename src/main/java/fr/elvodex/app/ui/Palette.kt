package fr.elvodex.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Jeux de couleurs de l'interface, dont les couleurs des tons GO/WAIT/LATE/CALM.
 */
data class Palette(
    val ground: Color,
    val card: Color,
    val ink: Color,
    val muted: Color,
    val line: Color,
    // GO
    val go: Color,
    val goInk: Color,
    val goSoft: Color,
    // WAIT
    val waitInk: Color,
    val waitSoft: Color,
    // LATE
    val late: Color,
    val lateInk: Color,
    val lateSoft: Color,
    // CALM
    val calmInk: Color,
    val calmSoft: Color,
    // Inverse
    val inverse: Color,
    val onInverse: Color,
)
