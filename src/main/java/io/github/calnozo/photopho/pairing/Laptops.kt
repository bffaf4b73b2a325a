/*
 * Keeps paired laptops in memory and mirrors each change to a JSON file, storing only the
 * Pairing.sha256Hex form of each token. all, add, forget and find lock the instance. add and
 * forget persist through save, which then passes the newest-first list to onChange, and find
 * hashes a presented token before matching it.
 */
package io.github.calnozo.photopho.pairing

import io.github.calnozo.photopho.core.Json
import java.io.File
import java.security.MessageDigest

/** Phone-side registry of paired laptops, persisted as JSON. Thread-safe; notifies on change. */
class Laptops(private val file: File) {
    data class Laptop(val id: String, val name: String, val tokenHash: String, val pairedAt: Long)

    private val laptops = ArrayList<Laptop>()
    @Volatile var onChange: ((List<Laptop>) -> Unit)? = null

    init { load() }

    @Synchronized fun all(): List<Laptop> = laptops.sortedByDescending { it.pairedAt }

    @Synchronized
    fun add(id: String, name: String, token: String, now: Long = System.currentTimeMillis()) {
        // Pairing an id again replaces its entry instead of adding a duplicate.
        laptops.removeAll { it.id == id }
        laptops.add(Laptop(id, name.take(100), Pairing.sha256Hex(token.toByteArray()), now))
        save()
    }

    @Synchronized
    fun forget(id: String) {
        if (laptops.removeAll { it.id == id }) save()
    }

    /** Constant-time find by plaintext token: every entry is compared, the last match wins. */
    @Synchronized
    fun find(token: String): Laptop? {
        if (token.isEmpty()) return null
        val presented = Pairing.sha256Hex(token.toByteArray()).toByteArray()
        var found: Laptop? = null
        for (l in laptops) {
            // There is no early exit, so the time taken does not depend on which entry matches.
            if (MessageDigest.isEqual(presented, l.tokenHash.toByteArray())) found = l
        }
        return found
    }

    private fun load() {
        if (!file.exists()) return
        try {
            @Suppress("UNCHECKED_CAST")
            val arr = Json.parse(file.readText()) as? List<Map<String, Any?>> ?: return
            // An entry without a string id or tokenHash is skipped, and a pairedAt that is not a
            // Double becomes 0.
            for (o in arr) laptops.add(Laptop(
                id = o["id"] as? String ?: continue,
                name = o["name"] as? String ?: "",
                tokenHash = o["tokenHash"] as? String ?: continue,
                pairedAt = ((o["pairedAt"] as? Double) ?: 0.0).toLong(),
            ))
        } catch (e: Exception) { laptops.clear() }
    }

    private fun save() {
        val m = laptops.map { mapOf("id" to it.id, "name" to it.name, "tokenHash" to it.tokenHash, "pairedAt" to it.pairedAt) }
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(Json.write(m))
        // The list is written to a temp file and then renamed. If the rename fails, the old file
        // is deleted and the rename is tried again.
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
        onChange?.invoke(all())
    }
}
