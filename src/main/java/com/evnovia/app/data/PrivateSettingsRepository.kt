/*
 * Keeps chat settings in one encrypted file under the app's files directory. Save encodes the
 * settings with PrivateSettingsCodec, encrypts them under a fixed purpose string and commits them
 * through AtomicFile, and load reverses those steps. One lock serializes both methods within an
 * instance.
 */
package com.evnovia.app.data

import android.content.Context

import androidx.core.util.AtomicFile

import com.evnovia.app.model.ChatSettings

import java.io.File

class PrivateSettingsRepository(
    context: Context,
    private val cipher: LocalPayloadCipher = AndroidKeystorePayloadCipher()
) {
    private val file = AtomicFile(File(context.filesDir, FILE_NAME))
    private val lock = Any()

    fun load(): ChatSettings? = synchronized(lock) {
        // Returns null when there is no file, and also when reading, decrypting or decoding fails,
        // so callers cannot tell these cases apart.
        if (!file.baseFile.exists()) return null
        runCatching {
            file.openRead().use { stream ->
                val plaintext = cipher.decrypt(stream.readBytes(), ENCRYPTION_PURPOSE)
                PrivateSettingsCodec.decode(plaintext.decodeToString())
            }
        }.getOrNull()
    }

    fun save(settings: ChatSettings): Boolean = synchronized(lock) {
        val transaction = file.startWrite()
        try {
            val plaintext = PrivateSettingsCodec.encode(settings).encodeToByteArray()
            transaction.write(cipher.encrypt(plaintext, ENCRYPTION_PURPOSE))
            file.finishWrite(transaction)
            true
        } catch (_: Throwable) {
            file.failWrite(transaction)
            false
        }
    }

    private companion object {
        const val FILE_NAME = "private-settings.bin"
        const val ENCRYPTION_PURPOSE = "mekomi/private-settings/v1"
    }
}
