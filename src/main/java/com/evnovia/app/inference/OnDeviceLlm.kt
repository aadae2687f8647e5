package com.evnovia.app.inference

import android.content.Context
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.LogSeverity
import com.google.ai.edge.litertlm.Message
import com.google.ai.edge.litertlm.SamplerConfig
import com.evnovia.app.model.ActiveBackend
import com.evnovia.app.model.BackendPreference
import com.evnovia.app.model.ChatMessage
import com.evnovia.app.model.ChatSettings
import com.evnovia.app.model.MessageRole
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Thin wrapper over LiteRT-LM's [Engine] + [Conversation]: one Engine per loaded model and the
 * [Conversation] used to generate replies.
 */
class OnDeviceLlm(private val context: Context) {

    private var engine: Engine? = null
    private var conversation: Conversation? = null

    private var settings: ChatSettings? = null
    private var contextTokenLimit: Int? = null
    private var loggingConfigured = false

    data class LoadResult(
        val activeBackend: ActiveBackend,
        /**
         * True when GPU was tried and failed, so the engine fell back to CPU. Distinct from
         * one requested CPU directly.
         */
        val usedCpuFallback: Boolean
    )

    /**
     * Loads the model on [Dispatchers.IO], closing any previously loaded engine first.
     * Will not start generating anything.
     *
     * Unless CPU is requested, GPU is tried first; if it fails to initialize, loading retries
     * with [Backend.CPU].
     */
    suspend fun load(
        modelFile: File,
        preference: BackendPreference,
        chatSettings: ChatSettings,
        cpuThreads: Int,
        maxContextTokens: Int?
    ): LoadResult = withContext(Dispatchers.IO) {
        /**
         * Releases the previous engine before a new one is allocated. If every backend then fails,
         * the instance is left with no engine.
         */
        closeInternal()

        if (!loggingConfigured) {
            // Silence native LiteRT-LM logging below ERROR; done once per instance.
            Engine.setNativeMinLogSeverity(LogSeverity.ERROR)
            loggingConfigured = true
        }

        val backendsToTry = when (preference) {
            // GPU is never tried here, so a CPU result never counts as a fallback.
            BackendPreference.CPU -> listOf(ActiveBackend.CPU)
            BackendPreference.AUTO, BackendPreference.GPU -> listOf(ActiveBackend.GPU, ActiveBackend.CPU)
        }

        var lastError: Throwable? = null
        var gpuError: Throwable? = null
        for (backend in backendsToTry) {
            val candidateEngine = try {
                Engine(
                    EngineConfig(
                        modelPath = modelFile.absolutePath,
                        backend = if (backend == ActiveBackend.GPU) Backend.GPU() else Backend.CPU(numOfThreads = cpuThreads),
                        maxNumTokens = maxContextTokens,
                        cacheDir = context.cacheDir.absolutePath
                    )
                )
            } catch (t: Throwable) {
                lastError = t
                // Recorded so that a later CPU success reports usedCpuFallback.
                if (backend == ActiveBackend.GPU) gpuError = t
                // Construction failed, so there is no engine to close; go on to the next backend.
                continue
            }
            try {
                candidateEngine.initialize()
                settings = chatSettings
                contextTokenLimit = maxContextTokens
                conversation = candidateEngine.createConversation(conversationConfig(chatSettings))
                // Kept only once its conversation exists, so a failed attempt leaves no closed engine.
                engine = candidateEngine
                // Report requested-CPU as directly CPU, not as a fallback.
                return@withContext LoadResult(backend, usedCpuFallback = backend == ActiveBackend.CPU && gpuError != null)
            } catch (t: Throwable) {
                // Close errors are dropped so the initialization error is what gets reported.
                runCatching { candidateEngine.close() }
                lastError = t
                if (backend == ActiveBackend.GPU) gpuError = t
            }
        }
        /**
         * Every failed attempt sets lastError, so the fallback exception applies only if no
         * backend was tried.
         */
        throw lastError ?: IllegalStateException("No inference backend could be initialized")
    }

    /** Each reply starts a new conversation seeded with [contextMessages] as history. */
    fun streamReply(prompt: String, contextMessages: List<ChatMessage> = emptyList()): Flow<String> = flow {
        // Checked when the flow is collected, not when streamReply is called.
        val engine = checkNotNull(engine) { "Model is not ready" }
        val settings = checkNotNull(settings) { "Chat settings are not ready" }
        val history = contextMessages.map { message ->
            when (message.role) {
                MessageRole.USER -> Message.user(message.text)
                MessageRole.ASSISTANT -> Message.model(message.text)
            }
        }
        // Only one conversation is kept live: the old one is closed before the seeded one replaces
        // it.
        val conversation = withContext(Dispatchers.IO) {
            this@OnDeviceLlm.conversation?.close()
            engine.createConversation(conversationConfig(settings, history))
                .also { this@OnDeviceLlm.conversation = it }
        }
        // Each streamed chunk is turned into text with toString.
        emitAll(conversation.sendMessageAsync(prompt).map { it.toString() })
    }

    /** Disposes the current conversation, starting a fresh one with no history. */
    suspend fun newConversation(chatSettings: ChatSettings) = withContext(Dispatchers.IO) {
        val engine = checkNotNull(engine) { "Model is not ready" }
        conversation?.close()
        settings = chatSettings
        conversation = engine.createConversation(conversationConfig(chatSettings))
    }

    suspend fun close() = withContext(Dispatchers.IO) { closeInternal() }

    /** Closes synchronously on the calling thread; prefer [close] from coroutine context. */
    fun closeNow() = closeInternal()

    private fun closeInternal() {
        // Each close is guarded so a failing conversation close still lets the engine close, and
        // both fields are cleared either way.
        runCatching { conversation?.close() }
        conversation = null
        runCatching { engine?.close() }
        engine = null
        // settings is kept, but callers still need a new load before replying.
        contextTokenLimit = null
    }

    /**
     * Output budget follows the limit passed to load: 4096 or more gives 512 tokens, 2048 gives
     * 256, and no limit counts as 1024, so 256. A blank system prompt sends no instruction at all.
     */
    private fun conversationConfig(
        settings: ChatSettings,
        initialMessages: List<Message> = emptyList()
    ): ConversationConfig = ConversationConfig(
        systemInstruction = settings.systemPrompt.takeIf { it.isNotBlank() }?.let { Contents.of(it) },
        initialMessages = initialMessages,
        samplerConfig = SamplerConfig(
            topK = 20,
            topP = 0.80,
            temperature = settings.temperature
        ),
        // Larger context windows get a larger output budget.
        maxNumTokens = if ((contextTokenLimit ?: 1024) >= 4096) 512 else 256
    )
}
