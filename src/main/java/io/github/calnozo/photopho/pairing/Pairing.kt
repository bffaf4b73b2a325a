package io.github.calnozo.photopho.pairing

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * The pairing handshake: a short-lived code, a PBKDF2+HMAC proof, and a mutual reply.
 * The fingerprint is mixed into every derived value so a code and proof are useless
 * against a decoy service on another machine.
 */
class Pairing(
    private val fingerprint: String,
    private val clock: () -> Long = System::currentTimeMillis,
    private val random: SecureRandom = SecureRandom(),
) {
    data class Code(val symbols: String, val expiresAt: Long) {
        // "ABCD-7HKM" for legibility.
        val display: String
            get() {
                return if (symbols.length == LENGTH) symbols.substring(0, 4) + "-" + symbols.substring(4)
                else symbols
            }
    }

    sealed interface Result {
        data class Paired(
            val token: String,
            val reply: String,
        ) : Result

        data object BadCode : Result

        data class Locked(
            val retryAfterSeconds: Int,
        ) : Result
    }

    /** Fires with each newly-rotated code so the host can show it. Invoked while holding this instance's lock. */
    @Volatile
    var onNewCode: ((Code) -> Unit)? = null

    private var code: Code? = null
    private var key = ByteArray(0)
    private var wrong = 0
    private var lockedUntil = 0L

    /** The current code, created or rotated on demand. The host displays this. */
    @Synchronized
    fun current(): Code {
        val existing = code
        // At exactly expiresAt the code counts as expired and is replaced.
        return if (existing != null && clock() < existing.expiresAt) existing else rotate()
    }

    private fun rotate(): Code {
        // 32 symbols over 8 positions give 32^8 = 2^40 possible codes.
        val built =
            CharArray(LENGTH) { ALPHABET[random.nextInt(ALPHABET.length)] }.concatToString()
        key = key(built, fingerprint)
        val fresh = Code(built, clock() + LIFETIME_MS)
        code = fresh
        onNewCode?.invoke(fresh)
        return fresh
    }

    /**
     * Try to pair [laptopId] with [proof]. [Result.Paired] carries the token to store and the
     * phone's mutual-auth [Result.Paired.reply]. The code rotates on success; enough wrong
     * tries in a row locks further attempts out for a minute.
     */
    @Synchronized
    fun attempt(
        laptopId: String,
        proof: String,
    ): Result {
        val now = clock()
        // Round the remaining wait up to whole seconds, e.g. 1500 ms left gives (1500+999)/1000 =
        // 2.
        if (now < lockedUntil) return Result.Locked(((lockedUntil - now + 999) / 1000).toInt())
        // Make sure the key belongs to an unexpired code. An expired code is rotated here, so a
        // proof built from it fails. Before the first call the key is empty.
        current()
        val expected = proof(key, fingerprint, laptopId)
        // Compare in constant time. The expected proof is lowercase hex, so a proof in uppercase
        // never matches.
        if (!MessageDigest.isEqual(expected.toByteArray(), proof.toByteArray())) {
            wrong += 1
            // The fifth consecutive miss starts a 60 s lockout and resets the count, so a later
            // miss starts a new run.
            if (wrong >= MAX_WRONG) {
                wrong = 0
                lockedUntil = now + LOCK_MS
                return Result.Locked(LOCK_MS.toInt() / 1000)
            }
            return Result.BadCode
        }
        wrong = 0
        val nonce = ByteArray(32).also { random.nextBytes(it) }
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(nonce)
        // The reply covers the new token, so the laptop can confirm that this service issued it.
        val reply = reply(key, fingerprint, laptopId, token)
        // Compute the reply with the key of the code just accepted before rotating, so the laptop
        // can check it against the code it entered. Rotating afterwards stops that code from
        // pairing a second time.
        rotate()
        return Result.Paired(token, reply)
    }

    companion object {
        const val LIFETIME_MS = 5 * 60_000L

        // Base32 without I/L/O/U, so the code dictates cleanly.
        const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
        const val LENGTH = 8
        const val MAX_WRONG = 5
        const val LOCK_MS = 60_000L
        const val ITERATIONS = 100_000

        /** Stretch a pairing code into the HMAC key (PBKDF2/SHA-256), bound to the service. */
        fun key(
            code: String,
            fingerprint: String,
        ): ByteArray {
            val spec =
                PBEKeySpec(
                    code.toCharArray(),
                    "photopho-pair|$fingerprint".toByteArray(Charsets.UTF_8),
                    ITERATIONS,
                    256,
                )
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        }

        fun proof(
            key: ByteArray,
            fingerprint: String,
            laptopId: String,
        ): String = mac(key, "photopho-pair|$fingerprint|$laptopId")

        fun reply(
            key: ByteArray,
            fingerprint: String,
            laptopId: String,
            token: String,
        ): String = mac(key, "photopho-paired|$fingerprint|$laptopId|$token")

        private fun mac(
            key: ByteArray,
            message: String,
        ): String {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(key, "HmacSHA256"))
            return hex(mac.doFinal(message.toByteArray(Charsets.UTF_8)))
        }

        fun sha256Hex(bytes: ByteArray): String =
            hex(MessageDigest.getInstance("SHA-256").digest(bytes))

        /** Format the code shown to the user: 8 symbols → "ABCD-7HKM" for legibility. */
        fun format(symbols: String): String =
            if (symbols.length == LENGTH) symbols.substring(0, 4) + "-" + symbols.substring(4) else symbols

        fun hex(bytes: ByteArray): String {
            val out = StringBuilder(bytes.size * 2)
            for (b in bytes) {
                // High nibble first, so byte 0xAB becomes "ab". A 32-byte HMAC becomes 64
                // characters.
                out.append("0123456789abcdef"[(b.toInt() shr 4) and 0xF])
                out.append("0123456789abcdef"[b.toInt() and 0xF])
            }
            return out.toString()
        }
    }
}
