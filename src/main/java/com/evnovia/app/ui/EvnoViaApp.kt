package com.evnovia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evnovia.app.ChatViewModel
import com.evnovia.app.R
import com.evnovia.app.data.ModelFileUtils
import com.evnovia.app.limits
import com.evnovia.app.model.AssistantMode
import com.evnovia.app.model.ChatMessage
import com.evnovia.app.model.ChatUiState
import com.evnovia.app.model.MessageRole
import com.evnovia.app.model.ModelPhase

/** The screens that the chat screen's "more" menu opens. */
enum class Screen { CHAT, SETTINGS, HISTORY, REMINDERS, PLANS, CREATION, LIBRARY, WEB }

@Composable
fun EvnoViaApp(viewModel: ChatViewModel) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    var screen by rememberSaveable { mutableStateOf(Screen.CHAT) }
    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
        when (screen) {
            Screen.CHAT -> ChatScreen(state, viewModel, onOpen = { screen = it })
            Screen.SETTINGS -> SettingsScreen(state, viewModel, onBack = { screen = Screen.CHAT })
            Screen.HISTORY -> HistoryScreen(state, viewModel, onBack = { screen = Screen.CHAT })
            Screen.REMINDERS -> RemindersScreen(state, viewModel, onBack = { screen = Screen.CHAT })
            Screen.PLANS -> PlansScreen(state, viewModel, onBack = { screen = Screen.CHAT })
            Screen.CREATION -> CreationToolsScreen(state, onOpen = { screen = it }, onBack = { screen = Screen.CHAT })
            Screen.LIBRARY -> ModelLibraryScreen(state, viewModel, onBack = { screen = Screen.CHAT })
            Screen.WEB -> WebScreen(state, viewModel, onBack = { screen = Screen.CHAT })
        }
        if (screen != Screen.CHAT) StatusMessages(state, viewModel, onOpen = { screen = it })
    }
}

@Composable
private fun ColumnScope.ChatScreen(state: ChatUiState, viewModel: ChatViewModel, onOpen: (Screen) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = state.modelName ?: stringResource(R.string.app_name),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.weight(1f),
        )
        TextButton(onClick = viewModel::newChat) { Text(stringResource(R.string.new_chat)) }
        MoreMenu(onOpen)
    }
    Row(modifier = Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(
            selected = state.assistantMode == AssistantMode.CHAT,
            onClick = { viewModel.setAssistantMode(AssistantMode.CHAT) },
            label = { Text(stringResource(R.string.chat_mode)) },
        )
        FilterChip(
            selected = state.assistantMode == AssistantMode.CODE,
            onClick = { viewModel.setAssistantMode(AssistantMode.CODE) },
            label = { Text(stringResource(R.string.code_mode)) },
        )
    }
    if (state.assistantMode == AssistantMode.CODE) {
        Text(stringResource(R.string.code_mode_body), modifier = Modifier.padding(horizontal = 12.dp))
    }
    ModelStatus(state, viewModel, onOpen)
    StatusMessages(state, viewModel, onOpen)
    val listState = rememberLazyListState()
    LaunchedEffect(state.messages.size, state.messages.lastOrNull()?.text) {
        if (state.messages.isNotEmpty()) listState.scrollToItem(state.messages.lastIndex)
    }
    LazyColumn(
        state = listState,
        modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(state.messages, key = ChatMessage::id) { MessageBubble(it) }
    }
    if (state.isGenerating) {
        Text(stringResource(R.string.generating), modifier = Modifier.padding(horizontal = 12.dp))
    }
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = state.draft,
            onValueChange = viewModel::updateDraft,
            placeholder = { Text(stringResource(R.string.message_hint)) },
            modifier = Modifier.weight(1f),
        )
        Button(onClick = viewModel::send, enabled = state.canSend, modifier = Modifier.padding(start = 8.dp)) {
            Text(stringResource(R.string.send))
        }
    }
}

