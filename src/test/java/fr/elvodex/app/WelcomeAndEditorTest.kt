/*
 * Holds the helpers shared by the app tests and checks the welcome screen and the medication
 * editor. prn builds a PRN rule whose dose unit is the last word of the label, field finds an
 * editable node by its label and scrolls to it, and tap scrolls, clicks and waits for idle so the
 * next assertion sees the recomposed screen. The tests check that a blank name keeps Commencer
 * disabled and that the saved name is trimmed, that the editor parses free-form times and
 * durations, that it blocks on a duplicate time but only warns about overlapping ones, and that
 * editing stores a new version.
 */
package fr.elvodex.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import fr.elvodex.core.Constraints
import fr.elvodex.core.Describe
import fr.elvodex.core.Dose
import fr.elvodex.core.Mode
import fr.elvodex.core.RegimenStatus
import fr.elvodex.core.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule as JRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

/** Un traitement « si besoin » avec un intervalle minimum. */
internal fun prn(name: String, label: String, minMinutes: Int) =
    Rule(medication = name, dose = Dose(1.0, label.substringAfterLast(' '), label), mode = Mode.PRN, constraints = Constraints(minIntervalMinutes = minMinutes))

/** Le champ de saisie dont l'étiquette est [label]. */
internal fun ComposeTestRule.field(label: String): SemanticsNodeInteraction =
    onNode(hasSetTextAction() and hasText(label, substring = true)).performScrollTo()

/** Clique le texte visible [text], après l'avoir fait défiler à l'écran. */
internal fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    // Scrolling first reaches buttons below the fold of the 640dp-high screen; with substring left
    // false, the text has to match exactly.
    onNodeWithText(text, substring = substring).performScrollTo().performClick()
    // Waits until the click's recomposition and pending work are done before the caller asserts.
    waitForIdle()
}

/** Accueil, ajout d'un médicament, modification et pause. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // même bac à sable que StartTest : un seul runtime natif par JVM
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WelcomeAndEditorTest {
    @get:JRule val compose = createEmptyComposeRule()

    @Test
    fun welcomeNeedsANameThenOpensToday() {
        launchApp().use {
            compose.tap("J'ai déjà un compte")
            compose.onNodeWithText("Retrouvez vos médicaments et votre historique sur ce téléphone.").assertExists()
            compose.tap("‹ Retour")

            val start = compose.onNodeWithText("Commencer")
            start.assertIsNotEnabled()
            // Three spaces leave the button disabled, so a name must contain more than whitespace.
            compose.field("Votre prénom").performTextInput("   ")
            start.assertIsNotEnabled()
            // The padded " Marie " enables the button and is saved trimmed, as the name assertion
            // below shows.
            compose.field("Votre prénom").performTextReplacement(" Marie ")
            start.assertIsEnabled().performClick()
            compose.waitForIdle()

            assertEquals("Marie", patient().patientName)
            compose.onNodeWithText("Marie").assertExists()
            compose.onNodeWithText("Aucun médicament en cours.").assertExists()
        }
    }

    @Test
    fun addMedicationShowsErrorsAndWarningsThenSaves() {
        patient().start("Marie")
        launchApp().use {
            compose.tap("Ajouter un médicament")
            compose.onNodeWithText("Nouveau médicament").assertExists()
            compose.field("Nom du médicament").performTextInput("Paracétamol")
            compose.field("Dose affichée").performTextInput("500 mg")
            // "8h" and "8:00" both parse to 08:00, which produces the duplicate error.
            compose.field("Horaires, séparés").performTextInput("8h, 8:00")
            // "4h" is stored as 240 minutes, as checked after saving.
            compose.field("Intervalle minimum").performTextInput("4h")

            // Deux fois la même heure : l'erreur s'affiche et bloque l'enregistrement.
            compose.onNodeWithText("Un horaire est présent deux fois.").performScrollTo().assertExists()
            compose.onNodeWithText("Enregistrer").performScrollTo().assertIsNotEnabled()

            // Deux heures proches : un simple avertissement, l'enregistrement reste possible.
            compose.field("Horaires, séparés").performTextReplacement("8h, 9")
            compose.onNodeWithText("Un horaire est présent deux fois.").assertDoesNotExist()
            compose.onNodeWithText("se chevauchent", substring = true).performScrollTo().assertExists()
            compose.onNodeWithText("Enregistrer").performScrollTo().assertIsEnabled()
            compose.tap("Enregistrer")

            compose.onNodeWithText("Paracétamol 500 mg").assertExists()
            val saved = patient().store.regimens().single()
            assertEquals(1, saved.version)
            // Stored times are normalised to HH:mm, whatever form was typed.
            assertEquals(listOf("08:00", "09:00"), saved.rule.schedule?.times)
            assertEquals(240, saved.rule.constraints.minIntervalMinutes)
            assertEquals("500 mg" to "mg", saved.rule.dose.label to saved.rule.dose.unit)
        }
    }

    @Test
    fun editingAndPausingStoresANewVersionAndLeavesToday() {
        patient().start("Marie")
        val rule = prn("Ibuprofène", "200 mg", 360)
        // The regimen starts at version 1, so the paused edit below must become version 2.
        patient().saveRegimen(null, rule, RegimenStatus.ACTIVE, null, "Ajout")
        launchApp().use {
            compose.onNodeWithText("Ibuprofène 200 mg").assertExists()
            compose.tap("Mes médicaments")
            // The expected text comes from Describe.ruleSummary, so the list and the assertion
            // share one wording.
            compose.onNodeWithText(Describe.ruleSummary(rule)).assertExists()
            compose.tap("Ibuprofène 200 mg")

            compose.onNodeWithText("Modifier le médicament").assertExists()
            compose.tap("En pause")
            compose.tap("Enregistrer")

            compose.onNodeWithText("Aucun médicament en cours.").assertExists()
            compose.onNodeWithText("Ibuprofène 200 mg").assertDoesNotExist()
            // projection().current keeps one entry per regimen, its latest version, which here is
            // paused with the rule unchanged.
            val latest = patient().projection().current.single()
            assertEquals(2, latest.version)
            assertEquals(RegimenStatus.PAUSED, latest.status)
            assertEquals(rule, latest.rule)
            assertTrue(patient().active().isEmpty())
        }
    }
}
