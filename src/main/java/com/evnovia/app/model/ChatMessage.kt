/*
 * Immutable message; isStreaming defaults to false, and createdAtMillis defaults to the clock time
 * when the instance is constructed.
 */
package com.evnovia.app.model

data class ChatMessage(
    val id: Long,
    val role: MessageRole,
    val text: String,
    val isStreaming: Boolean = false,
    val createdAtMillis: Long = System.currentTimeMillis(),
)
