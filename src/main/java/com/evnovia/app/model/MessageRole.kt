/*
 * Says who wrote a chat message: the user or the assistant.
 */
package com.evnovia.app.model

enum class MessageRole {
    USER,
    ASSISTANT,
}
