/*
 * Forwards every UI state snapshot to both the local and the remote web bridges, local first.
 */
package com.evnovia.app

import com.evnovia.app.model.ChatUiState

import kotlinx.coroutines.flow.FlowCollector

internal class UiStateBridgeCollector(private val viewModel: ChatViewModel) : FlowCollector<ChatUiState> {
    override suspend fun emit(value: ChatUiState) {
        viewModel.webBridge.publishSnapshot(value)
        viewModel.remoteWebBridge.publishSnapshot(value)
    }
}
