/*
 * Routes each request under /v1 to one of its endpoints: device info, pairing, a paged asset
 * listing, thumbnails, ranged downloads of one resource, that resource's SHA-256, and deletion.
 * route splits the path, checks the HTTP method and the shape of each segment, and calls auth
 * before any library read. auth looks up the bearer token in laptops and fires onRequest for a
 * match. Each endpoint writes its own response through Http, and an HttpException thrown anywhere
 * below handle becomes an error response there. Downloads and hashing share a per-thread buffer of
 * CHUNK bytes.
 */
package io.github.calnozo.photopho.server

import io.github.calnozo.photopho.core.Json
import io.github.calnozo.photopho.pairing.Laptops
import io.github.calnozo.photopho.pairing.Pairing
import java.io.IOException
import java.io.OutputStream
import java.security.MessageDigest

/**
 * The v1 endpoints, as one handler for every request the server takes.
 *
 * Every path answers: info and pair need no token; everything that reads
 * the library needs a paired laptop's token. Errors all leave through the
 * shape written in Http.
 *
 * The two reads that move real bytes - the original and the sha256 endpoint -
 * stream the file through a 1 MiB buffer.
 */
class Api(
    private val library: Library,
    private val pairing: Pairing,
    private val laptops: Laptops,
    private val info: () -> DeviceInfo,
    private val deleteState: () -> String = { "off" },
    private val deleter: Deleter? = null,
    /** Fired for every accepted request. */
    private val onRequest: (Laptops.Laptop) -> Unit = {},
    /** Live-transfer hooks. */
    private val transfers: Transfers? = null,
    /** Reported as "access" in info; "full" unless told otherwise. */
    private val access: () -> String = { "full" },
) {
    // began fires before the body streams. ended fires in a finally with the bytes actually
    // written, and its flag is true only when the requested range reached its end.
    interface Transfers {
        fun began()
        fun ended(bytes: Long, wholeFile: Boolean)
    }

    /** The destructive path. */
    interface Deleter {
        /**
         * Api only checks the delete state and parses the JSON body; the Deleter writes its own
         * response to out.
         */
        fun delete(body: Map<String, Any?>, out: OutputStream)
    }

    // One thread, one buffer: File transfers stream CHUNK at a time.
    private val buffer = ThreadLocal.withInitial { ByteArray(CHUNK) }

    /** `true` for every request: it was ours, it was answered. */
    fun handle(req: HttpRequest, out: OutputStream): Boolean {
        // Only HttpException is caught here. Anything else, such as an IOException during a
        // download, reaches the caller of handle.
        try {
            route(req, out)
        } catch (e: HttpException) {
            Http.writeError(out, e.status, e.code, e.message.orEmpty())
        }
        return true
    }

    private fun route(req: HttpRequest, out: OutputStream) {
        // The leading slash makes seg[0] empty, so "/v1/info" gives ["", "v1", "info"] with size
        // 3. A trailing slash adds an empty segment, so "/v1/info/" falls through to 404.
        val seg = req.path.split('/')
        if (seg.size < 3 || seg[0] != "" || seg[1] != "v1") throw notFound()
        // Any method other than GET passes the !get checks for pair and delete.
        val get = req.method == "GET"
        when {
            seg.size == 3 && seg[2] == "info" && get -> info(req, out)
            seg.size == 3 && seg[2] == "pair" && !get -> pair(req, out)
            seg.size == 3 && seg[2] == "assets" && get -> {
                auth(req)
                assets(req, out)
            }
            seg.size == 3 && seg[2] == "delete" && !get -> {
                auth(req)
                delete(req, out)
            }
            // The id is checked before auth, so a malformed id or an unknown sub-path gets a 404
            // even without a token.
            seg.size >= 5 && seg[2] == "assets" && get -> {
                val id = seg[3]
                if (!ID.matches(id)) throw notFound()
                when {
                    seg.size == 5 && seg[4] == "thumb" -> {
                        auth(req)
                        thumb(id, req, out)
                    }

                    seg.size == 6 && seg[4] == "res" && RID.matches(seg[5]) -> {
                        auth(req)
                        res(id, seg[5], req, out)
                    }

                    seg.size == 7 && seg[4] == "res" && RID.matches(seg[5]) && seg[6] == "sha256" -> {
                        auth(req)
                        sha256(id, seg[5], out)
                    }

                    else -> throw notFound()
                }
            }
            else -> throw notFound()
        }
    }

    private fun notFound() = HttpException(404, "not_found", "There is nothing at this path.")

    private fun tokenOf(req: HttpRequest): String? {
        val h = req.headers["authorization"] ?: return null
        // The scheme match is case-sensitive, and "Bearer " is 7 characters long. The header is
        // read under the lowercase key "authorization".
        return if (h.startsWith("Bearer ")) h.substring(7).trim() else null
    }

    // A missing header, another scheme and an unknown token all end in the same 401. onRequest
    // fires only on a match.
    private fun auth(req: HttpRequest): Laptops.Laptop {
        tokenOf(req)?.let { token ->
            laptops.find(token)?.let {
                onRequest(it)
                return it
            }
        }
        throw HttpException(401, "unauthorized", "Pair this laptop with the phone first.")
    }

    private fun info(req: HttpRequest, out: OutputStream) {
        // info needs no token. paired is true only when the request carries a token that laptops
        // knows.
        val i = info()
        Http.writeJson(
            out, 200,
            linkedMapOf(
                "v" to 1,
                "deviceId" to i.deviceId,
                "name" to i.name,
                "os" to "android",
                "model" to i.model,
                "appVersion" to i.appVersion,
                "fingerprint" to i.fingerprint,
                "paired" to (tokenOf(req)?.let { laptops.find(it) } != null),
                "delete" to deleteState(),
                "access" to access(),
            )
        )
    }

    // The body is decoded as UTF-8. Valid JSON that is not an object, such as an array or a
    // number, gets the same 400 as unparsable text.
    private fun body(req: HttpRequest): Map<String, Any?> =
        try {
            (Json.parse(String(req.body, Charsets.UTF_8)) as? Map<String, Any?>)
                ?: throw HttpException(400, "bad_request", "The body is not the JSON this path expects.")
        } catch (e: Json.ParseException) {
            throw HttpException(400, "bad_request", "The body is not the JSON this path expects.")
        }

    private fun pair(req: HttpRequest, out: OutputStream) {
        val b = body(req)
        val laptopId = b["laptopId"] as? String
        val name = b["laptopName"] as? String ?: ""
        val proof = b["proof"] as? String
        // laptopId must be 1 to 64 characters, and proof must be exactly 64 lowercase hex digits.
        // laptopName is optional and defaults to "".
        if (laptopId.isNullOrEmpty() || laptopId.length > 64 ||
            proof == null || !HEX64.matches(proof)) {
            throw HttpException(400, "bad_request", "A pairing request needs laptopId and a 64-character proof.")
        }
        // On success the token is stored under laptopId before the reply is written. Locked is
        // written directly rather than thrown, so the Retry-After header goes with it.
        when (val result = pairing.attempt(laptopId, proof)) {
            is Pairing.Result.Paired -> {
                laptops.add(laptopId, name, result.token)
                val i = info()
                Http.writeJson(
                    out, 200,
                    linkedMapOf(
                        "deviceId" to i.deviceId,
                        "name" to i.name,
                        "token" to result.token,
                        "proof" to result.reply,
                    )
                )
            }

            Pairing.Result.BadCode ->
                throw HttpException(403, "bad_code", "That code is not the one on the phone.")

            is Pairing.Result.Locked ->
                Http.writeError(
                    out, 429, "locked", "Too many wrong codes. Wait a minute, then try again.",
                    listOf("Retry-After" to result.retryAfterSeconds.toString())
                )
        }
    }

    private fun assets(req: HttpRequest, out: OutputStream) {
        // Tracing the chain: no limit gives 200, and "50" gives 50. "0", "600" and "abc" all drop
        // out of the first branch, and since the parameter is present, the second branch throws a
        // 400.
        val limit = req.query["limit"]?.toIntOrNull()
            ?.takeIf { it in 1..MAX_PAGE }
            ?: req.query["limit"]?.let {
                throw HttpException(400, "bad_request", "limit is a number from 1 to 500.")
            }
            ?: 200
        // An empty after is treated as no cursor, which asks for the first page.
        val after = req.query["after"]?.takeIf { it.isNotEmpty() }
        val page = try {
            library.page(after, limit)
        } catch (_: IllegalArgumentException) {
            throw HttpException(400, "bad_request", "That cursor did not come from this phone.")
        }
        Http.writeJson(
            out, 200,
            linkedMapOf(
                "assets" to page.assets.map { it.toJson() },
                "next" to page.next,
            )
        )
    }

    private fun thumb(id: String, req: HttpRequest, out: OutputStream) {
        // A missing or non-numeric px gives 200. Out-of-range values are clamped, so "1000"
        // becomes 512 and "10" becomes 32.
        val px = (req.query["px"]?.toIntOrNull() ?: 200).coerceIn(32, 512)
        val jpeg = library.thumbnail(id, px)
            ?: throw HttpException(404, "not_found", "There is no thumbnail for that photo.")
        Http.writeBytes(out, 200, "image/jpeg", jpeg)
    }

    private fun res(id: String, rid: String, req: HttpRequest, out: OutputStream) {
        val f = library.open(id, rid)
            ?: throw HttpException(404, "not_found", "That photo is no longer on the phone.")
        f.use {
            val start = try {
                Http.rangeStart(req.headers["range"], f.size) ?: 0L
            } catch (e: HttpException) {
                Http.writeError(
                    out, e.status, e.code, e.message.orEmpty(),
                    listOf("Content-Range" to "bytes */${f.size}")
                )
                return
            }
            // Given size 1000 and start 400, this sends 206 with Content-Length 600 and
            // Content-Range "bytes 400-999/1000". A range starting at 0 gets a plain 200.
            Http.writeHead(
                out, if (start > 0) 206 else 200,
                buildList {
                    add("Content-Type" to f.mime)
                    add("Content-Length" to (f.size - start).toString())
                    add("ETag" to f.etag)
                    add("Accept-Ranges" to "bytes")
                    if (start > 0) add("Content-Range" to "bytes $start-${f.size - 1}/${f.size}")
                }
            )
            val buf = buffer.get()
            var left = f.size - start
            transfers?.began()
            try {
                f.input(start).use { input ->
                    while (left > 0) {
                        // Each read is capped at what is left, so no more than Content-Length
                        // bytes are ever written.
                        val read = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                        // The head is already sent by this point, so the client receives a body
                        // shorter than its Content-Length.
                        if (read < 0) throw IOException("The file ended before its size; the laptop will resume.")
                        out.write(buf, 0, read)
                        left -= read
                    }
                }
            } finally {
                // Given size 1000 and start 400, a failure after 300 bytes reports ended(300,
                // false).
                transfers?.ended(f.size - start - left, left == 0L)
            }
        }
    }

    private fun sha256(id: String, rid: String, out: OutputStream) {
        val f = library.open(id, rid)
            ?: throw HttpException(404, "not_found", "That photo is no longer on the phone.")
        // The hash always covers the whole file from offset 0, whatever Range the client used for
        // the download.
        val md = MessageDigest.getInstance("SHA-256")
        f.use {
            val buf = buffer.get()
            f.input(0).use { input ->
                while (true) {
                    val read = input.read(buf)
                    if (read < 0) break
                    md.update(buf, 0, read)
                }
            }
        }
        Http.writeJson(out, 200, mapOf("sha256" to Pairing.hex(md.digest())))
    }

    private fun delete(req: HttpRequest, out: OutputStream) {
        // Checks run in this order: "unsupported" gives delete_unsupported, any other state but
        // "on" gives delete_off, and "on" without a deleter also gives delete_off. The body is
        // parsed only after these checks pass.
        val state = deleteState()
        if (state == "unsupported") {
            throw HttpException(
                403, "delete_unsupported",
                "This phone has no Trash, so Photopho does not delete on it."
            )
        }
        if (state != "on") throw HttpException(403, "delete_off", "Deleting is turned off on the phone.")
        val deleter = deleter
            ?: throw HttpException(403, "delete_off", "Deleting is turned off on the phone.")
        deleter.delete(body(req), out)
    }

    companion object {
        /**
         * 1 shl 20 is 1,048,576 bytes, which sets the size of each thread's buffer and the most
         * one read moves.
         */
        const val CHUNK = 1 shl 20
        /**
         * The upper bound for limit, which matches the 500 in that endpoint's error message.
         */
        const val MAX_PAGE = 500
        /**
         * ID allows letters, digits and ". _ ~ -" up to 128 characters. RID allows lowercase
         * letters and digits up to 16. HEX64 accepts lowercase hex only.
         */
        val ID = Regex("^[A-Za-z0-9._~-]{1,128}$")
        val RID = Regex("^[a-z0-9]{1,16}$")
        private val HEX64 = Regex("^[0-9a-f]{64}$")
    }
}
