/*
 * Stand-in for LiteRT-LM (com.google.ai.edge.litertlm), whose served Android library carries native
 * code that does not load on this JVM. It holds only the members the app calls. initialize() fails
 * unless the model file exists and is not empty; the GPU backend never initialises (there is no GPU
 * here), so the app falls back to CPU; a conversation answers each message by streaming that
 * message's own text back in a few chunks (an echo).
 */
package com.google.ai.edge.litertlm

import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

sealed class Backend {
    class GPU : Backend()

    class CPU(val numOfThreads: Int? = null) : Backend()
}

enum class LogSeverity { VERBOSE, DEBUG, INFO, WARNING, ERROR, FATAL }

class Contents private constructor(val text: String) {
    override fun toString(): String = text

    companion object {
        fun of(text: String): Contents = Contents(text)
    }
}

class Message private constructor(val role: String, val text: String) {
    override fun toString(): String = text

    companion object {
        fun user(text: String): Message = Message("user", text)

        fun model(text: String): Message = Message("model", text)
    }
}

data class SamplerConfig(val topK: Int, val topP: Double, val temperature: Double)

data class EngineConfig(
    val modelPath: String,
    val backend: Backend,
    val maxNumTokens: Int? = null,
    val cacheDir: String? = null,
)

data class ConversationConfig(
    val systemInstruction: Contents? = null,
    val initialMessages: List<Message> = emptyList(),
    val samplerConfig: SamplerConfig? = null,
    val maxNumTokens: Int? = null,
)

class Engine(private val config: EngineConfig) {
    private var initialized = false

    fun initialize() {
        check(config.backend !is Backend.GPU) { "GPU backend is not available" }
        val model = File(config.modelPath)
        check(model.isFile && model.length() > 0L) { "Model file is missing or empty: ${config.modelPath}" }
        initialized = true
    }

    fun createConversation(config: ConversationConfig): Conversation {
        check(initialized) { "Engine is not initialized" }
        return Conversation(config)
    }

    fun close() {
        initialized = false
    }

    companion object {
        fun setNativeMinLogSeverity(severity: LogSeverity) = Unit
    }
}

class Conversation(val config: ConversationConfig) {
    private var closed = false

    /** Streams the message back in up to three chunks of about equal length. */
    fun sendMessageAsync(message: String): Flow<Message> {
        check(!closed) { "Conversation is closed" }
        val size = (message.length + 2) / 3
        return message.chunked(size.coerceAtLeast(1)).map(Message::model).asFlow()
    }

    fun close() {
        closed = true
    }
}
