package fr.elvodex.app

import android.app.Application
import android.content.Context
import android.util.Base64
import androidx.work.Configuration
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** L'application : un seul Patient, une portée pour le travail de fond ; WorkManager s'initialise à la demande. */
class MedApp : Application(), Configuration.Provider {

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // A new Application (a new process, or a new Robolectric test) builds its own Patient.
        patient = null
    }

    companion object {
        /** Portée des synchros lancées hors écran : un échec n'annule pas les autres. */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        @Volatile private var patient: Patient? = null

        /** Le patient, construit au premier usage ; la clé de la base est tirée au hasard au premier lancement. */
        fun patient(context: Context): Patient = patient ?: synchronized(this) {
            patient ?: context.applicationContext.let { app ->
                val secrets = Secrets(app)
                val key = secrets.getString("db_key") ?: Base64.encodeToString(
                    ByteArray(32).also { SecureRandom().nextBytes(it) }, Base64.NO_WRAP
                ).also { secrets.putString("db_key", it) }
                Patient(app, Store(app, Base64.decode(key, Base64.NO_WRAP)), secrets).also { patient = it }
            }
        }
    }
}
