/*
 * Handles a failed generation stream: it logs the error, stops streaming on the assistant message
 * and clears the generating flag.
 */
package com.evnovia.app

import android.util.Log

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GenerationErrorHandler(private val activeModelId: String?, private val viewModel: ChatViewModel, private val assistantId: Long) {
    suspend operator fun invoke(collector: FlowCollector<String>, error: Throwable) {
        Log.e("EvnoVia", "Generation failed for model ${activeModelId ?: "manual"}", error)
        val visibleFailure = viewModel.app.getString(R.string.error_generation)
        // Partial text that has already streamed is kept, and only a blank reply gets the generic
        // failure text. The error message is the exception's message cut to 180 characters, or
        // that same generic text.
        viewModel._uiState.update {
            it.copy(
                messages = it.messages.map { message ->
                    if (message.id == assistantId) message.copy(text = message.text.ifBlank { visibleFailure }, isStreaming = false) else message
                },
                isGenerating = false,
                errorMessage = error.localizedMessage?.take(180) ?: visibleFailure,
            )
        }
    }
}
