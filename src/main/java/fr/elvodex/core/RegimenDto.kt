package fr.elvodex.core

import kotlinx.serialization.Serializable

/**
 * Une version d'un traitement, telle que stockée et échangée.
 *
 * @property id identifiant stable du traitement, commun à toutes ses versions
 * @property version numéro de version, croissant
 * @property effectiveFrom instant (ms epoch) à partir duquel la version s'applique
 * @property authorName nom en clair de l'auteur de la version
 * @property reason motif de la modification
 * @property origin qui a écrit la version (ex. "patient")
 */
@Serializable
data class RegimenDto(
    val id: String,
    val version: Int,
    val status: RegimenStatus,
    val rule: Rule,
    /** Source de la prescription ; null : aucune. */
    val source: String?,
    val effectiveFrom: Long,
    val authorName: String,
    val reason: String,
    val origin: String,
)
