/*
 * Declares how local byte payloads are wrapped into and unwrapped from envelopes, keyed by a
 * purpose string.
 */
package com.evnovia.app.data

interface LocalPayloadCipher {
    fun isEncrypted(envelope: ByteArray): Boolean
    fun encrypt(clearText: ByteArray, purpose: String): ByteArray
    fun decrypt(envelope: ByteArray, purpose: String): ByteArray
}
