package io.github.calnozo.photopho.server

import io.github.calnozo.photopho.pairing.Pairing
import java.io.OutputStream
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Handles delete requests.
 *
 * For each item the host listed, the phone re-derives the asset from its own
 * library and recomputes each resource's SHA-256. An item is deletable only when
 * its resource set is one the phone also has, and every hash matches. The host's
 * word is never taken on the resource set.
 */
class DeleteHandler(
    private val library: Library,
    private val trash: Trash,
) : Api.Deleter {

    /** The platform's "move to trash" prompt; true when the user agrees. */
    fun interface Trash {
        fun ask(ids: List<String>): Boolean
    }

    /** One `(asset id, resource rid, sha256)` entry from the host's request. */
    data class Item(val id: String, val rid: String, val sha256: String)

    /** Only one delete may be in front of the user at a time. */
    private val busy = AtomicBoolean(false)

    override fun delete(body: Map<String, Any?>, out: OutputStream) {
        /**
         * Parsing comes before taking the busy flag, so a malformed body fails with 400 without
         * blocking or waiting on another delete.
         */
        val items = parse(body)
        /**
         * A second delete arriving while one prompt is open gets 409 instead of a second prompt.
         */
        if (!busy.compareAndSet(false, true)) throw HttpException(
            409,
            "busy",
            "Another delete is waiting for an answer on the phone.",
        )
        try {
            val (toTrash, kept) = decide(
                items,
                asset = { id -> library.asset(id) },
                hash = { id, rid -> hashOf(id, rid) },
            )
            val keptList = kept.map { (id, reason) ->
                linkedMapOf<String, Any?>("id" to id, "reason" to reason)
            }

            // Ask on the phone before answering; a refusal is reported as a 409.
            if (toTrash.isNotEmpty() && !trash.ask(toTrash)) {
                throw HttpException(
                    409,
                    "cancelled",
                    "The delete was cancelled on the phone. Nothing was deleted.",
                )
            }

            Http.writeJson(
                out,
                200,
                linkedMapOf<String, Any?>("deleted" to toTrash, "kept" to keptList),
            )
        } finally {
            // Cleared on every path, including cancel and errors, so a failed delete never locks
            // out later ones.
            busy.set(false)
        }
    }

    /** The SHA-256 of one resource of the phone's copy, or `null` when it is gone. */
    private fun hashOf(id: String, rid: String): String? {
        val opened = library.open(id, rid) ?: return null
        val digest = MessageDigest.getInstance("SHA-256")
        // A 1 MiB read buffer, the size Api streams with.
        val buffer = ByteArray(Api.CHUNK)
        opened.use {
            it.input(0).use { input ->
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
        }
        return Pairing.hex(digest.digest())
    }

    companion object {
        /** Parse the delete body into its items, or 400 without trusting a byte. */
        fun parse(body: Map<String, Any?>): List<Item> {
            val rawItems = body["items"] as? List<*> ?: throw bad()
            if (rawItems.isEmpty() || rawItems.size > MAX_ITEMS) throw HttpException(
                400,
                "bad_request",
                "A delete carries 1 to $MAX_ITEMS items.",
            )
            return rawItems.map { raw ->
                val item = raw as? Map<*, *> ?: throw bad()
                val id = item["id"] as? String ?: throw bad()
                val rid = item["rid"] as? String ?: throw bad()
                val sha = item["sha256"] as? String ?: throw bad()
                if (!Api.ID.matches(id) || !Api.RID.matches(rid) || !HEX64.matches(sha)) throw bad()
                Item(id, rid, sha)
            }
        }

        /** The most items one delete may carry. */
        const val MAX_ITEMS = 500

        private fun bad() = HttpException(
            400,
            "bad_request",
            "Each item needs an id, a rid and a 64-character sha256.",
        )

        private val HEX64 = Regex("^[0-9a-f]{64}$")

        /**
         * The trash decision, with the library behind it abstracted away so the
         * rule can be driven on plain data: an item is listed only when the asset
         * exists here, lists exactly the resources the phone has, and every hash
         * the host sent matches the phone's own.
         */
        fun decide(
            items: List<Item>,
            asset: (String) -> Asset?,
            hash: (String, String) -> String?,
        ): Pair<List<String>, List<Pair<String, String>>> {
            val requested = linkedMapOf<String, MutableMap<String, String>>()
            for (item in items) {
                // Items are grouped per asset in first-seen order; a repeated (id, rid) keeps the
                // last sha256 sent.
                requested.getOrPut(item.id) { mutableMapOf() }[item.rid] = item.sha256
            }
            val toTrash = mutableListOf<String>()
            val kept = mutableListOf<Pair<String, String>>()
            for ((id, hashes) in requested) {
                val found = asset(id)
                val reason = when {
                    found == null -> "not_found"
                    // Set equality means a host listing fewer or extra rids than the phone has
                    // gets "incomplete".
                    found.resources.map { it.rid }.toSet() != hashes.keys -> "incomplete"
                    // Stops hashing at the first mismatch; a null hash from a missing resource
                    // never equals the host's string.
                    found.resources.any { hash(id, it.rid) != hashes[it.rid] } -> "hash_mismatch"
                    else -> null
                }
                if (reason == null) toTrash += id else kept += id to reason
            }
            return toTrash to kept
        }
    }
}
