// Stand-in for the auth, sync and update servers (suivi.example, sync.example, updates.example), for runs and tests.
package fr.elvodex.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import fr.elvodex.app.AppRelease
import fr.elvodex.core.*
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.ZoneId
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** Un seul serveur HTTPS pour les trois hôtes (tous résolus en 127.0.0.1) ; état en mémoire. */
object StubServer {
    private class Fail(val code: Int, message: String) : Exception(message)
    private class Account(val id: String, val email: String, val salt: ByteArray, val hash: ByteArray, val name: String, val timezone: String) {
        val events = mutableListOf<SeqEvent>()
        val regimens = mutableListOf<RegimenDto>()
    }
    private class Device(val id: String, val account: Account, val name: String) { var revoked = false }
    @Serializable private class ReleaseInfo(val versionCode: Int, val versionName: String, val notes: String? = null)

    private val accounts = HashMap<String, Account>()   // par e-mail en minuscules
    private val devices = HashMap<String, Device>()     // par jeton
    private val random = SecureRandom()
    private var server: HttpsServer? = null
    private var pool: ExecutorService? = null

    /** Dossier de la version publiée (app.apk + release.json) ; null : pas de version (404). */
    @Volatile var releaseDir: File? = null

    /** Démarre le serveur (rien s'il tourne déjà) et renvoie son port. */
    @Synchronized
    fun start(port: Int = 443, keystore: File = File("target/tls/server.p12"), password: String = "changeit"): Int {
        server?.let { return it.address.port }
        val ks = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password.toCharArray()) } }
        // Les tests qui lancent ce serveur dans leur JVM coupent Conscrypt (@ConscryptMode(OFF)).
        val kmf = KeyManagerFactory.getInstance("SunX509").apply { init(ks, password.toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val s = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.httpsConfigurator = HttpsConfigurator(tls)
        s.createContext("/") { handle(it) }
        pool = Executors.newFixedThreadPool(4).also { s.executor = it }
        s.start()
        server = s
        return s.address.port
    }

    @Synchronized
    fun stop() { server?.stop(0); pool?.shutdownNow(); server = null; pool = null }

    /** Oublie comptes, appareils, événements, traitements et la version publiée. */
    @Synchronized
    fun reset() { accounts.clear(); devices.clear(); releaseDir = null }

    // ---- côté portail ----

    /** Version écrite par le médecin : numéro suivant pour cet id, origine "doctor" si "patient" était donné. */
    @Synchronized
    fun addDoctorVersion(email: String, regimen: RegimenDto): RegimenDto =
        regimen.copy(version = latest(account(email), regimen.id) + 1, origin = regimen.origin.takeIf { it != "patient" } ?: "doctor")
            .also { account(email).regimens += it }

    /** Événement écrit par un autre appareil ; renvoie son numéro de séquence. */
    @Synchronized
    fun addEvent(email: String, event: Event): Long = store(account(email), event)

    /** Son jeton reçoit ensuite 401 ; faux si l'appareil est inconnu. */
    @Synchronized
    fun revokeDevice(deviceId: String): Boolean = devices.values.filter { it.id == deviceId }.onEach { it.revoked = true }.isNotEmpty()

    @Synchronized
    fun events(email: String): List<Event> = account(email).events.map { it.event }

    @Synchronized
    fun regimens(email: String): List<RegimenDto> = account(email).regimens.toList()

    private fun account(email: String) = accounts[email.trim().lowercase()] ?: throw IllegalArgumentException("Aucun compte $email")
    private fun latest(a: Account, id: String) = a.regimens.filter { it.id == id }.maxOfOrNull { it.version } ?: 0
    private fun store(a: Account, e: Event): Long =
        (a.events.firstOrNull { it.event.id == e.id } ?: SeqEvent(a.events.size + 1L, e).also { a.events += it }).seq

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        try {
            when (ex.requestMethod + " " + ex.requestURI.path) {
                "POST /api/auth/register" -> json(ex, AuthResponse.serializer(), register(read(ex, AuthRequest.serializer())))
                "POST /api/auth/login" -> json(ex, AuthResponse.serializer(), login(read(ex, AuthRequest.serializer())))
                "POST /api/sync/push" -> device(ex).let { json(ex, PushResponse.serializer(), push(it, read(ex, PushRequest.serializer()))) }
                "GET /api/sync/pull" -> json(ex, PullResponse.serializer(), pull(device(ex), since(ex)))
                "GET /app.json" -> json(ex, AppRelease.serializer(), release() ?: throw Fail(404, "Aucune version publiée."))
                "GET /app.apk" -> apk(ex)
                else -> throw Fail(404, "Introuvable.")
            }
        } catch (e: Fail) {
            text(ex, e.code, e.message ?: "Erreur")
        } catch (e: IllegalArgumentException) {   // JSON mal formé (SerializationException)
            text(ex, 400, "Requête invalide.")
        } catch (e: Exception) {
            text(ex, 500, "Erreur du serveur.")
        } finally {
            ex.close()
        }
    }

    private fun <T> read(ex: HttpExchange, ser: KSerializer<T>): T = RuleJson.decodeFromString(ser, ex.requestBody.readBytes().decodeToString())
    private fun <T> json(ex: HttpExchange, ser: KSerializer<T>, value: T) =
        send(ex, 200, "application/json; charset=utf-8", RuleJson.encodeToString(ser, value).toByteArray())
    private fun text(ex: HttpExchange, code: Int, msg: String) = runCatching { send(ex, code, "text/plain; charset=utf-8", msg.toByteArray()) }
    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong().takeIf { it > 0 } ?: -1L)
        ex.responseBody.write(body)
    }
    private fun since(ex: HttpExchange): Long = ex.requestURI.rawQuery?.split('&')?.firstOrNull { it.startsWith("since=") }
        ?.let { it.substringAfter('=').toLongOrNull() ?: throw Fail(400, "Paramètre since invalide.") } ?: 0L

    // ---- authentification ----

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    @Synchronized
    private fun register(r: AuthRequest): AuthResponse {
        val email = r.email.trim().lowercase()
        val name = r.name?.trim().orEmpty()
        if (name.isEmpty()) throw Fail(400, "Indiquez votre prénom.")
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Fail(400, "Adresse e-mail invalide.")
        if (r.password.length < 10) throw Fail(400, "Le mot de passe doit contenir au moins 10 caractères.")
        if (email in accounts) throw Fail(409, "Un compte existe déjà avec cette adresse e-mail.")
        val zone = r.timezone?.takeIf { runCatching { ZoneId.of(it) }.isSuccess } ?: "Europe/Paris"
        val salt = ByteArray(16).also(random::nextBytes)
        return session(Account(UUID.randomUUID().toString(), email, salt, hash(r.password, salt), name, zone).also { accounts[email] = it }, r.deviceName)
    }

    @Synchronized
    private fun login(r: AuthRequest): AuthResponse {
        val a = accounts[r.email.trim().lowercase()]
        if (a == null || !MessageDigest.isEqual(a.hash, hash(r.password, a.salt))) throw Fail(401, "E-mail ou mot de passe incorrect.")
        return session(a, r.deviceName)
    }

    private fun session(a: Account, deviceName: String): AuthResponse {
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
        val d = Device(UUID.randomUUID().toString(), a, deviceName).also { devices[token] = it }
        return AuthResponse(a.id, d.id, token, a.email, a.name, a.timezone)
    }

    @Synchronized
    private fun device(ex: HttpExchange): Device {
        val d = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.let { devices[it] }
            ?: throw Fail(401, "Session inconnue. Reconnectez-vous.")
        if (d.revoked) throw Fail(401, "Accès révoqué. Reconnectez-vous.")
        return d
    }

    // ---- synchronisation ----

    @Synchronized
    private fun push(d: Device, r: PushRequest): PushResponse {
        val a = d.account
        r.events.forEach { store(a, it) }
        val accepted = mutableListOf<String>()
        val rejected = mutableListOf<RejectedVersion>()
        val enc = { x: RegimenDto -> RuleJson.encodeToString(RegimenDto.serializer(), x) }
        r.regimens.sortedBy { it.version }.forEach { v ->
            val held = a.regimens.firstOrNull { it.id == v.id && it.version == v.version }
            when {
                held != null && enc(held) == enc(v) -> accepted += "${v.id}:${v.version}"   // renvoi à l'identique
                v.version == latest(a, v.id) + 1 -> { a.regimens += v; accepted += "${v.id}:${v.version}" }
                else -> rejected += RejectedVersion(v.id, v.version,
                    "Ce traitement a été modifié entre-temps (par exemple par votre médecin) ; votre modification n'a pas été appliquée.")
            }
        }
        return PushResponse(r.events.map { it.id }.distinct(), System.currentTimeMillis(), accepted, rejected)
    }

    @Synchronized
    private fun pull(d: Device, since: Long): PullResponse = d.account.let { a ->
        PullResponse(a.events.filter { it.seq > since }, a.events.size.toLong(), a.regimens.toList(), a.timezone, a.name, System.currentTimeMillis())
    }

    // ---- mises à jour ----

    private fun release(): AppRelease? {
        val dir = releaseDir ?: return null
        val apk = File(dir, "app.apk").takeIf { it.isFile } ?: return null
        val meta = File(dir, "release.json").takeIf { it.isFile } ?: return null
        val info = runCatching { RuleJson.decodeFromString(ReleaseInfo.serializer(), meta.readText()) }.getOrElse { throw Fail(500, "release.json illisible.") }
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        return AppRelease(info.versionCode, info.versionName, sha, apk.length(), info.notes)
    }

    private fun apk(ex: HttpExchange) {
        val apk = releaseDir?.let { File(it, "app.apk") }?.takeIf { it.isFile } ?: throw Fail(404, "Aucune version publiée.")
        ex.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
        ex.sendResponseHeaders(200, apk.length().takeIf { it > 0 } ?: -1L)
        apk.inputStream().use { it.copyTo(ex.responseBody) }
    }
}

/** Lance le serveur seul ; arguments facultatifs : [dossier de version] [port]. */
fun main(args: Array<String>) {
    StubServer.releaseDir = args.getOrNull(0)?.let(::File)
    val port = StubServer.start(args.getOrNull(1)?.toInt() ?: 443)
    println("Serveurs de substitution (suivi, sync, updates) sur https://127.0.0.1:$port")
    Thread.currentThread().join()
}
