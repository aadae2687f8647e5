/*
 * Mirrors each emitted MembershipState into the view model's UI state, replacing only the
 * membership field and keeping every other field.
 */
package com.evnovia.app

import com.evnovia.app.model.MembershipState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class MembershipCollector(private val viewModel: ChatViewModel) : FlowCollector<MembershipState> {
    override suspend fun emit(value: MembershipState) {
        viewModel._uiState.update { it.copy(membership = value) }
    }
}
