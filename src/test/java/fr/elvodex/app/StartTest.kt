/*
 * Launches the app under Robolectric with StubServer running, prints every text on the first
 * screen, saves a PNG of the window to target/start.png, then checks that the welcome text and the
 * Commencer button are there. StubServer is stopped in a finally block, so a failing assertion
 * still shuts it down before the next test class in the same JVM.
 */
package fr.elvodex.app

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.core.view.drawToBitmap
import fr.elvodex.stub.StubServer
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

/**
 * Le démarrage, aussi la commande de démarrage du README : MainActivity sous Robolectric,
 * serveur de remplacement en marche ; imprime les textes de l'écran et enregistre target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun firstStartShowsWelcome() {
        StubServer.start()
        try {
            launchApp().use { scenario ->
                compose.waitForIdle()
                // Read only after waitForIdle, so the list holds the settled first composition
                // rather than a partial one.
                val texts = compose.screenTexts()
                println("Écran affiché :\n" + texts.joinToString("\n") { "  $it" })
                scenario.onActivity { activity ->
                    File("target/start.png").outputStream().use {
                        // NATIVE graphics mode is what lets drawToBitmap produce real pixels; PNG
                        // is lossless, so the quality argument of 100 has no effect.
                        activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
                    }
                }
                assertTrue("Bienvenue" in texts)
                compose.onNodeWithText("Commencer").assertExists()
            }
        } finally {
            StubServer.stop()
        }
    }
}
