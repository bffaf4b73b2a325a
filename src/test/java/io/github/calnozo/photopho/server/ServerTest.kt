/*
 * Robolectric tests that drive the running Hub through Laptop: its NSD advertisement and identity
 * across restarts, a retry after a failed start, pairing, refusals, and several requests on one
 * connection. Every test starts with a laptop and ends with Hub.stop, even the ones that restart
 * the hub themselves.
 */
package io.github.calnozo.photopho.server

import android.content.Context
import android.content.ContextWrapper
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.test.core.app.ApplicationProvider
import io.github.calnozo.photopho.Hub
import io.github.calnozo.photopho.Laptop
import io.github.calnozo.photopho.core.Json
import io.github.calnozo.photopho.net.Addresses
import io.github.calnozo.photopho.pairing.Pairing
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private lateinit var laptop: Laptop

    @Before fun start() { laptop = Laptop.start() }

    @After fun stop() = Hub.stop()

    @Test fun startsAdvertisesAndKeepsItsIdentity() {
        val s = Hub.state
        assertTrue(s.code != null && s.addresses == Addresses.list())
        val nsd = ApplicationProvider.getApplicationContext<Context>().getSystemService(NsdManager::class.java)
        val key = NsdServiceInfo().apply { serviceName = s.deviceName; serviceType = "_photopho._tcp" }
        // Finds the hub's NsdManager registration by device name and service type; the !! fails
        // the test when there is none.
        val ad = shadowOf(nsd).getRegisteredServiceInfo(shadowOf(nsd).getRegistrationListener(key))!!
        assertEquals(s.port, ad.port)
        // The fp attribute holds the first 16 characters of the fingerprint the laptop sees.
        assertEquals(laptop.fingerprint.take(16), String(ad.attributes["fp"]!!))
        val info = laptop.get("/v1/info").json
        assertEquals(info["deviceId"], String(ad.attributes["id"]!!))
        // After a restart, a new laptop must see the same fingerprint and still be unpaired.
        Hub.stop()
        val again = Laptop.start()
        assertEquals(listOf(laptop.fingerprint, false), again.get("/v1/info").json.let { listOf(it["fingerprint"], it["paired"]) })
    }

    @Test fun aStartThatFailsOnceTheServerRunsIsRetriedWhole() {
        Hub.stop()
        val app = ApplicationProvider.getApplicationContext<Context>()
        Hub.start(object : ContextWrapper(app) {
            // Returning the wrapper keeps its null NSD service in use, so the start fails after
            // the server is already running.
            override fun getApplicationContext() = this
            override fun getSystemService(name: String): Any? = if (name == Context.NSD_SERVICE) null else super.getSystemService(name)
        })
        // After the failure, a new Laptop.start gets 200, which shows the start was retried whole.
        Laptop.await { Hub.state.failed }
        assertEquals(200, Laptop.start().get("/v1/info").status)
    }

    @Test fun pairsAndTheTokenOpensTheLibrary() {
        assertEquals(401, laptop.get("/v1/assets").status)
        val code = Hub.state.code!!.symbols
        val reply = laptop.pair(code = code).json
        // The expected proof is rebuilt from the code, the fingerprint and the issued token for
        // laptop-1.
        val key = Pairing.key(code, laptop.fingerprint)
        assertEquals(Pairing.reply(key, laptop.fingerprint, "laptop-1", laptop.token!!), reply["proof"])
        assertEquals(200, laptop.get("/v1/assets").status)
    }

    @Test fun refusesWhatItCannotServe() {
        val wrong = Json.write(mapOf("laptopId" to "x", "proof" to "0".repeat(64)))
        // Four wrong proofs each get 403 with bad_code; the fifth gets 429 with a Retry-After of
        // 60.
        repeat(4) {
            val r = laptop.call("POST", "/v1/pair", wrong)
            assertEquals(listOf(403, "bad_code"), listOf(r.status, r.json["error"]))
        }
        val locked = laptop.call("POST", "/v1/pair", wrong)
        assertEquals(listOf(429, "60"), listOf(locked.status, locked.headers["retry-after"]))
        assertEquals(400, laptop.call("POST", "/v1/pair", "{laptopId").status)
        assertEquals(404, laptop.get("/v1/photos").status)
    }

    @Test fun answersRequestsInTurnUntilOneCannotBeRead() {
        val trustAny = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, type: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, type: String) {}
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        // Accepts any certificate, so a raw TLS socket can reach the hub.
        val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAny), null) }
        ssl.socketFactory.createSocket("127.0.0.1", laptop.port).use {
            val get = "GET /v1/info HTTP/1.1\r\n\r\n"
            // Five pipelined requests: the empty pair body and the undecodable %zz each get 400,
            // and after %zz the last GET gets no reply because the hub stops reading; readBytes
            // ends when the hub closes the socket.
            it.getOutputStream().write("${get}POST /v1/pair HTTP/1.1\r\nContent-Length: 2\r\n\r\n{}${get}GET /v1/info?x=%zz HTTP/1.1\r\n\r\n$get".toByteArray())
            val replies = Regex("HTTP/1.1 (\\d+)").findAll(String(it.getInputStream().readBytes())).map { m -> m.groupValues[1] }
            assertEquals(listOf("200", "400", "200", "400"), replies.toList())
        }
    }
}
