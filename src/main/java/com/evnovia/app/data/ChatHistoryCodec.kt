/*
 * Converts chat threads to and from a versioned JSON document and caps what is kept in both
 * directions: the 50 most recently updated chats, each chat's last 200 messages, 8,000 characters
 * per message and 80 per title. Decoding skips malformed entries instead of failing, and both
 * directions order chats newest first.
 */
package com.evnovia.app.data

import com.evnovia.app.model.ChatMessage
import com.evnovia.app.model.ChatThread
import com.evnovia.app.model.MessageRole
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object ChatHistoryCodec {
    private const val VERSION = 1
    private const val MAX_CHATS = 50
    private const val MAX_MESSAGES_PER_CHAT = 200
    private const val MAX_MESSAGE_CHARS = 8_000

    fun encode(chats: List<ChatThread>): String {
        val root = JSONObject().put("version", VERSION)
        val array = JSONArray()
        // Sorting before take keeps the newest chats, so with 60 chats the 10 with the oldest
        // update times are dropped.
        chats.sortedByDescending { it.updatedAtMillis }.take(MAX_CHATS).forEach { chat ->
            val messages = JSONArray()
            chat.messages.takeLast(MAX_MESSAGES_PER_CHAT).forEach { message ->
                messages.put(
                    JSONObject()
                        .put("id", message.id)
                        .put("role", message.role.name.lowercase(Locale.ROOT))
                        .put("text", message.text.take(MAX_MESSAGE_CHARS))
                        .put("createdAt", message.createdAtMillis),
                )
            }
            array.put(
                JSONObject()
                    .put("id", chat.id)
                    .put("title", chat.title.take(80))
                    .put("createdAt", chat.createdAtMillis)
                    .put("updatedAt", chat.updatedAtMillis)
                    .put("messages", messages),
            )
        }
        return root.put("chats", array).toString()
    }

    fun decode(raw: String): List<ChatThread> {
        if (raw.isBlank()) return emptyList()
        // Malformed JSON throws from the JSONObject constructor, while a missing chats array
        // yields an empty list.
        val chats = JSONObject(raw).optJSONArray("chats") ?: return emptyList()
        return buildList {
            // Only the first 50 entries are read, and encode wrote them newest first. Entries
            // without a non-blank id are skipped.
            for (i in 0 until chats.length().coerceAtMost(MAX_CHATS)) {
                val item = chats.optJSONObject(i) ?: continue
                val id = item.optString("id").takeIf(String::isNotBlank) ?: continue
                val messagesArray = item.optJSONArray("messages") ?: JSONArray()
                val messages = buildList {
                    // Starts at the index that leaves the last 200 messages. With 250 stored,
                    // reading begins at 50, and with fewer than 200 it begins at 0.
                    for (m in (messagesArray.length() - MAX_MESSAGES_PER_CHAT).coerceAtLeast(0) until messagesArray.length()) {
                        val message = messagesArray.optJSONObject(m) ?: continue
                        val role = when (message.optString("role")) {
                            "user" -> MessageRole.USER
                            "assistant" -> MessageRole.ASSISTANT
                            else -> continue
                        }
                        add(
                            ChatMessage(
                                id = message.optLong("id"),
                                role = role,
                                text = message.optString("text").take(MAX_MESSAGE_CHARS),
                                createdAtMillis = message.optLong("createdAt"),
                            ),
                        )
                    }
                }
                val created = item.optLong("createdAt")
                add(
                    ChatThread(
                        id = id,
                        title = item.optString("title").ifBlank { titleFor(messages) }.take(80),
                        messages = messages,
                        createdAtMillis = created,
                        updatedAtMillis = item.optLong("updatedAt", created),
                    ),
                )
            }
        }.sortedByDescending { it.updatedAtMillis }
    }

    /**
     * Derives a title from the first non-blank user message by collapsing whitespace runs and
     * keeping 42 characters, so "  plan\n\ntrip " becomes "plan trip". With no such message, a
     * fixed fallback title is used.
     */
    fun titleFor(messages: List<ChatMessage>): String =
        messages.firstOrNull { it.role == MessageRole.USER && it.text.isNotBlank() }
            ?.text
            ?.replace(Regex("\\s+"), " ")
            ?.trim()
            ?.take(42)
            .orEmpty()
            .ifBlank { "שיחה חדשה" }
}
