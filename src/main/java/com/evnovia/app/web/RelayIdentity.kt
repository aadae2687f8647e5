/*
 * Generates a local key pair and publishes its encoded public key. derive takes a peer's public
 * key, runs key agreement, and hashes the shared secret with a fixed context label to build a
 * RelayCrypto. Because generate is the only way to get an instance, every identity starts with a
 * new pair, and derive can be called for each peer key.
 */
package com.evnovia.app.web

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement
import javax.crypto.spec.SecretKeySpec

/** Local key pair used to agree on the relay's shared AES key with the peer. */
internal class RelayIdentity private constructor(private val keyPair: KeyPair) {
    val publicKey: String = keyPair.public.encoded.relayBase64Url()

    fun derive(peerPublicKey: String): RelayCrypto {
        val peerBytes = peerPublicKey.relayBase64UrlBytes()
        // Rejects a decoded X.509 peer key whose size falls outside 80 to 160 bytes, before any
        // parsing.
        require(peerBytes.size in 80..160)
        val peer = KeyFactory.getInstance("")
            .generatePublic(X509EncodedKeySpec(peerBytes))
        val secret = KeyAgreement.getInstance("").run {
            init(keyPair.private)
            // Passing lastPhase as true completes a two-party agreement, so generateSecret can
            // follow directly.
            doPhase(peer, true)
            generateSecret()
        }
        // The AES key is SHA-256 over the shared secret followed by the context label.
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(secret)
        digest.update(RELAY_CONTEXT.toByteArray(Charsets.UTF_8))
        return RelayCrypto(SecretKeySpec(digest.digest(), "AES"))
    }

    companion object {
        private const val RELAY_CONTEXT = "demo-web-relay-v1"

        fun generate(): RelayIdentity {
            val generator = KeyPairGenerator.getInstance("")
            generator.initialize(ECGenParameterSpec(""), SecureRandom())
            return RelayIdentity(generator.generateKeyPair())
        }
    }
}
