/*
 * Walks the app update flow from the settings screen against StubServer: no update, an offered
 * release with its notes, a missing install permission, a file whose hash no longer matches, a
 * download with rising progress, an aborted install, a successful one, and no offer once that
 * version is installed. StubServer serves the release.json and app.apk found in releaseDir, so
 * each step rewrites those files before tapping. The test plays the package installer itself,
 * sending status intents to the activity through onNewIntent. Updater's state is shared by the
 * whole process, so it is reset before the app starts.
 */
package fr.elvodex.app

import android.content.Intent
import android.content.pm.PackageInstaller.EXTRA_STATUS
import android.content.pm.PackageInstaller.STATUS_FAILURE_ABORTED
import android.content.pm.PackageInstaller.STATUS_SUCCESS
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.platform.app.InstrumentationRegistry
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import fr.elvodex.stub.StubServer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule as JRule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

/** La mise à jour de l'app depuis les réglages, contre le serveur de remplacement. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class UpdateTest {
    @get:JRule val compose = createEmptyComposeRule()
    @get:JRule val tmp = TemporaryFolder()

    /**
     * Each outcome appears only after a tap's work finishes, so this polls the semantics tree for
     * up to 15 s; waitUntil throws if the text never appears.
     */
    private fun shows(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().any() }

    @Test
    fun updateOfferedCheckedAllowedAndInstalled() {
        val app = RuntimeEnvironment.getApplication()
        // The fixed seed 13 gives the same 200 000 bytes on every run.
        val apk = Random(13).nextBytes(200_000)
        val dir = tmp.newFolder()
        val file = File(dir, "app.apk")
        StubServer.start()
        try {
            StubServer.reset()
            // A success status puts Updater back to None, clearing any state left by an earlier
            // test in this process.
            Updater.onInstallStatus(app, Intent().putExtra(EXTRA_STATUS, STATUS_SUCCESS)) // état : None
            patient().start("Marie")
            launchApp().use { scenario ->
                compose.tap("Réglages")
                compose.tap("Rechercher une mise à jour")
                // releaseDir is not set yet, so the check finds no release to offer.
                shows("C'est la dernière version.")

                file.writeBytes(apk)
                // The offer is for versionCode 4; setting the installed code to 4 at the end shows
                // that an equal code is no longer offered.
                File(dir, "release.json").writeText("""{"versionCode":4,"versionName":"1.2.0","notes":"Plus lisible."}""")
                StubServer.releaseDir = dir
                compose.tap("Rechercher une mise à jour")
                shows("Nouvelle version 1.2.0")
                compose.onNodeWithText("Plus lisible.").assertExists()

                // Installer des applications n'est pas encore permis.
                shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
                compose.tap("Mettre à jour")
                shows("Une autorisation est nécessaire")
                compose.tap("Ouvrir l'autorisation")
                // Robolectric records the started activity instead of opening it, so the test
                // reads back the settings action the button sent.
                assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
                shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

                // Fichier changé depuis la recherche : l'empreinte diffère.
                file.writeBytes(apk.copyOf().also { it[0] = (it[0] + 1).toByte() })
                compose.tap("Mettre à jour")
                shows("Mise à jour non effectuée")
                compose.onNodeWithText("Le fichier téléchargé est incomplet ou altéré. Réessayez.").assertExists()
                compose.tap("D'accord")
                // Dismissing the failure returns to the offer, so installing can be retried
                // without a new search.
                compose.onNodeWithText("Nouvelle version 1.2.0").assertExists()

                file.writeBytes(apk)
                val progress = CopyOnWriteArrayList<Float>()
                // Unconfined runs the collector on the emitting thread, and the copy-on-write list
                // accepts those writes while the assertion later reads it.
                val watch = Updater.state.onEach { (it as? UpdateState.Downloading)?.let { d -> progress += d.progress } }
                    .launchIn(CoroutineScope(Dispatchers.Unconfined))
                compose.tap("Mettre à jour")
                shows("Installation de la mise à jour…")
                watch.cancel()
                // Needs at least three values, each strictly greater than the one before, ending
                // exactly at 1f: 0.3, 0.7, 1.0 passes, while a repeated value or a last value of
                // 0.99 fails.
                assertTrue("$progress", progress.size > 2 && progress.zipWithNext().all { (a, b) -> a < b } && progress.last() == 1f)

                // Le test joue l'installeur : l'intent de statut de commit(), avec EXTRA_STATUS.
                compose.waitUntil(15_000) { shadowOf(app).peekNextStartedActivity() != null } // commit() suit l'état Installing
                val status = shadowOf(app).nextStartedActivity
                assertEquals(Updater.ACTION_INSTALL_STATUS, status.action)
                // Copies the captured status intent, adds the chosen EXTRA_STATUS and delivers it
                // through onNewIntent, as the system installer would.
                fun installer(code: Int) = scenario.onActivity {
                    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(status).putExtra(EXTRA_STATUS, code))
                }
                installer(STATUS_FAILURE_ABORTED)
                shows("Mise à jour non effectuée")
                compose.onNodeWithText("Mise à jour annulée.").assertExists()
                compose.tap("D'accord")
                compose.tap("Mettre à jour")
                shows("Installation de la mise à jour…")
                installer(STATUS_SUCCESS)
                shows("Rechercher une mise à jour")
                compose.onNodeWithText("Nouvelle version", substring = true).assertDoesNotExist()

                // La version 4 est maintenant installée : la même n'est plus proposée.
                shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 4
                compose.tap("Rechercher une mise à jour")
                shows("C'est la dernière version.")
                compose.onNodeWithText("Nouvelle version", substring = true).assertDoesNotExist()
            }
        } finally {
            StubServer.stop()
        }
    }
}
