/*
 * Passes every emitted WebCommand to the view model's handleWebCommand, just as
 * WebCommandCollector does.
 */
package com.evnovia.app

import com.evnovia.app.web.WebCommand

import kotlinx.coroutines.flow.FlowCollector

internal class WebCommandRelayCollector(private val viewModel: ChatViewModel) : FlowCollector<WebCommand> {
    override suspend fun emit(value: WebCommand) {
        viewModel.handleWebCommand(value)
    }
}
