/*
 * Performs blocking JSON-over-HTTP requests with the shared protocol Json. call optionally sends
 * an encoded body, returns the decoded 2xx response and throws HttpError for any other status;
 * auth is a POST wrapper for the authentication endpoints that sends no token.
 */
package fr.elvodex.app

import fr.elvodex.core.AuthRequest
import fr.elvodex.core.AuthResponse
import fr.elvodex.core.RuleJson as protocolJson
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.KSerializer

/** Appels réseau : HttpURLConnection + sérialisation du module partagé. */
object Api {
    fun <Req, Res> call(
        method: String,
        url: String,
        token: String?,
        reqSer: KSerializer<Req>?,
        body: Req?,
        resSer: KSerializer<Res>,
    ): Res {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = method
                connectTimeout = 10_000
                readTimeout = 20_000
                setRequestProperty("Accept", "application/json")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
            }
            // A body is written only when both the serializer and the value are non-null;
            // otherwise the request goes out with no body.
            if (reqSer != null && body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { out ->
                    val data = protocolJson.encodeToString(reqSer, body)
                    out.write(data.toByteArray(Charsets.UTF_8))
                }
            }
            // Reading responseCode sends the request and waits for the status, so it must come
            // after the body has been written.
            val code = connection.responseCode
            if (code !in 200..299) {
                // A missing error stream or a failed read falls back to "Erreur <code>"; a long
                // error body is cut to its first 200 characters.
                val text = runCatching {
                    connection.errorStream?.bufferedReader(Charsets.UTF_8)?.readText()
                }.getOrNull()
                throw HttpError(code, text?.take(200) ?: "Erreur $code")
            }
            val text = connection.inputStream.bufferedReader(Charsets.UTF_8).readText()
            return protocolJson.decodeFromString(resSer, text)
        } finally {
            // Runs on success and on every thrown error, including HttpError and decoding
            // failures.
            connection.disconnect()
        }
    }

    /**
     * No token is passed, so auth requests carry no Authorization header; path picks the endpoint
     * under the auth base.
     */
    fun auth(path: String, req: AuthRequest): AuthResponse =
        call(
            "POST",
            "https://suivi.example/api/auth/$path",
            null,
            AuthRequest.serializer(),
            req,
            AuthResponse.serializer(),
        )
}
