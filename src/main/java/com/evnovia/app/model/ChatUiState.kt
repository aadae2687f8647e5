/*
 * Gathers the whole chat screen's state into one immutable value. This covers the model's loading
 * phase and download progress, backend choice, chat threads and messages, and local and remote web
 * status. It also holds the draft, settings, model catalog, creative packs, reminders and
 * membership. Being a data class, it compares by value and offers copy for changed fields.
 */
package com.evnovia.app.model

import com.evnovia.app.web.RemoteWebStatus
import com.evnovia.app.web.RemoteWebTransport

/**
 * Only settings lacks a default, so every construction must supply a ChatSettings.
 */
data class ChatUiState(
    val modelPhase: ModelPhase = ModelPhase.EMPTY,
    val modelName: String? = null,
    val modelSizeBytes: Long? = null,
    val importProgress: Float? = null,
    val downloadedBytes: Long = 0,
    val downloadTotalBytes: Long = 0,
    val backendPreference: BackendPreference = BackendPreference.AUTO,
    val activeBackend: ActiveBackend? = null,
    val messages: List<ChatMessage> = emptyList(),
    val chats: List<ChatThread> = emptyList(),
    val activeChatId: String? = null,
    val localWebEnabled: Boolean = false,
    val localWebAddress: String? = null,
    val localWebClients: Int = 0,
    val localWebPairings: Int = 0,
    val remoteWebStatus: RemoteWebStatus = RemoteWebStatus.IDLE,
    val remoteWebTransport: RemoteWebTransport = RemoteWebTransport.NONE,
    val remoteWebError: String? = null,
    val draft: String = "",
    val isGenerating: Boolean = false,
    val settings: ChatSettings,
    val errorMessage: String? = null,
    val noticeMessage: String? = null,
    val deviceProfile: DeviceProfile? = null,
    val availableModels: List<DownloadableModel> = emptyList(),
    val selectedModelId: String? = null,
    val isCatalogRefreshing: Boolean = false,
    val autoUpdatesEnabled: Boolean = true,
    val assistantMode: AssistantMode = AssistantMode.CHAT,
    val creativePacks: List<CreativePack> = emptyList(),
    val reminders: List<LocalReminder> = emptyList(),
    val membership: MembershipState = MembershipState()
) {
    /**
     * Recomputed on each read from three fields. For example, with the model READY and a draft of
     * spaces, it is false because the draft is blank.
     */
    val canSend: Boolean get() = modelPhase == ModelPhase.READY && draft.isNotBlank() && !isGenerating
}
