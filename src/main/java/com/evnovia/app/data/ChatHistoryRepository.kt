/*
 * Persists chat threads in one app-private file. It encodes them with ChatHistoryCodec and seals
 * them with the injected LocalPayloadCipher. AtomicFile ensures a write either fully replaces the
 * file or leaves it unchanged, and all reads and writes go through a single lock.
 */
package com.evnovia.app.data

import android.content.Context
import androidx.core.util.AtomicFile
import com.evnovia.app.model.ChatThread
import java.io.File
import java.io.FileInputStream
import java.nio.charset.StandardCharsets

/**
 * Local chat history.
 *
 * Durable history stays on-device and is written encrypted with the given cipher; a history
 * file found unencrypted is re-saved encrypted when it is loaded.
 */
class ChatHistoryRepository(
    context: Context,
    private val cipher: LocalPayloadCipher = AndroidKeystorePayloadCipher(),
) {
    private val file = AtomicFile(File(context.filesDir, FILE_NAME))
    private val lock = Any()

    fun load(): List<ChatThread> = synchronized(lock) {
        if (!file.baseFile.exists()) return emptyList()
        // Any failure while reading, decrypting or parsing yields an empty list instead of an
        // exception.
        runCatching {
            val stored = file.openRead().use(FileInputStream::readBytes)
            val clear = if (cipher.isEncrypted(stored)) {
                cipher.decrypt(stored, ENCRYPTION_PURPOSE)
            } else {
                stored
            }
            ChatHistoryCodec.decode(String(clear, StandardCharsets.UTF_8)).also { chats ->
                if (!cipher.isEncrypted(stored)) runCatching { save(chats) }
            }
        }.getOrDefault(emptyList())
    }

    fun save(chats: List<ChatThread>) = synchronized(lock) {
        val output = file.startWrite()
        try {
            val encrypted = cipher.encrypt(
                ChatHistoryCodec.encode(chats).toByteArray(StandardCharsets.UTF_8),
                ENCRYPTION_PURPOSE,
            )
            output.write(encrypted)
            file.finishWrite(output)
        } catch (error: Throwable) {
            file.failWrite(output)
            throw error
        }
    }

    private companion object {
        const val FILE_NAME = "chat-history.json"
        const val ENCRYPTION_PURPOSE = "mekomi/chat-history/v1"
    }
}
