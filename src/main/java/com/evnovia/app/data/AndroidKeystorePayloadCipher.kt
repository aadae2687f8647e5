/*
 * Implements LocalPayloadCipher on top of the AES-GCM envelope, using a 256-bit key held in the
 * Android Keystore under a fixed alias and created the first time it is needed.
 */
package com.evnovia.app.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class AndroidKeystorePayloadCipher : LocalPayloadCipher {
    private val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    /**
     * Locking on the keystore makes the look-up-or-generate step in secretKey run for one call at
     * a time on this instance.
     */
    override fun encrypt(clearText: ByteArray, purpose: String): ByteArray = synchronized(keyStore) {
        AesGcmEnvelope.encrypt(secretKey(), clearText, purpose)
    }

    override fun decrypt(envelope: ByteArray, purpose: String): ByteArray = synchronized(keyStore) {
        AesGcmEnvelope.decrypt(secretKey(), envelope, purpose)
    }

    override fun isEncrypted(envelope: ByteArray): Boolean = AesGcmEnvelope.isEncrypted(envelope)

    /**
     * Reuses an existing key under the alias, so data sealed earlier stays readable. Randomized
     * encryption is required, so callers cannot supply an IV, which is why the envelope lets the
     * provider choose it.
     */
    private fun secretKey(): SecretKey {
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "mekomi-private-data-v1"
    }
}
