/*
 * Builds up streamed text chunks for one assistant message and rewrites that message's text after
 * each chunk.
 */
package com.evnovia.app

import com.evnovia.app.data.ModelLanguagePolicy

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class StreamChunkCollector(
    private val rawResponse: StringBuilder,
    private val viewModel: ChatViewModel,
    private val assistantId: Long,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Empty chunks are skipped and trigger no state update.
        if (value.isNotEmpty()) {
            rawResponse.append(value)
            // The visible text is worked out again from the whole buffer, not just the new chunk,
            // and it replaces the message text.
            val visible = ModelLanguagePolicy.visibleResponse(rawResponse.toString())
            viewModel._uiState.update { state -> state.copy(messages = state.messages.map { if (it.id == assistantId) it.copy(text = visible) else it }) }
        }
    }
}
