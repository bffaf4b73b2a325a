/*
 * Plays the laptop in tests. It starts the hub, pins the phone's certificate by its fingerprint,
 * pairs with the code the hub shows and then makes HTTPS calls to 127.0.0.1. The token from a
 * successful pair stays on the instance and is sent with every later call, so pair must come
 * before any call that needs authorisation.
 */
package io.github.calnozo.photopho

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.github.calnozo.photopho.core.Json
import io.github.calnozo.photopho.identity.Identity
import io.github.calnozo.photopho.pairing.Pairing
import java.io.File
import java.net.URL
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

/** The laptop's side in tests: an HTTPS client on 127.0.0.1 that trusts only the phone's certificate. */
class Laptop(val port: Int, val fingerprint: String) {
    /**
     * Status, lowercased headers and raw body of one response. json parses the body again on each
     * access and expects a JSON object.
     */
    class Reply(val status: Int, val headers: Map<String, String>, val body: ByteArray) {
        @Suppress("UNCHECKED_CAST")
        val json get() = Json.parse(String(body)) as Map<String, Any?>
    }

    var token: String? = null

    /**
     * Trust rests only on the server's first certificate: its SHA-256 hex must equal fingerprint,
     * or the handshake fails.
     */
    private val ssl = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf(object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, type: String) = throw CertificateException()
            override fun checkServerTrusted(chain: Array<X509Certificate>, type: String) {
                if (Pairing.sha256Hex(chain[0].encoded) != fingerprint) throw CertificateException("not the phone")
            }
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }), null)
    }

    fun call(method: String, path: String, body: String? = null, headers: Map<String, String> = emptyMap()): Reply {
        val c = URL("https://127.0.0.1:$port$path").openConnection() as HttpsURLConnection
        c.sslSocketFactory = ssl.socketFactory
        // Any host name is accepted, since the fingerprint check above decides trust.
        c.setHostnameVerifier { _, _ -> true }
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        headers.forEach(c::setRequestProperty)
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val status = c.responseCode
        // Replies of 400 or above are read from errorStream, which may be null. A missing stream
        // becomes a zero-length body.
        val bytes = (if (status < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        // Drops the null key, which holds the status line, lowercases names and keeps each
        // header's first value, so tests look up names like content-type.
        val head = c.headerFields.filterKeys { it != null }.map { (k, v) -> k.lowercase() to v.first() }.toMap()
        return Reply(status, head, bytes)
    }

    fun get(path: String, headers: Map<String, String> = emptyMap()) = call("GET", path, null, headers)

    /** Pairs with the code that Hub.state shows, as the laptop's user would type it; keeps the token. */
    fun pair(id: String = "laptop-1", name: String = "Test laptop", code: String = Hub.state.code!!.symbols): Reply {
        // The proof is built from the typed code and the pinned fingerprint, so a wrong code fails
        // pairing.
        val proof = Pairing.proof(Pairing.key(code, fingerprint), fingerprint, id)
        val reply = call("POST", "/v1/pair", Json.write(mapOf("laptopId" to id, "laptopName" to name, "proof" to proof)))
        if (reply.status == 200) token = reply.json["token"] as String
        return reply
    }

    companion object {
        /** Starts the hub as the app does, waits until it runs and returns a laptop that trusts its certificate. */
        fun start(context: Context = ApplicationProvider.getApplicationContext()): Laptop {
            Hub.start(context)
            await { Hub.state.running }
            // Loads the identity under filesDir/identity to learn the fingerprint the laptop pins.
            val identity = Identity.loadOrCreate(File(context.filesDir, "identity"))
            return Laptop(Hub.state.port, identity.fingerprint)
        }

        /**
         * Polls every 20 ms. The condition is checked before the deadline, so one that is already
         * true returns at once. After the given seconds it throws IllegalStateException with
         * "timed out".
         */
        fun await(seconds: Int = 20, condition: () -> Boolean) {
            val until = System.currentTimeMillis() + seconds * 1000L
            while (!condition()) {
                check(System.currentTimeMillis() < until) { "timed out" }
                Thread.sleep(20)
            }
        }
    }
}