@Composable
private fun MoreMenu(onOpen: (Screen) -> Unit) {
    var expanded by rememberSaveable { mutableStateOf(false) }
    Box {
        TextButton(onClick = { expanded = true }) { Text(stringResource(R.string.more)) }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            MENU_ENTRIES.forEach { (screen, label) ->
                DropdownMenuItem(text = { Text(stringResource(label)) }, onClick = {
                    expanded = false
                    onOpen(screen)
                })
            }
        }
    }
}

/** Each screen of the "more" menu with its title. */
private val MENU_ENTRIES = listOf(
    Screen.SETTINGS to R.string.settings_title,
    Screen.HISTORY to R.string.chat_history,
    Screen.REMINDERS to R.string.reminders,
    Screen.PLANS to R.string.plans_and_subscription,
    Screen.CREATION to R.string.creation_tools,
    Screen.LIBRARY to R.string.model_library,
    Screen.WEB to R.string.web_connect,
)

@Composable
private fun ModelStatus(state: ChatUiState, viewModel: ChatViewModel, onOpen: (Screen) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        when (state.modelPhase) {
            ModelPhase.EMPTY -> {
                // No model yet: the device's recommended model, or another from the library.
                state.availableModels.firstOrNull { it.id == state.deviceProfile?.recommendedModelId }?.let { model ->
                    Text("${model.name} · ${stringResource(R.string.recommended_badge)} · ${ModelFileUtils.formatBytes(model.sizeBytes)}")
                    Button(onClick = { viewModel.downloadModel(model) }) { Text(stringResource(R.string.download_and_start)) }
                }
            }
            ModelPhase.LOADING -> {
                Text(stringResource(R.string.loading_model))
                Text(stringResource(R.string.loading_may_take), style = MaterialTheme.typography.bodySmall)
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            ModelPhase.READY -> state.activeBackend?.let {
                Text(stringResource(R.string.active_backend, it.name), style = MaterialTheme.typography.bodySmall)
            }
            ModelPhase.ERROR -> Text(stringResource(R.string.error_title), color = MaterialTheme.colorScheme.error)
            else -> Unit
        }
        ModelProgress(state, viewModel)
        val refused = state.selectedModelId?.let { !state.limits().allowsModel(it) } == true
        if (refused) Text(stringResource(R.string.active_model_requires_upgrade), color = MaterialTheme.colorScheme.error)
        if (state.modelPhase == ModelPhase.EMPTY || refused) {
            TextButton(onClick = { onOpen(Screen.LIBRARY) }) { Text(stringResource(R.string.choose_another_model)) }
        }
    }
}

@Composable
internal fun StatusMessages(state: ChatUiState, viewModel: ChatViewModel, onOpen: (Screen) -> Unit) {
    val text = state.errorMessage ?: state.noticeMessage ?: return
    val limits = state.limits()
    val planGates = PLAN_GATES.map { stringResource(it) } + stringResource(R.string.chat_plan_limit, limits.savedChats) +
        stringResource(R.string.reminder_plan_limit, limits.activeReminders)
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)
            .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(8.dp))
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = if (state.errorMessage != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSecondaryContainer,
            modifier = Modifier.weight(1f),
        )
        if (text in planGates) {
            TextButton(onClick = { onOpen(Screen.PLANS) }) { Text(stringResource(R.string.plans_and_subscription)) }
        }
        TextButton(onClick = viewModel::dismissMessages) { Text(stringResource(R.string.done)) }
    }
}

/** Notices of a plan gate, which offer the plans screen. */
private val PLAN_GATES = listOf(
    R.string.web_requires_pro,
    R.string.manual_model_requires_pro,
    R.string.model_requires_upgrade,
)

@Composable
private fun MessageBubble(message: ChatMessage) {
    val clipboard = LocalClipboardManager.current
    val fromUser = message.role == MessageRole.USER
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(
                if (fromUser) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.secondaryContainer,
                RoundedCornerShape(12.dp),
            )
            .padding(10.dp),
    ) {
        Text(message.text)
        if (!message.isStreaming && message.text.isNotBlank()) {
            TextButton(onClick = { clipboard.setText(AnnotatedString(message.text)) }) {
                Text(stringResource(R.string.copy))
            }
        }
    }
}
