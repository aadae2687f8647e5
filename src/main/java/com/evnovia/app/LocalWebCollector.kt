/*
 * Copies each LocalWebState emission into the view model's UI state, mapping the running flag, the
 * address and the paired and pending counts onto the local web fields.
 */
package com.evnovia.app

import com.evnovia.app.web.LocalWebState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LocalWebCollector(private val viewModel: ChatViewModel) : FlowCollector<LocalWebState> {
    override suspend fun emit(value: LocalWebState) {
        viewModel._uiState.update {
            it.copy(
                localWebEnabled = value.running,
                localWebAddress = value.address,
                localWebClients = value.pairedCount,
                localWebPairings = value.pendingCount,
            )
        }
    }
}
