/*
 * Groups an ordered list of ChatMessage values under a string id, a title and two millisecond
 * timestamps.
 */
package com.evnovia.app.model

data class ChatThread(
    val id: String,
    val title: String,
    val messages: List<ChatMessage>,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
)
