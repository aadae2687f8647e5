/*
 * Encrypts and decrypts UTF-8 text with AES-GCM under one shared key, passing the IV and the
 * ciphertext as URL-safe Base64 strings. Both directions must use the same 12-byte IV length and
 * 128-bit tag.
 */
package com.evnovia.app.web

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Authenticated AES-GCM envelopes for the relay channel. The `data` field
 * carries the ciphertext together with the authentication tag.
 */
internal class RelayCrypto(private val key: SecretKey) {
    data class Envelope(val iv: String, val data: String)

    fun encrypt(clearText: String): Envelope {
        /**
         * Each message gets a fresh random 12-byte IV, because reusing an IV under the same GCM
         * key breaks both secrecy and authentication.
         */
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        val encrypted = cipher.doFinal(clearText.toByteArray(Charsets.UTF_8))
        return Envelope(iv.relayBase64Url(), encrypted.relayBase64Url())
    }

    fun decrypt(encodedIv: String, encodedData: String): String {
        val rawIv = encodedIv.relayBase64UrlBytes()
        val rawData = encodedData.relayBase64UrlBytes()
        // Checks sizes before the cipher runs. The IV must be 12 bytes, and the data must be at
        // least the 16-byte tag, so an empty message sealed by encrypt still passes.
        require(rawIv.size == 12 && rawData.size in 16..180_000)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, rawIv))
        return cipher.doFinal(rawData).toString(Charsets.UTF_8)
    }
}
