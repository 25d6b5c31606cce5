/*
 * Shared helpers for the app's UI tests. One launches MainActivity as the launcher would, with
 * notification permission already granted. Another returns the Patient that the app displays. The
 * last lists every text on screen.
 */
package fr.elvodex.app

import android.Manifest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Démarre l'app comme son lanceur : MainActivity, par MedApp ; les notifications sont permises. */
fun launchApp(): ActivityScenario<MainActivity> {
    // Granted before the activity starts, so the app runs with notifications allowed.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Le patient de l'app en cours (celui que MainActivity affiche). */
fun patient(): Patient = MedApp.patient(RuntimeEnvironment.getApplication())

/** Les textes que l'écran affiche, dans l'ordre de l'arbre. */
fun ComposeTestRule.screenTexts(): List<String> {
    // Depth first: a node's own texts come first, then its children's, in tree order.
    fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }
    // Uses the unmerged tree, so texts merged into a parent are still read one by one. Every root
    // is included, dialogs as well.
    return onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { texts(it) }
}
