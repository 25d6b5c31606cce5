package fr.elvodex.core

/** Ton d'un libellé d'état : couleur et icône de la pastille. */
enum class Tone { GO, WAIT, LATE, CALM }
