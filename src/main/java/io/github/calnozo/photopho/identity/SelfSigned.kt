package io.github.calnozo.photopho.identity

import java.security.KeyPair
import java.security.Signature

/** Builds a minimal self-signed ECDSA (X.509 v3) certificate. */
object SelfSigned {

    private const val ECDSA_WITH_SHA256 = "1.2.840.10045.4.3.2"
    private const val COMMON_NAME = "2.5.4.3"

    /**
     * @param notBefore / [notAfter] validity window in epoch millis.
     * @param serial the certificate serial; callers clear its sign bit so the DER integer stays non-negative.
     */
    fun build(
        keys: KeyPair,
        commonName: String,
        notBefore: Long,
        notAfter: Long,
        serial: ByteArray,
    ): ByteArray {
        // The ecdsa-with-SHA256 AlgorithmIdentifier carries no parameters, so it holds only the
        // OID. The same value is reused inside and outside the TBS part.
        val sigAlg = Der.seq(Der.oid(ECDSA_WITH_SHA256))
        val name = Der.seq(Der.set(Der.seq(Der.oid(COMMON_NAME), Der.utf8(commonName))))

        val tbs = Der.seq(
            Der.explicit(0, Der.integer(byteArrayOf(2))),   // [0] version v3
            Der.integer(serial),
            sigAlg,
            name,                                           // issuer
            Der.seq(Der.time(notBefore), Der.time(notAfter)),
            name,                                           // subject == issuer (self-signed)
            keys.public.encoded,                            // SubjectPublicKeyInfo
        )

        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(keys.private)
            update(tbs)
        }.sign()

        // Certificate = SEQUENCE { tbsCertificate, signatureAlgorithm, BIT STRING signature }.
        return Der.seq(tbs, sigAlg, Der.bitString(signature))
    }
}
