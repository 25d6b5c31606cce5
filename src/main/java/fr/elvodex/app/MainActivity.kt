package fr.elvodex.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import fr.elvodex.app.ui.MedTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The launch intent and later intents from onNewIntent both pass through handleIntent.
        handleIntent(intent)
        val patient = MedApp.patient(this)
        setContent {
            val version by patient.version.collectAsState()
            // textScale is reread only when version emits a new value, so a scale change appears
            // after the next version update.
            val scale = remember(version) { patient.textScale }
            MedTheme(scale) { Root(patient) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent?.action == "fr.elvodex.app.INSTALL_STATUS") {
            Updater.onInstallStatus(this, intent)
        }
    }
}
