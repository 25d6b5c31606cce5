/*
 * Provides the app's visual theme and a set of styled building blocks. MedTheme chooses the dark
 * or light palette from the system setting and publishes it through LocalPalette. It also maps a
 * few palette colors into the Material color scheme and multiplies the system font scale by
 * textScale. Every component below reads LocalPalette.current, so it needs to run inside MedTheme
 * to follow dark mode; outside it, components fall back to LightPalette. The soft and inkOf
 * functions turn each state tone into a tinted background and a readable foreground, and Pill
 * combines them with an icon and a word.
 */
package fr.elvodex.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.elvodex.core.Tone

// ═══════════════════════════════════════════════════════════════════
//  Thème – en clair ET en sombre
//
//  Deux palettes complètes. Le choix suit le réglage du téléphone.
//
//  Le signal passe par DEUX voies à la fois – couleur ET icône.
// ═══════════════════════════════════════════════════════════════════

// ── Palette claire ──────────────────────────────────────────────────
val LightPalette = Palette(
    Color(0xFFF4F1EA), Color(0xFFFDFCF8), Color(0xFF22261F),
    Color(0xFF5E6458), Color(0xFFE6E1D6),
    // "C'est l'heure" → vert
    Color(0xFF4F6B3F), Color(0xFF34492A), Color(0xFFE3EAD8),
    // "Bientôt" → ambre
    Color(0xFF6E4A0E), Color(0xFFF3E7CC),
    // "En retard" / stock → corail
    Color(0xFFA3412B), Color(0xFF8A3320), Color(0xFFF5DDD5),
    // "Fait" / au calme
    Color(0xFF4A4F45), Color(0xFFECEAE3),
    Color(0xFF22261F), Color(0xFFF4F1EA),
)

// ── Palette sombre ──────────────────────────────────────────────────
val DarkPalette = Palette(
    Color(0xFF171915), Color(0xFF21241F), Color(0xFFEDEBE4),
    Color(0xFFA9AEA2), Color(0xFF34382F),

    // Les familles s'échangent : le "soft" devient le fond tinté, l'"ink" la couleur lisible.
    Color(0xFF8FB079), Color(0xFFB9D3A6), Color(0xFF2B3626),
    Color(0xFFE6C27E), Color(0xFF3A3020),
    Color(0xFFE08A72), Color(0xFFF0A893), Color(0xFF42261F),
    Color(0xFFC9CCC2), Color(0xFF2C2F29),
    Color(0xFFEDEBE4), Color(0xFF171915),
)

/**
 * A static local recomposes the whole subtree under its provider when the value changes, not only
 * the readers. Its default, LightPalette, is what any code sees when it reads the palette outside
 * MedTheme.
 */
val LocalPalette = staticCompositionLocalOf { LightPalette }

@Composable
fun MedTheme(textScale: Float, content: @Composable () -> Unit) {
    // This is read during composition, so toggling the phone's dark mode recomposes the theme and
    // swaps palette and scheme together.
    val dark = isSystemInDarkTheme()
    val p = if (dark) DarkPalette else LightPalette

    // Both branches set the same five roles. Picking darkColorScheme or lightColorScheme only
    // changes the defaults for every Material role not set here.
    val colors = if (dark) darkColorScheme(
        primary = p.go, background = p.ground, onBackground = p.ink, surface = p.card, onSurface = p.ink,
    ) else lightColorScheme(
        primary = p.go, background = p.ground, onBackground = p.ink, surface = p.card, onSurface = p.ink,
    )
    // Agrandit le texte en multipliant l'échelle de police du système.
    val density = LocalDensity.current
    // The screen density is kept and only fontScale is multiplied, so sp text grows while dp sizes
    // stay fixed. For example, a system fontScale of 1.15 with textScale 1.2 gives 1.38, so a
    // 17.sp label draws as about 23.5 sp would at scale 1.
    CompositionLocalProvider(
        LocalPalette provides p,
        LocalDensity provides Density(density.density, density.fontScale * textScale),
    ) {
        // MaterialTheme sits inside the provider, so Material components also see the scaled
        // density and the chosen palette.
        MaterialTheme(colorScheme = colors) {
            // The Surface paints the ground color and sets ink as the default content color, so
            // Text without an explicit color uses ink.
            Surface(color = p.ground, contentColor = p.ink) { content() }
        }
    }
}

