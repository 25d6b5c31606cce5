/*
 * Sealed variants describing a block, each carrying the instant it lasts until, readable without
 * matching the variant.
 */
package fr.elvodex.core

import java.time.Instant

sealed interface Block {
    val until: Instant

    data class MinInterval(override val until: Instant, val minutes: Int) : Block
    data class MaxReached(override val until: Instant, val max: MaxCount) : Block
    data class OutsideWindow(override val until: Instant, val window: TimeWindow) : Block
}
