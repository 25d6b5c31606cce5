package fr.elvodex.core

/**
 * Ce que la carte d'un traitement affiche (cf. [Labels.of]).
 *
 * @property intakeAction libellé du bouton de prise
 * @property canRecord true si le bouton de prise est proposé
 */
data class StateLabel(
    val tone: Tone,
    val headline: String,
    val intakeAction: String,
    val canRecord: Boolean,
    val lastIntake: String,
    val nextLabel: String,
    val nextText: String,
)
