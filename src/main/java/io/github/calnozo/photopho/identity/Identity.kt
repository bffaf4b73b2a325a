package io.github.calnozo.photopho.identity

import io.github.calnozo.photopho.pairing.Pairing

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.Socket
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Principal
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.UUID

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager

/**
 * This device's long-lived identity: a keypair plus the self-signed certificate that matches it.
 * The fingerprint is the SHA-256 of that certificate. Stored in a directory as plain files.
 */
class Identity private constructor(
    val deviceId: String,
    val privateKey: PrivateKey,
    val certificate: X509Certificate,
) {
    /**
     * Hex SHA-256 over the DER certificate bytes, so it changes whenever the certificate is
     * regenerated, even if the device id stays.
     */
    val fingerprint: String = Pairing.sha256Hex(certificate.encoded)

    /** A TLS context that presents this identity; trust managers are left at the platform default. */
    fun sslContext(): SSLContext {
        val ctx = SSLContext.getInstance("TLS")
        // Only the key manager is supplied; null trust managers and random source fall back to the
        // platform defaults.
        ctx.init(arrayOf(KeyManager(privateKey, certificate)), null, null)
        return ctx
    }

    companion object {
        private const val ALIAS = "photopho"
        /**
         * Ten 365-day years in millis with leap days ignored: 315,360,000,000.
         */
        private const val TEN_YEARS = 10L * 365 * 24 * 3600 * 1000

        /** Loads the existing identity from [dir], or creates one on first run. [now] defaults to the current time. */
        fun loadOrCreate(dir: File, now: Long = System.currentTimeMillis()): Identity {
            dir.mkdirs()
            val idFile = File(dir, "device-id")
            val keyFile = File(dir, "key.p8")
            val certFile = File(dir, "cert.der")

            // Validate the stored identity before trusting it. Any doubt regenerates from scratch so key, cert
            // and fingerprint agree.
            try {
                if (idFile.exists() && keyFile.exists() && certFile.exists()) {
                    val key = KeyFactory.getInstance("EC")
                        .generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes()))
                    val cert = CertificateFactory.getInstance("X.509")
                        .generateCertificate(ByteArrayInputStream(certFile.readBytes())) as X509Certificate
                    // A key that does not match the certificate falls through to regeneration,
                    // just like unreadable files.
                    if (matches(key, cert)) return Identity(idFile.readText().trim(), key, cert)
                }
            } catch (_: Exception) {
                // Corrupt or unreadable material: fall through and regenerate a consistent set.
            }

            // Keep the device id stable across a regeneration if it survived; mint one only if it is gone.
            val deviceId = if (idFile.exists()) idFile.readText().trim() else UUID.randomUUID().toString()

            val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            // A positive 128-bit serial (top bit cleared keeps the DER INTEGER non-negative).
            val serial = ByteArray(16).also { SecureRandom().nextBytes(it) }.also { it[0] = (it[0].toInt() and 0x7F).toByte() }
            // Backdating notBefore by one hour (3,600,000 ms) keeps the certificate valid for
            // peers whose clocks run up to an hour behind.
            val der = SelfSigned.build(keys, "Photopho $deviceId", now - 3_600_000L, now + TEN_YEARS, serial)
            val cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(der)) as X509Certificate
            // Key and cert first, the id file last.
            writeAtomically(keyFile, keys.private.encoded)
            writeAtomically(certFile, der)
            writeAtomically(idFile, deviceId.toByteArray())
            return Identity(deviceId, keys.private, cert)
        }

        /** True when [cert]'s public key verifies a signature made by [key] — i.e. they form one matching identity. */
        private fun matches(key: PrivateKey, cert: X509Certificate): Boolean {
            val probe = "photopho".toByteArray()
            // Signing a fixed probe and verifying it with the certificate's public key proves they
            // belong together.
            val signature = Signature.getInstance("SHA256withECDSA").apply { initSign(key); update(probe) }.sign()
            return Signature.getInstance("SHA256withECDSA").apply { initVerify(cert.publicKey); update(probe) }.verify(signature)
        }

        /** Write via a temp file + rename, flushing to disk, so a crash never leaves [dest] half-written. */
        private fun writeAtomically(dest: File, bytes: ByteArray) {
            val tmp = File(dest.parentFile, "${dest.name}.tmp")
            FileOutputStream(tmp).use { out ->
                out.write(bytes)
                out.fd.sync()
            }
            // renameTo can refuse to replace an existing file, so the old file is deleted and the
            // rename retried.
            if (!tmp.renameTo(dest)) {
                dest.delete()
                tmp.renameTo(dest)
            }
        }
    }

    /** Key manager that offers this identity for EC (or unspecified) server key types and none as a client. */
    private class KeyManager(private val key: PrivateKey, cert: X509Certificate) : X509ExtendedKeyManager() {
        private val chain = arrayOf(cert)
        /**
         * A null key type or any type starting with "EC" gets the single alias; other types get
         * null, so this key is never offered for them.
         */
        private fun alias(keyType: String?): String? = if (keyType == null || keyType.startsWith("EC")) ALIAS else null

        override fun chooseServerAlias(keyType: String?, issuers: Array<Principal>?, socket: Socket?) = alias(keyType)
        override fun chooseEngineServerAlias(keyType: String?, issuers: Array<Principal>?, engine: SSLEngine?) = alias(keyType)
        override fun getServerAliases(keyType: String?, issuers: Array<Principal>?): Array<String>? = alias(keyType)?.let { arrayOf(it) }
        /**
         * Only one identity exists, so the alias argument is ignored.
         */
        override fun getCertificateChain(alias: String?) = chain
        override fun getPrivateKey(alias: String?) = key

        /**
         * Returning no client aliases means this context never presents a certificate when acting
         * as a TLS client.
         */
        override fun getClientAliases(keyType: String?, issuers: Array<Principal>?): Array<String>? = null
        override fun chooseClientAlias(keyType: Array<String>?, issuers: Array<Principal>?, socket: Socket?): String? = null
    }
}
