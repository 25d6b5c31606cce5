/*
 * Builds a small set of 24×24 outline icons once, as properties of a singleton object. Each
 * property passes a block of path commands to the private icon helper, which turns it into an
 * ImageVector with a round black stroke 2.5 wide and no fill. forTone maps each Tone to one of
 * these icons.
 */
package fr.elvodex.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp
import fr.elvodex.core.Tone

/**
 * Petit jeu d'icônes maison en vecteur (trait 2,5, 24×24), dessinées au trait noir.
 */
object Icons {
    /** Coche simple. */
    val check: ImageVector = icon("check") {
        moveTo(20f, 6f); lineTo(9f, 17f); lineTo(4f, 12f)
    }

    /** Cercle cochée. */
    val circleCheck: ImageVector = icon("circle-check") {
        // The circle is drawn as two large-arc halves, (21,12) to (3,12) and back, because a
        // single arc whose start and end points are the same draws nothing.
        moveTo(21f, 12f); arcTo(9f, 9f, 0f, true, true, 3f, 12f); arcTo(9f, 9f, 0f, true, true, 21f, 12f)
        moveTo(8f, 12f); lineTo(11f, 15f); lineTo(16f, 9f)
    }

    /** Horloge. */
    val clock: ImageVector = icon("clock") {
        moveTo(21f, 12f); arcTo(9f, 9f, 0f, true, true, 3f, 12f); arcTo(9f, 9f, 0f, true, true, 21f, 12f)
        moveTo(12f, 7f); lineTo(12f, 12f); lineTo(15f, 14f)
    }

    /** Cercle avec point d'exclamation. */
    val alert: ImageVector = icon("alert") {
        moveTo(21f, 12f); arcTo(9f, 9f, 0f, true, true, 3f, 12f); arcTo(9f, 9f, 0f, true, true, 21f, 12f)
        moveTo(12f, 8f); lineTo(12f, 13f)
        // This 0.01-long segment shows up as a dot only because the round line cap adds a
        // half-width cap at each end.
        moveTo(12f, 17f); lineTo(12.01f, 17f)
    }

    /** Calendrier. */
    val calendar: ImageVector = icon("calendar") {
        // Outline of a rounded rectangle from (4,5) to (20,20) with corners of radius 3. The later
        // strokes add a rule at y=10 and two tabs that rise above the top edge.
        moveTo(7f, 5f); lineTo(17f, 5f); arcTo(3f, 3f, 0f, false, true, 20f, 8f)
        lineTo(20f, 17f); arcTo(3f, 3f, 0f, false, true, 17f, 20f); lineTo(7f, 20f)
        arcTo(3f, 3f, 0f, false, true, 4f, 17f); lineTo(4f, 8f); arcTo(3f, 3f, 0f, false, true, 7f, 5f)
        moveTo(4f, 10f); lineTo(20f, 10f)
        moveTo(9f, 3f); lineTo(9f, 7f)
        moveTo(15f, 3f); lineTo(15f, 7f)
    }

    /** Nuage barré. */
    val cloud: ImageVector = icon("cloud-off") {
        // barre oblique puis contour du nuage
        moveTo(3f, 3f); lineTo(21f, 21f)
        moveTo(18f, 18f); lineTo(7f, 18f); arcTo(4f, 4f, 0f, false, true, 6f, 10.1f)
        moveTo(9f, 6.3f); arcTo(6f, 6f, 0f, false, true, 17.9f, 10f); arcTo(4f, 4f, 0f, false, true, 21f, 16f)
    }

    /**
     * The viewport and the size are both 24, so one path unit equals 1 dp. With fill set to null
     * the inside stays transparent and only the stroke is drawn.
     */
    private fun icon(name: String, block: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).addPath(
            pathData = PathBuilder().apply(block).nodes,
            fill = null, // sera stroke, pas fill
            fillAlpha = 1f,
            stroke = SolidColor(Color.Black),
            strokeAlpha = 1f,
            strokeLineWidth = 2.5f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ).build()

    /**
     * Ton de badge → icône.
     */
    fun forTone(t: Tone): ImageVector = when (t) {
        // The when has no else branch, so each new Tone value needs its own branch here for this
        // to compile.
        Tone.GO -> circleCheck
        Tone.WAIT -> clock
        Tone.LATE -> alert
        Tone.CALM -> calendar
    }
}
