/*
 * Checks a server-hosted JSON release description, downloads the matching APK into the cache
 * directory while hashing it, and passes it to PackageInstaller. Progress and outcome go through
 * one StateFlow of UpdateState, which moves from None or Available to NeedsPermission or
 * Downloading, then Installing, then None or Failed. check stores the time of each successful
 * query in the patient store, so calls within the interval reuse the current Available release.
 * downloadAndInstall records the release in lastRelease so that onInstallStatus, called later with
 * the installer's result intent, can attach it to a Failed state.
 */
package fr.elvodex.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json

/**
 * Télécharge la nouvelle version APK depuis le serveur, la vérifie et
 * l'installe via PackageInstaller.
 */
object Updater {
    /**
     * Action set on the status intent that MainActivity receives, which lets installer results be
     * told apart from ordinary launches.
     */
    const val ACTION_INSTALL_STATUS = "fr.elvodex.app.INSTALL_STATUS"

    /**
     * Only this object writes the state; callers observe the read-only state view.
     */
    private val _state = MutableStateFlow<UpdateState>(UpdateState.None)
    val state: StateFlow<UpdateState> = _state

    /**
     * ignoreUnknownKeys lets the server add fields to the release JSON without making decoding
     * fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Vérifie sur le serveur si une nouvelle version est disponible.
     * Si le dernier check date de moins de [minIntervalMs] (et sans [force]),
     * renvoie la version déjà disponible sans interroger le serveur.
     */
    suspend fun check(
        context: Context,
        force: Boolean = false,
        minIntervalMs: Long = 6 * 60 * 60 * 1000L,
    ): Result<AppRelease?> = withContext(Dispatchers.IO) {
        val db = MedApp.patient(context).store
        // A missing or non-numeric stored value becomes 0, so the first call always queries the
        // server.
        val lastCheck = db.meta("update_checked_at")?.toLongOrNull() ?: 0L

        // Example: with the default interval of 21,600,000 ms (6 h), a call one hour after the
        // last check returns the Available release, or null if the state is anything else.
        if (!force && System.currentTimeMillis() - lastCheck < minIntervalMs) {
            return@withContext Result.success((state.value as? UpdateState.Available)?.release)
        }

        runCatching {
            val url = URL("https://updates.example/app.json")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 15_000
            }
            val release = try {
                // A 404 means no release is published and yields null; other error codes make
                // inputStream throw, which runCatching turns into a failed Result.
                if (conn.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    null
                } else {
                    val body = conn.inputStream.bufferedReader().readText()
                    json.decodeFromString(AppRelease.serializer(), body)
                }
            } finally {
                conn.disconnect()
            }
            // The timestamp is written only after a successful fetch, so a failed attempt does not
            // delay the next one.
            db.setMeta("update_checked_at", System.currentTimeMillis().toString())
            // Seules les versions au-delà de celle installée sont proposées.
            val installed = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
            // Example: installed versionCode 41 and server 42 offers the release; server 41 gives
            // null and the state becomes None.
            val eligible = release?.takeIf { it.versionCode > installed }
            // Ne pas écraser un téléchargement ou une installation en cours.
            if (state.value !is UpdateState.Downloading && state.value !is UpdateState.Installing) {
                _state.value = if (eligible != null) UpdateState.Available(eligible) else UpdateState.None
            }
            eligible
        }
    }

    /** Efface l'éventuel message d'erreur affiché dans l'UI. */
    fun dismissError() {
        val s = state.value
        if (s is UpdateState.Failed) {
            val release = s.release
            // Returns to Available so the same release can be retried; a failure without a release
            // resets to None.
            _state.value = if (release != null) UpdateState.Available(release) else UpdateState.None
        }
    }

    /** Vrai si l'app Suivi Med peut déjà installer des APK (permission accordée). */
    fun canInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    /**
     * Télécharge l'APK, vérifie le SHA-256, puis lance l'installation via
     * PackageInstaller.
     */
    suspend fun downloadAndInstall(context: Context, rel: AppRelease) {
        withContext(Dispatchers.IO) {
            // Stored before the permission check so onInstallStatus can report failures against
            // this release.
            lastRelease = rel
            if (!canInstall(context)) {
                _state.value = UpdateState.NeedsPermission(rel)
                return@withContext
            }
            // Fixed name, so each download overwrites the previous file and onInstallStatus
            // deletes the same path.
            val apkFile = File(context.cacheDir, "update.apk")

            try {
                // Téléchargement
                _state.value = UpdateState.Downloading(rel, 0f)
                val digest = MessageDigest.getInstance("SHA-256")
                val url = URL("https://updates.example/app.apk")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 30_000
                }
                try {
                    if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                        throw IllegalStateException("Le serveur a répondu ${conn.responseCode}.")
                    }
                    // With no Content-Length (-1), the size declared in the release is the
                    // progress denominator.
                    val total = conn.contentLengthLong.takeIf { it > 0 } ?: rel.size
                    conn.inputStream.use { input ->
                        apkFile.outputStream().use { output ->
                            val buf = ByteArray(65_536)
                            var read: Int
                            var done = 0L
                            // read returns -1 at end of stream, which ends the loop.
                            while (input.read(buf).also { read = it } >= 0) {
                                output.write(buf, 0, read)
                                digest.update(buf, 0, read)
                                done += read
                                // coerceIn keeps progress within 0..1 even when more bytes arrive
                                // than the declared size. Example: 3 MB done of 12 MB gives 0.25.
                                _state.value = UpdateState.Downloading(rel, (done.toFloat() / total).coerceIn(0f, 1f))
                            }
                        }
                    }
                } finally {
                    conn.disconnect()
                }

                // Vérification d'intégrité
                val sha = digest.digest().joinToString("") { "%02x".format(it) }
                if (!sha.equals(rel.sha256, ignoreCase = true)) {
                    throw IllegalStateException("Le fichier téléchargé est incomplet ou altéré. Réessayez.")
                }

                // Installation
                _state.value = UpdateState.Installing
                val installer = context.packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                    setAppPackageName(context.packageName)
                    // Pas de confirmation utilisateur requise si le système le permet (API 31+).
                    if (Build.VERSION.SDK_INT >= 31) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
                // The APK is written into this session and synced before commit, so the installer
                // reads the complete file.
                val sessionId = installer.createSession(params)
                installer.openSession(sessionId).use { session ->
                    session.openWrite("app.apk", 0, apkFile.length()).use { out ->
                        apkFile.inputStream().use { it.copyTo(out) }
                        session.fsync(out)
                    }
                    // The installer reports its result by launching MainActivity with this intent;
                    // SINGLE_TOP lets a running instance receive it, and the mutable flag lets the
                    // system add the status extras. Request code 7 with FLAG_UPDATE_CURRENT reuses
                    // one PendingIntent.
                    val status = PendingIntent.getActivity(
                        context,
                        7,
                        Intent(context, MainActivity::class.java).apply {
                            action = ACTION_INSTALL_STATUS
                            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        },
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                    )
                    session.commit(status.intentSender)
                }
            } catch (e: Exception) {
                // Any exception, including the HTTP and hash errors thrown above, ends in Failed
                // with the release, so dismissError can return to Available.
                _state.value = UpdateState.Failed(
                    rel,
                    e.message ?: "Téléchargement impossible. Vérifiez la connexion."
                )
            } finally {
                // Ne pas effacer l'APK en cache tant que l'installation est en cours.
                if (state.value !is UpdateState.Installing) apkFile.delete()
            }
        }
    }

    /**
     * Set only by downloadAndInstall; null if no download started in this process, so failures
     * then carry no release.
     */
    private var lastRelease: AppRelease? = null

    /** Traite le statut d'installation renvoyé par PackageInstaller. */
    fun onInstallStatus(context: Context, intent: Intent) {
        // A missing status extra is handled as a generic failure.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            // The system supplies a confirmation activity; NEW_TASK is added because the given
            // context need not be an Activity.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirmIntent = if (Build.VERSION.SDK_INT >= 33)
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirmIntent != null) context.startActivity(confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            PackageInstaller.STATUS_SUCCESS -> _state.value = UpdateState.None
            // The user cancelled; Failed with lastRelease lets dismissError offer the release
            // again.
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                _state.value = UpdateState.Failed(lastRelease, "Mise à jour annulée.")
                File(context.cacheDir, "update.apk").delete()
            }
            else -> {
                // The installer's own message is shown when present, otherwise a generic one.
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                _state.value = UpdateState.Failed(lastRelease, msg ?: "L'installation a échoué.")
                File(context.cacheDir, "update.apk").delete()
            }
        }
    }
}
