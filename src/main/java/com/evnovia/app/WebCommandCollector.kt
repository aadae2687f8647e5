/*
 * Hands each WebCommand from the collected flow straight to the view model's handleWebCommand.
 */
package com.evnovia.app

import com.evnovia.app.web.WebCommand

import kotlinx.coroutines.flow.FlowCollector

internal class WebCommandCollector(private val viewModel: ChatViewModel) : FlowCollector<WebCommand> {
    override suspend fun emit(value: WebCommand) {
        viewModel.handleWebCommand(value)
    }
}
