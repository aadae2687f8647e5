/*
 * Copies status, transport and error from each RemoteWebState emission into the remote web fields
 * of the view model's UI state, leaving the other fields untouched.
 */
package com.evnovia.app

import com.evnovia.app.web.RemoteWebState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class RemoteWebCollector(private val viewModel: ChatViewModel) : FlowCollector<RemoteWebState> {
    override suspend fun emit(value: RemoteWebState) {
        viewModel._uiState.update {
            it.copy(
                remoteWebStatus = value.status,
                remoteWebTransport = value.transport,
                remoteWebError = value.error,
            )
        }
    }
}