/** Teinte douce d'un état. */
fun Palette.soft(t: Tone): Color = when (t) {
    // With no else branch, every Tone value has to be listed, so adding a tone means giving it a
    // soft color here before the code compiles.
    Tone.GO -> goSoft; Tone.WAIT -> waitSoft; Tone.LATE -> lateSoft; Tone.CALM -> calmSoft
}
/**
 * This is the foreground partner of soft. Pill draws its icon and its word in this color on top of
 * the soft fill.
 */
fun Palette.inkOf(t: Tone): Color = when (t) {
    Tone.GO -> goInk; Tone.WAIT -> waitInk; Tone.LATE -> lateInk; Tone.CALM -> calmInk
}

// ── Icône vectorielle teintée ───────────────────────────────────────

@Composable
fun Icon(v: ImageVector, tint: Color, size: Int = 20) {
    // A null contentDescription marks the icon as decorative for accessibility services. The tint
    // filter recolors the vector's drawn pixels and keeps their transparency.
    Image(v, contentDescription = null, modifier = Modifier.size(size.dp), colorFilter = ColorFilter.tint(tint))
}

/** Petite pastille d'état : couleur + icône + mot (triple encodage). */
@Composable
fun Pill(tone: Tone, text: String) {
    // A 999.dp corner radius is larger than half of any realistic pill height, so both ends come
    // out fully round.
    val p = LocalPalette.current
    Row(
        modifier = Modifier.background(p.soft(tone), RoundedCornerShape(999.dp)).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.forTone(tone), p.inkOf(tone), 18)
        Text(text, color = p.inkOf(tone), fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

/** Gros bouton vert. */
@Composable
fun BigButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // When disabled, the button keeps the same green at half alpha with white text, instead of
    // Material's default grey.
    val p = LocalPalette.current
    Button(
        onClick = onClick, modifier = Modifier.fillMaxWidth().heightIn(min = 76.dp),
        enabled = enabled, shape = RoundedCornerShape(22.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = p.go, contentColor = Color.White,
            disabledContainerColor = p.go.copy(alpha = .5f), disabledContentColor = Color.White,
        ),
    ) { Text(text, fontSize = 24.sp, fontWeight = FontWeight.Bold) }
}

/** Bouton calme, pour les actions secondaires. */
@Composable
fun SoftButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    val p = LocalPalette.current
    // Only the content color is overridden, so the container keeps the outlined button's default.
    // The 2.dp border uses the palette's line color.
    OutlinedButton(
        onClick = onClick, modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp),
        enabled = enabled, shape = RoundedCornerShape(22.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = p.calmInk),
        border = BorderStroke(2.dp, p.line),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
    ) { Text(text, fontSize = 19.sp, fontWeight = FontWeight.SemiBold) }
}

/** Grand bouton sombre. */
@Composable
fun DarkButton(text: String, onClick: () -> Unit) {
    // There is no enabled parameter, so this button is always clickable.
    val p = LocalPalette.current
    Button(
        onClick = onClick, modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp),
        shape = RoundedCornerShape(22.dp),
        colors = ButtonDefaults.buttonColors(containerColor = p.inverse, contentColor = p.onInverse),
    ) { Text(text, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
}

/** Espace vertical. */
@Composable fun Gap(h: Int) = Spacer(Modifier.padding(top = h.dp))

/** Espace horizontal. */
@Composable fun HGap(w: Int) = Spacer(Modifier.width(w.dp))

/** Carte. */
@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val p = LocalPalette.current
    // The caller's modifier is applied first, so any outer padding it carries sits outside the
    // card. The background comes before the 22.dp padding, so the card color fills the inner
    // spacing.
    Box(
        modifier = modifier.fillMaxWidth()
            .background(p.card, RoundedCornerShape(28.dp)).padding(22.dp),
    ) { content() }
}
