package io.github.calnozo.photopho.server

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLContext

/**
 * The HTTPS server: a TLS socket on all interfaces, one worker thread per connection, each
 * reading HTTP/1.1 requests one after another and handing them to [api] until the laptop closes
 * the connection or an exception (an IOException, mostly) ends it.
 */
class Server(private val ssl: SSLContext, private val api: Api) {
    @Volatile private var socket: ServerSocket? = null
    private val connections = ConcurrentHashMap.newKeySet<Socket>()

    /** Opens the socket on a free port and returns that port; connections are accepted from then on. */
    fun start(): Int {
        val s = ssl.serverSocketFactory.createServerSocket(0)
        socket = s
        Thread({ accept(s) }, "photopho-accept").apply { isDaemon = true }.start()
        return s.localPort
    }

    /** Closes the socket and every open connection; their workers end on the IOException that follows. */
    fun stop() {
        socket?.close()
        socket = null
        for (c in connections) close(c)
        connections.clear()
    }

    private fun accept(s: ServerSocket) {
        while (true) {
            val c = try {
                s.accept()
            } catch (_: IOException) {
                return // closed by stop()
            }
            connections += c
            // A connection accepted while stop() ran would miss its sweep.
            if (s.isClosed) close(c)
            Thread({ serve(c) }, "photopho-connection").apply { isDaemon = true }.start()
        }
    }

    private fun serve(c: Socket) {
        try {
            val input = BufferedInputStream(c.getInputStream())
            val out = BufferedOutputStream(c.getOutputStream())
            while (true) {
                val req = try {
                    read(input) ?: return
                } catch (e: HttpException) {
                    // The stream's place is lost with a bad request, so the connection ends after the 400.
                    Http.writeError(out, e.status, e.code, e.message.orEmpty())
                    out.flush()
                    return
                }
                api.handle(req, out)
                out.flush()
            }
        } catch (_: Exception) {
            // The laptop went away, TLS failed, or a reply broke off midway (its head may be out
            // already): the connection ends. Caught here, as an uncaught one would end the app.
        } finally {
            connections -= c
            close(c)
        }
    }

    private fun close(c: Socket) {
        try {
            c.close()
        } catch (_: IOException) {
        }
    }

    /** The next request, or null when the laptop closed the connection between requests. */
    private fun read(input: InputStream): HttpRequest? {
        val requestLine = line(input) ?: return null
        val parts = requestLine.split(' ')
        if (parts.size != 3 || parts[0].isEmpty() || !parts[2].startsWith("HTTP/")) throw bad()
        val target = parts[1]
        val q = target.indexOf('?')
        val path = if (q < 0) target else target.substring(0, q)
        val query = if (q < 0) emptyMap() else query(target.substring(q + 1))

        val headers = HashMap<String, String>()
        while (true) {
            val h = line(input) ?: throw EOFException()
            if (h.isEmpty()) break
            val colon = h.indexOf(':')
            if (colon <= 0) throw bad()
            headers[h.substring(0, colon).trim().lowercase()] = h.substring(colon + 1).trim()
        }

        val length = headers["content-length"]?.let { it.toIntOrNull()?.takeIf { n -> n >= 0 } ?: throw bad() } ?: 0
        val body = ByteArray(length)
        var read = 0
        while (read < length) {
            val n = input.read(body, read, length - read)
            if (n < 0) throw EOFException()
            read += n
        }
        return HttpRequest(parts[0], path, query, headers, body)
    }

    /** `a=1&b=x%20y` → {a: "1", b: "x y"}; a name without `=` gets an empty value. */
    private fun query(raw: String): Map<String, String> {
        val out = HashMap<String, String>()
        for (pair in raw.split('&')) {
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            val name = if (eq < 0) pair else pair.substring(0, eq)
            val value = if (eq < 0) "" else pair.substring(eq + 1)
            try {
                out[URLDecoder.decode(name, "UTF-8")] = URLDecoder.decode(value, "UTF-8")
            } catch (_: IllegalArgumentException) {
                throw bad()
            }
        }
        return out
    }

    /** One line without its CRLF (or bare LF), read as ISO-8859-1; null at end of stream before any byte. */
    private fun line(input: InputStream): String? {
        val bytes = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) {
                if (bytes.size() == 0) return null
                throw EOFException()
            }
            if (b == '\n'.code) break
            bytes.write(b)
        }
        val s = bytes.toString("ISO-8859-1")
        return if (s.endsWith('\r')) s.dropLast(1) else s
    }

    private fun bad() = HttpException(400, "bad_request", "That is not an HTTP request this server can read.")
}
