package fr.elvodex.app.ui

import fr.elvodex.core.Evaluation
import fr.elvodex.core.RegimenDto
import fr.elvodex.core.StateLabel

/**
 * Keeps a regimen, its evaluation and its state label together as one row.
 */
private data class Row3(val r: RegimenDto, val e: Evaluation, val label: StateLabel)
