/*
 * Robolectric UI tests for the account and sync, run against StubServer, which is started and
 * reset before each test and stopped after. Data recorded without an account must reach the server
 * after sign-up. Intakes and doctor versions added on the server must be pulled. A rejected local
 * version and a revoked device must show in the UI. Each test prepares the shared patient()
 * directly, then drives the real MainActivity through launchApp.
 */
package fr.elvodex.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import fr.elvodex.core.AuthRequest
import fr.elvodex.core.Describe
import fr.elvodex.core.EntryMode
import fr.elvodex.core.Recorder
import fr.elvodex.core.RegimenStatus
import fr.elvodex.stub.StubServer
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule as JRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

/** Le compte et la synchronisation, contre le serveur de remplacement. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // même bac à sable que StartTest : un seul runtime natif par JVM
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AccountSyncTest {
    /**
     * An empty rule: the activity is started by launchApp through ActivityScenario, not by the
     * rule.
     */
    @get:JRule val compose = createEmptyComposeRule()
    /**
     * The same e-mail is used to sign up and to read the account back from StubServer.
     */
    private val email = "marie@exemple.fr"
    private val password = "motdepasse-solide"
    /**
     * A getter, so the application is fetched each time it is used.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * reset after start clears accounts and data left over from an earlier test.
     */
    @Before fun startServer() { StubServer.start(); StubServer.reset() }
    @After fun stopServer() { StubServer.stop() }

    /**
     * Returns true or false instead of failing, so it can be polled inside waitFor.
     */
    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    /**
     * Gives background work such as sync up to 10 s; waitUntil throws if the condition is still
     * false by then.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(timeoutMillis = 10_000) { condition() }
    /**
     * Matches only clickable nodes, so plain text with the same words is not picked.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())
    /**
     * Scrolls first, since on the 640dp-high screen the button may be off screen.
     */
    private fun press(text: String) { button(text).performScrollTo().performClick(); compose.waitForIdle() }

    /** Un traitement et une prise notés sur ce téléphone, sans compte. */
    private fun localLog(p: Patient) = p.saveRegimen(null, prn("Doliprane", "500 mg", 240), RegimenStatus.ACTIVE, null, "Ajout")
        .let { it to p.record(it, EntryMode.ONE_TAP, takenAt = p.now().minus(Duration.ofHours(6))) }

    /** Compte créé auprès du serveur (vraie réponse d'authentification), puis une synchronisation. */
    private fun signUpAndSync(p: Patient) {
        // Registers through the real Api call to the stub, then stores the returned session before
        // syncing.
        p.signedIn(Api.auth("register", AuthRequest(email, password, p.deviceName(), "Marie", ZoneId.systemDefault().id)))
        // getOrThrow makes a failed sync fail the test at once.
        runBlocking { Sync.run(ctx) }.getOrThrow()
    }

    @Test
    fun refusedSignInThenSignUpSyncsTheLocalLogThenSavesAndSignsOut() {
        val p = patient()
        // A PRN regimen and an intake six hours back are stored before any account exists.
        val (regimen, intake) = localLog(p)
        launchApp().use {
            compose.tap("J'ai déjà un compte")
            compose.onNodeWithText("Les médicaments et prises déjà présents sur ce téléphone seront ajoutés au compte.").assertExists()
            compose.field("Votre e-mail").performTextInput(email)
            // A wrong password comes first, so the refusal message and the still signed-out state
            // can be checked.
            compose.field("Mot de passe").performTextInput("pas-le-bon")
            press("Se connecter")
            waitFor { shows("E-mail ou mot de passe incorrect.") }
            assertFalse(p.isLoggedIn)

            // Switching to sign-up must also clear the earlier error message.
            compose.tap("Je n'ai pas de compte : en créer un")
            compose.onNodeWithText("E-mail ou mot de passe incorrect.").assertDoesNotExist()
            compose.field("Votre prénom").performTextInput("Marie")
            // A too-short password must keep the create button disabled.
            compose.field("Mot de passe").performTextReplacement("court")
            button("Créer mon compte").assertIsNotEnabled()
            compose.field("Mot de passe").performTextReplacement(password)
            press("Créer mon compte")

            // Today, connecté ; le journal local, remis en attente, est envoyé : « À jour ».
            waitFor { p.isLoggedIn && shows("À jour") }
            compose.onNodeWithText("Marie").assertExists()
            assertEquals(email, p.accountEmail)
            // After sign-up, the local intake and regimen are on the server and nothing is left
            // pending.
            assertTrue(intake in StubServer.events(email))
            assertEquals(listOf(regimen), StubServer.regimens(email))
            assertTrue(p.store.pending().isEmpty())

            compose.tap("Réglages")
            compose.onNodeWithText("Mon compte").performScrollTo().assertExists()
            compose.onNodeWithText(email).assertExists()
            // Une prise restée en attente (envoi manqué) : « Sauvegarder maintenant » l'envoie.
            val late = Recorder.intake(p.projection(), regimen, p.now(), p.now(), p.zone, EntryMode.ONE_TAP, "patient", "Marie", p.deviceId)
            // The store is changed directly, then p.changed() and an idle wait run before the
            // pending counter is read.
            p.store.addLocal(late); p.changed(); compose.waitForIdle()
            compose.onNodeWithText("En attente d'envoi : 1").performScrollTo().assertExists()
            compose.tap("Sauvegarder maintenant")
            // The manual save must bring the counter back to zero, with the intake now on the
            // server.
            waitFor { shows("En attente d'envoi : 0") }
            assertTrue(late in StubServer.events(email))

            compose.tap("Me déconnecter")
            compose.tap("Oui, me déconnecter")
            assertFalse(p.isLoggedIn)
            compose.onNodeWithText("Compte (facultatif)").performScrollTo().assertExists()
            compose.onNodeWithText("Mon compte").assertDoesNotExist()
        }
    }

    @Test
    fun pushesPendingThenPullsOtherDeviceAndDoctorChanges() {
        val p = patient()
        val (v1, mine) = localLog(p)
        signUpAndSync(p)
        // The first sync sent exactly the local intake and version.
        assertEquals(listOf(mine), StubServer.events(email))
        assertEquals(listOf(v1), StubServer.regimens(email))
        assertTrue(p.store.pending().isEmpty())
        assertTrue(p.store.pendingRegimens().isEmpty())

        // Une prise notée sur un autre appareil et une nouvelle dose écrite par le médecin sur le portail.
        val other = Recorder.intake(p.projection(), v1, p.now().minus(Duration.ofHours(1)), p.now(), p.zone,
            EntryMode.ONE_TAP, "patient", "Marie", "tablette")
        StubServer.addEvent(email, other)
        // The stub returns the stored version with origin "doctor", as checked below.
        val v2 = StubServer.addDoctorVersion(email, v1.copy(rule = prn("Doliprane", "1 g", 240), reason = "Dose augmentée"))
        // One sync must both push and pull.
        runBlocking { Sync.run(ctx) }.getOrThrow()

        assertEquals(setOf(mine.id, other.id), p.store.events().map { it.id }.toSet())
        assertEquals(listOf(v1, v2), p.store.regimens())
        assertEquals("doctor", v2.origin)
        assertEquals("2", p.store.meta("seq"))
        assertEquals("0", p.store.meta("clock_offset"))
        launchApp().use {
            // The screen shows the doctor's dose instead of the old one, and the other device's
            // intake as the last intake.
            compose.onNodeWithText("Doliprane 1 g").assertExists()
            compose.onNodeWithText("Doliprane 500 mg").assertDoesNotExist()
            compose.onNodeWithText("Dernière prise : " + Describe.timeRelative(Instant.ofEpochMilli(other.takenAt), p.now(), p.zone)).assertExists()
            compose.onNodeWithText("À jour").assertExists()
        }
    }

    @Test
    fun rejectedVersionShowsANoticeAndRevokedDeviceAsksToReconnect() {
        val p = patient()
        val (v1, _) = localLog(p)
        signUpAndSync(p)
        // Le médecin a écrit la version 2 ; ce téléphone met en pause sur la base de la version 1.
        StubServer.addDoctorVersion(email, v1.copy(rule = prn("Doliprane", "1 g", 240)))
        // This local edit conflicts with the doctor's version.
        p.saveRegimen(v1, v1.rule, RegimenStatus.PAUSED, null, "Pause")
        launchApp().use {
            // On launch, sync rejects the edit: the notice appears and the server's dose is shown.
            waitFor { shows("Modification non appliquée") && shows("Doliprane 1 g") }
            compose.onNodeWithText("Votre modification de Doliprane 500 mg n'a pas été appliquée.", substring = true).assertExists()
            // The rejected version is no longer pending, and the current version is the doctor's.
            assertTrue(p.store.pendingRegimens().isEmpty())
            assertEquals("doctor", p.projection().current.single().origin)
            compose.tap("J'ai compris")
            compose.onNodeWithText("Modification non appliquée").assertDoesNotExist()
            // Dismissing the notice removes the rejected_notice meta entry.
            assertNull(p.store.meta("rejected_notice"))

            // Accès retiré depuis le portail : la prochaine synchro reçoit 401.
            assertTrue(StubServer.revokeDevice(p.deviceId!!))
            // Recording an intake here is what leads to the next sync, which gets 401.
            compose.tap("J'ai pris 1 g")
            waitFor { shows("Reconnexion requise") }
            compose.onNodeWithText("Non autorisé").assertExists()
            // The error is kept as "revoked", and the new intake stays pending.
            assertEquals("revoked", p.store.meta("sync_error"))
            assertEquals(1, p.store.pending().size)
        }
    }
}
