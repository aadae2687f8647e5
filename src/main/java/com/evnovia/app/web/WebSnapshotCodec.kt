/*
 * Turns a chat UI state into one JSON "snapshot" string. The active conversation's non-blank
 * messages are merged into the stored chat list as a freshly updated thread, and then chats,
 * messages per chat and message text are cut to fixed caps before encoding. Each call reads only
 * the given state and the current clock.
 */
package com.evnovia.app.web

import com.evnovia.app.model.ChatThread
import com.evnovia.app.model.ChatUiState
import org.json.JSONArray
import org.json.JSONObject

object WebSnapshotCodec {
    fun encode(state: ChatUiState): String {
        // Blank messages are dropped, so a conversation whose messages are all blank takes the
        // else branch and the stored chats go out unchanged.
        val visibleMessages = state.messages.filter { it.text.isNotBlank() }
        val activeId = state.activeChatId
        // Merge the live conversation into the chat list as the most recently updated thread.
        val threads = if (activeId != null && visibleMessages.isNotEmpty()) {
            val existing = state.chats.firstOrNull { it.id == activeId }
            // Stamping updatedAt with the current time normally sorts this thread first, so
            // take(MAX_CHATS) keeps it.
            val activeThread = ChatThread(
                activeId,
                existing?.title ?: visibleMessages.first().text.take(42),
                visibleMessages,
                existing?.createdAtMillis ?: visibleMessages.first().createdAtMillis,
                System.currentTimeMillis(),
            )
            (state.chats.filterNot { it.id == activeId } + activeThread)
                .sortedByDescending { it.updatedAtMillis }
        } else {
            state.chats
        }

        val chats = JSONArray()
        threads.take(MAX_CHATS).forEach { thread ->
            val messages = JSONArray()
            // takeLast keeps the newest messages: a 250-message thread sends messages 51 through
            // 250.
            thread.messages.takeLast(MAX_MESSAGES).forEach { message ->
                messages.put(
                    JSONObject()
                        .put("id", message.id)
                        .put("role", message.role.name.lowercase())
                        .put("text", message.text.take(MAX_MESSAGE_CHARS))
                        .put("streaming", message.isStreaming)
                        .put("createdAt", message.createdAtMillis),
                )
            }
            chats.put(
                JSONObject()
                    .put("id", thread.id)
                    .put("title", thread.title)
                    .put("updatedAt", thread.updatedAtMillis)
                    .put("messages", messages),
            )
        }

        // With a null activeChatId, org.json's put removes the key, so it is absent rather than
        // null.
        return JSONObject()
            .put("type", "snapshot")
            .put("activeChatId", activeId)
            .put("generating", state.isGenerating)
            .put("model", state.modelName ?: "EvnoVia")
            .put("chats", chats)
            .toString()
    }

    /**
     * Caps on chats sent, messages per chat, and characters per message text.
     */
    private const val MAX_CHATS = 50
    private const val MAX_MESSAGES = 200
    private const val MAX_MESSAGE_CHARS = 8_000
}
