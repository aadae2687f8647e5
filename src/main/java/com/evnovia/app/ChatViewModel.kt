/*
 * Holds the single ChatUiState flow that every screen reads, and turns user and browser actions
 * into replies, saved chats, reminders, plan checks, web pairing and model changes. At startup the
 * state is built from the repositories and SharedPreferences, the collectors start, any pending
 * update is promoted before the model loads, and an unfinished download is followed again from its
 * saved work id. A reply runs send or handleWebCommand, then startReply streams into a placeholder
 * assistant message and saveActiveChat keeps the chat. Model metadata sits in SharedPreferences in
 * three key groups (pending, update, active), and promoteKeys copies one group onto the active
 * keys by position. The modelLoaded flag records whether llm holds a model, and the failure paths
 * read it to pick the phase.
 */
package com.evnovia.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.evnovia.app.data.ChatHistoryCodec
import com.evnovia.app.data.ChatHistoryRepository
import com.evnovia.app.data.DeviceProfiler
import com.evnovia.app.data.LocalModelStore
import com.evnovia.app.data.MembershipLimits
import com.evnovia.app.data.MembershipPolicy
import com.evnovia.app.data.ModelCatalogRepository
import com.evnovia.app.data.ModelFileUtils
import com.evnovia.app.data.ModelLanguagePolicy
import com.evnovia.app.data.ModelPreferences
import com.evnovia.app.data.ModelStoreException
import com.evnovia.app.data.PrivateSettingsRepository
import com.evnovia.app.data.ReminderRepository
import com.evnovia.app.data.ReminderText
import com.evnovia.app.data.SubscriptionRepository
import com.evnovia.app.download.ModelDownloadWorker
import com.evnovia.app.download.ModelMaintenance
import com.evnovia.app.inference.OnDeviceLlm
import com.evnovia.app.model.AssistantMode
import com.evnovia.app.model.BackendPreference
import com.evnovia.app.model.ChatMessage
import com.evnovia.app.model.ChatSettings
import com.evnovia.app.model.ChatThread
import com.evnovia.app.model.ChatUiState
import com.evnovia.app.model.DownloadableModel
import com.evnovia.app.model.MembershipTier
import com.evnovia.app.model.MessageRole
import com.evnovia.app.model.ModelPhase
import com.evnovia.app.web.LocalWebBridge
import com.evnovia.app.web.RemoteWebBridge
import com.evnovia.app.web.WebCommand
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The plan limits that every gate reads: a paid tier counts only while it is valid. */
internal fun ChatUiState.limits(): MembershipLimits =
    MembershipPolicy.limits(if (membership.isPaid) membership.tier else MembershipTier.FREE)

/**
 * Joins the app's parts: every screen reads [uiState] and acts through this class.
 */
class ChatViewModel(application: Application) : AndroidViewModel(application) {
    internal val app: Application = application
    // Internal so DownloadProgressCollector can read KEY_PENDING_SIZE from it; besides settings
    // flags it holds the active, pending and update model keys and the download work id.
    internal val prefs: SharedPreferences = app.getSharedPreferences(ModelPreferences.FILE_NAME, Context.MODE_PRIVATE)
    internal val modelStore = LocalModelStore(app)
    internal val webBridge = LocalWebBridge(app)
    internal val remoteWebBridge = RemoteWebBridge(app)
    private val settingsRepository = PrivateSettingsRepository(app)
    private val historyRepository = ChatHistoryRepository(app)
    private val reminderRepository = ReminderRepository(app)
    private val subscriptionRepository = SubscriptionRepository(app)
    private val catalogRepository = ModelCatalogRepository(app)
    private val workManager = WorkManager.getInstance(app)
    private val llm = OnDeviceLlm(app)
    private val deviceProfile = DeviceProfiler(app).profile()
    // Starts at the launch time and each startReply takes two consecutive ids. For example, a seed
    // of 1000 gives the user message 1001 and the assistant placeholder 1002.
    private val messageIds = AtomicLong(System.currentTimeMillis())
    // Holds the last reply started, so handleWebCommand can join it before starting another.
    private var generationJob: Job? = null
    // At most one download follower runs, because followDownload cancels this job before it
    // replaces it.
    private var downloadJob: Job? = null
    // Set true only after a successful llm.load and cleared on every close or failed load. After a
    // failed download, cancel or import it decides whether the phase returns to READY.
    private var modelLoaded = false

    // Internal so helper classes in this package can write to it. A null settings load falls back
    // to the default system prompt, chats and reminders are sorted once here, and auto updates
    // default to on.
    internal val _uiState = MutableStateFlow(
        ChatUiState(
            settings = settingsRepository.load()
                ?: ChatSettings(systemPrompt = app.getString(R.string.system_prompt_default)),
            chats = historyRepository.load().sortedWith(ChatThreadRecencyComparator()),
            reminders = reminderRepository.reminders().sortedWith(ReminderTriggerComparator()),
            membership = subscriptionRepository.state.value,
            deviceProfile = deviceProfile,
            availableModels = catalogRepository.availableModels(),
            creativePacks = catalogRepository.availableCreativePacks(),
            selectedModelId = prefs.getString(ModelPreferences.KEY_ACTIVE_MODEL_ID, null),
            modelName = prefs.getString(ModelPreferences.KEY_MODEL_NAME, null),
            autoUpdatesEnabled = prefs.getBoolean(ModelPreferences.KEY_AUTO_UPDATES, true),
        ),
    )
    // Read-only view for screens; every write goes through _uiState.update.
    val uiState: StateFlow<ChatUiState> = _uiState.asStateFlow()

    init {
        // Each collector runs in viewModelScope, so it stops when the view model is cleared.
        viewModelScope.launch { subscriptionRepository.state.collect(MembershipCollector(this@ChatViewModel)) }
        viewModelScope.launch { webBridge.state.collect(LocalWebCollector(this@ChatViewModel)) }
        viewModelScope.launch { remoteWebBridge.state.collect(RemoteWebCollector(this@ChatViewModel)) }
        viewModelScope.launch { webBridge.commands.collect(WebCommandCollector(this@ChatViewModel)) }
        viewModelScope.launch { remoteWebBridge.commands.collect(WebCommandRelayCollector(this@ChatViewModel)) }
        viewModelScope.launch { _uiState.collect(UiStateBridgeCollector(this@ChatViewModel)) }
        ModelMaintenance.schedule(app)
        viewModelScope.launch {
            // The update is promoted before the load so that loadActiveModel sees the new file and
            // the copied active keys. The UPDATE_KEYS move only when promotePendingUpdate returns
            // true.
            if (modelStore.promotePendingUpdate()) promoteKeys(UPDATE_KEYS)
            loadActiveModel()
        }
        // Reattaches to a download that was still tracked when the app last ran. A saved id that
        // is not a valid UUID fails inside runCatching and is ignored.
        prefs.getString(ModelPreferences.KEY_DOWNLOAD_WORK_ID, null)
            ?.let { runCatching { UUID.fromString(it) }.getOrNull() }
            ?.let(::followDownload)
    }

    fun updateDraft(draft: String) = _uiState.update { it.copy(draft = draft) }

    fun setAssistantMode(mode: AssistantMode) = _uiState.update { it.copy(assistantMode = mode) }

    fun dismissMessages() = _uiState.update { it.copy(errorMessage = null, noticeMessage = null) }

    fun send() {
        val state = _uiState.value
        // The check and the draft both come from the snapshot taken before the draft is cleared,
        // so the trimmed text still reaches startReply.
        if (!state.canSend) return
        _uiState.update { it.copy(draft = "") }
        generationJob = startReply(state.draft.trim())
    }

    /**
     * A browser's message is answered like a typed one, in its chat when it names one. The call
     * returns when the reply is done, so commands are answered one at a time.
     */
    internal suspend fun handleWebCommand(command: WebCommand) {
        when (command) {
            is WebCommand.SendMessage -> {
                // Waits for any reply in progress, so a browser message never overlaps a typed
                // one.
                generationJob?.join()
                val chatId = command.chatId
                // Switches only to a chat that exists in the history; an unknown id leaves the
                // current chat open.
                if (chatId != null && chatId != _uiState.value.activeChatId) {
                    _uiState.value.chats.firstOrNull { it.id == chatId }?.let { openChat(it.id) }
                }
                // Without a ready model the command is dropped and no reply or error is shown.
                if (_uiState.value.modelPhase != ModelPhase.READY) return
                // Storing the job lets a later command or typed send see it, and join holds this
                // call until the reply is saved.
                startReply(command.text.trim()).also { generationJob = it }.join()
            }
        }
    }

    private fun startReply(prompt: String): Job {
        val state = _uiState.value
        // Taken before the new pair is appended, so the context never includes the prompt being
        // answered.
        val history = state.messages
        val userId = messageIds.incrementAndGet()
        val assistantId = messageIds.incrementAndGet()
        // The first message of a new chat creates its id here, and saveActiveChat later stores the
        // chat under it.
        val chatId = state.activeChatId ?: UUID.randomUUID().toString()
        _uiState.update {
            it.copy(
                messages = it.messages +
                    ChatMessage(id = userId, role = MessageRole.USER, text = prompt) +
                    ChatMessage(id = assistantId, role = MessageRole.ASSISTANT, text = "", isStreaming = true),
                activeChatId = chatId,
                isGenerating = true,
                errorMessage = null,
            )
        }
        val activeModelId = prefs.getString(ModelPreferences.KEY_ACTIVE_MODEL_ID, null)
        // Falls back to 1024 when no model has stored a limit. That limit sets the prompt budget:
        // 2048 tokens allow 1,400 characters.
        val maxTokens = prefs.getInt(ModelPreferences.KEY_ACTIVE_MAX_TOKENS, 1024)
        // The mode template is applied first, then the result is trimmed and cut to the budget,
        // and the language policy for the active model id wraps what remains.
        val finalPrompt = ModelLanguagePolicy.preparePrompt(
            activeModelId,
            boundInferencePrompt(prepareAssistantPrompt(state.assistantMode, prompt), maxTokens),
        )
        // Accumulates the streamed chunks for StreamChunkCollector.
        val rawResponse = StringBuilder()
        return viewModelScope.launch {
            // catch handles errors raised while streaming and passes the placeholder's id to
            // GenerationErrorHandler. When the handler does not throw, collection ends normally
            // and the steps below still run.
            llm.streamReply(finalPrompt, selectRelevantContext(history, prompt))
                .catch { error -> GenerationErrorHandler(activeModelId, this@ChatViewModel, assistantId)(this, error) }
                .collect(StreamChunkCollector(rawResponse, this@ChatViewModel, assistantId))
            // Only this reply's placeholder loses its streaming flag, and the generating flag is
            // cleared whether the stream finished or failed.
            _uiState.update { current ->
                current.copy(
                    messages = current.messages.map { if (it.id == assistantId) it.copy(isStreaming = false) else it },
                    isGenerating = false,
                )
            }
            // Saves after each reply, so the history holds both the prompt and whatever text the
            // reply reached.
            saveActiveChat()
        }
    }

    /** Keeps the current chat in the history; a new chat past the plan's limit is not kept. */
    private suspend fun saveActiveChat() {
        val state = _uiState.value
        val chatId = state.activeChatId ?: return
        val existing = state.chats.firstOrNull { it.id == chatId }
        // The limit applies only to chats not yet saved; a chat already in the history is always
        // updated. For example, with a limit of 3 and three saved chats, a fourth new chat stays
        // on screen but is not kept.
        if (existing == null && state.chats.size >= limits().savedChats) {
            notice(R.string.chat_plan_limit, limits().savedChats)
            return
        }
        val now = System.currentTimeMillis()
        val thread = ChatThread(
            id = chatId,
            title = existing?.title ?: ChatHistoryCodec.titleFor(state.messages),
            messages = state.messages.filter { it.text.isNotBlank() },
            createdAtMillis = existing?.createdAtMillis ?: now,
            updatedAtMillis = now,
        )
        // Removing the old copy by id and re-sorting moves the updated chat to its place by
        // recency without duplicating it.
        saveChats((state.chats.filterNot { it.id == chatId } + thread).sortedWith(ChatThreadRecencyComparator()))
    }

    private suspend fun saveChats(chats: List<ChatThread>) {
        // A failed write is ignored, and the state below is updated either way.
        withContext(Dispatchers.IO) { runCatching { historyRepository.save(chats) } }
        _uiState.update { it.copy(chats = chats) }
    }

    fun newChat() {
        // Blocked while a reply streams so the placeholder is not cut off from its chat.
        if (_uiState.value.isGenerating) return
        _uiState.update { it.copy(messages = emptyList(), activeChatId = null, draft = "") }
        // The model starts a fresh conversation with the current settings; a failure here is
        // ignored.
        viewModelScope.launch { runCatching { llm.newConversation(_uiState.value.settings) } }
    }

    fun openChat(chatId: String) {
        // Ignored while generating or when the id is not in the history.
        if (_uiState.value.isGenerating) return
        val chat = _uiState.value.chats.firstOrNull { it.id == chatId } ?: return
        _uiState.update { it.copy(messages = chat.messages, activeChatId = chat.id) }
    }

    fun deleteChat(chatId: String) {
        viewModelScope.launch {
            // Deleting the open chat clears the screen first, then the list is read again after
            // that change.
            if (_uiState.value.activeChatId == chatId) newChat()
            saveChats(_uiState.value.chats.filterNot { it.id == chatId })
        }
    }

    /** A failed save keeps the old settings; saved ones reach the loaded model at once. */
    fun saveSettings(settings: ChatSettings) {
        viewModelScope.launch {
            // A false result and a thrown error both count as a failed save.
            val saved = withContext(Dispatchers.IO) { runCatching { settingsRepository.save(settings) }.getOrDefault(false) }
            if (!saved) {
                _uiState.update { it.copy(errorMessage = app.getString(R.string.private_settings_save_failed)) }
                return@launch
            }
            _uiState.update { it.copy(settings = settings) }
            // Only a loaded model gets the new settings; otherwise the next loadActiveModel passes
            // them.
            if (modelLoaded) runCatching { llm.newConversation(settings) }
        }
    }

    fun setBackendPreference(preference: BackendPreference) {
        _uiState.update { it.copy(backendPreference = preference) }
        // Reloads the model so the new backend preference takes effect.
        viewModelScope.launch { loadActiveModel() }
    }

    private suspend fun loadActiveModel() {
        // Without a model file the phase is EMPTY and nothing is loaded.
        if (!modelStore.activeModel.exists()) {
            modelLoaded = false
            _uiState.update { it.copy(modelPhase = ModelPhase.EMPTY, activeBackend = null) }
            return
        }
        _uiState.update { it.copy(modelPhase = ModelPhase.LOADING, errorMessage = null) }
        val state = _uiState.value
        runCatching {
            llm.load(
                modelFile = modelStore.activeModel,
                preference = state.backendPreference,
                chatSettings = state.settings,
                cpuThreads = deviceProfile.cpuThreads,
                maxContextTokens = prefs.getInt(ModelPreferences.KEY_ACTIVE_MAX_TOKENS, 0).takeIf { it > 0 },
            )
        }.onSuccess { result ->
            modelLoaded = true
            _uiState.update {
                it.copy(
                    modelPhase = ModelPhase.READY,
                    activeBackend = result.activeBackend,
                    modelName = prefs.getString(ModelPreferences.KEY_MODEL_NAME, null),
                    modelSizeBytes = modelStore.activeModel.length(),
                    selectedModelId = prefs.getString(ModelPreferences.KEY_ACTIVE_MODEL_ID, null),
                    noticeMessage = if (result.usedCpuFallback) app.getString(R.string.using_cpu_fallback) else it.noticeMessage,
                )
            }
        }.onFailure { error ->
            modelLoaded = false
            _uiState.update {
                it.copy(
                    modelPhase = ModelPhase.ERROR,
                    activeBackend = null,
                    errorMessage = error.localizedMessage ?: app.getString(R.string.error_load_generic),
                )
            }
        }
    }

    // Reads the current membership every call, so a plan change applies to the next gate.
    private fun limits(): MembershipLimits = _uiState.value.limits()

    // Returns Unit, which lets gates write return notice(...) to show a message and leave in one
    // step.
    private fun notice(resId: Int, vararg args: Any) = _uiState.update { it.copy(noticeMessage = app.getString(resId, *args)) }

    // Web connection

    fun setWebEnabled(enabled: Boolean) {
        // Turning the web connection off is never gated by the plan.
        if (!enabled) {
            viewModelScope.launch(Dispatchers.IO) { webBridge.stop() }
            return
        }
        if (!limits().webConnection) return notice(R.string.web_requires_pro)
        viewModelScope.launch(Dispatchers.IO) {
            // Start runs on the IO dispatcher, and a failed start only shows a notice.
            webBridge.start().onFailure { notice(R.string.web_start_failed) }
        }
    }

    fun approveWebPairing(pairingLink: String) {
        if (!limits().webConnection) return notice(R.string.web_requires_pro)
        val host = runCatching { Uri.parse(pairingLink.trim()) }.getOrNull()?.takeIf { it.scheme == "evnovia" }?.host
        when (host) {
            "pair" -> notice(if (webBridge.approveQr(pairingLink.trim())) R.string.web_pairing_approved else R.string.web_pairing_invalid)
            "remote-pair" -> notice(if (remoteWebBridge.connect(pairingLink.trim())) R.string.web_pairing_connecting else R.string.web_pairing_invalid)
            else -> notice(R.string.web_pairing_invalid)
        }
    }

    fun approveLatestWebPairingForDebug() {
        // Shows a notice only when a pairing was approved; otherwise nothing changes.
        if (webBridge.approveNewestDebugPairing()) notice(R.string.web_pairing_approved)
    }

    fun disconnectRemoteWeb() = remoteWebBridge.disconnect()

    // Plans and subscription

    fun checkoutUrl(planKey: String): String = subscriptionRepository.checkoutUrl(planKey)

    fun acceptSubscriptionToken(token: String) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { subscriptionRepository.acceptEntitlementToken(token) }
            // Only a result that is both successful and paid counts as activated; a failure or a
            // free result shows the verification notice.
            notice(if (result.getOrNull()?.isPaid == true) R.string.subscription_activated else R.string.subscription_verification_failed)
        }
    }

    fun refreshMembership() {
        viewModelScope.launch(Dispatchers.IO) { subscriptionRepository.refresh() }
    }

    // Reminders

    fun addReminder(title: String, triggerAtMillis: Long) {
        // Only reminders still in the future count toward the limit. For example, with a limit of
        // 3, two future reminders and one past one still allow a new reminder.
        val limit = limits().activeReminders
        val now = System.currentTimeMillis()
        when {
            // Checks run in order: blank title after cleaning, then a time not in the future, then
            // the plan limit.
            ReminderText.clean(title).isBlank() -> return notice(R.string.reminder_invalid)
            triggerAtMillis <= now -> return notice(R.string.reminder_future_error)
            _uiState.value.reminders.count { it.triggerAtMillis > now } >= limit ->
                return notice(R.string.reminder_plan_limit, limit)
        }
        viewModelScope.launch {
            // A failed add shows the invalid-reminder notice and leaves the list unchanged.
            runCatching { withContext(Dispatchers.IO) { reminderRepository.add(title, triggerAtMillis) } }
                .onSuccess { reminder ->
                    _uiState.update {
                        it.copy(
                            reminders = (it.reminders + reminder).sortedWith(ReminderTriggerComparator()),
                            noticeMessage = app.getString(R.string.reminder_saved),
                        )
                    }
                }
                .onFailure { notice(R.string.reminder_invalid) }
        }
    }

    fun deleteReminder(id: String) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { reminderRepository.delete(id) }
            // The entry leaves the state only after the repository delete returns.
            _uiState.update { state -> state.copy(reminders = state.reminders.filterNot { it.id == id }) }
        }
    }

    // Model library

    fun refreshCatalog() {
        viewModelScope.launch {
            // The refreshing flag is set before the fetch and cleared in the same update that
            // stores the new lists.
            _uiState.update { it.copy(isCatalogRefreshing = true) }
            val models = catalogRepository.refresh()
            val packs = withContext(Dispatchers.IO) { catalogRepository.availableCreativePacks() }
            _uiState.update { it.copy(availableModels = models, creativePacks = packs, isCatalogRefreshing = false) }
        }
    }

    fun setAutoUpdates(enabled: Boolean) {
        // Committed before ModelMaintenance.schedule is called again, so the new flag is already
        // stored at that call.
        prefs.edit(commit = true) { putBoolean(ModelPreferences.KEY_AUTO_UPDATES, enabled) }
        ModelMaintenance.schedule(app)
        _uiState.update { it.copy(autoUpdatesEnabled = enabled) }
    }

    fun downloadModel(model: DownloadableModel) {
        // Models outside the plan are refused before any preference or work is written.
        if (!limits().allowsModel(model.id)) return notice(R.string.model_requires_upgrade)
        // The pending keys outlive the process: followDownload promotes them on success, and
        // retryDownload reads the pending model id.
        prefs.edit(commit = true) {
            putString(ModelPreferences.KEY_PENDING_MODEL_ID, model.id)
            putString(ModelPreferences.KEY_PENDING_REPO, model.repoId)
            putString(ModelPreferences.KEY_PENDING_REVISION, model.revision)
            putString(ModelPreferences.KEY_PENDING_FILE, model.fileName)
            putString(ModelPreferences.KEY_PENDING_NAME, model.name)
            putLong(ModelPreferences.KEY_PENDING_SIZE, model.sizeBytes)
            putString(ModelPreferences.KEY_PENDING_SHA256, model.sha256)
            putInt(ModelPreferences.KEY_PENDING_MAX_TOKENS, model.maxContextTokens)
        }
        // The worker gets its name, URLs, hash and size as input, and runs only while a network is
        // connected.
        val request = OneTimeWorkRequestBuilder<ModelDownloadWorker>()
            .setInputData(
                workDataOf(
                    ModelDownloadWorker.KEY_NAME to model.name,
                    ModelDownloadWorker.KEY_URL to model.downloadUrl,
                    ModelDownloadWorker.KEY_POINTER_URL to model.pointerUrl,
                    ModelDownloadWorker.KEY_SHA256 to model.sha256,
                    ModelDownloadWorker.KEY_SIZE to model.sizeBytes,
                ),
            )
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .addTag(ModelDownloadWorker.TAG)
            .build()
        // REPLACE means a new download replaces any unfinished one under the same unique name.
        workManager.enqueueUniqueWork(DOWNLOAD_WORK, ExistingWorkPolicy.REPLACE, request)
        // The saved id lets init follow this work again after a restart.
        prefs.edit(commit = true) { putString(ModelPreferences.KEY_DOWNLOAD_WORK_ID, request.id.toString()) }
        _uiState.update {
            it.copy(modelPhase = ModelPhase.DOWNLOADING, downloadedBytes = 0, downloadTotalBytes = model.sizeBytes, errorMessage = null)
        }
        followDownload(request.id)
    }

    private fun followDownload(workId: UUID) {
        // Stops watching an earlier download so two followers never write the phase.
        downloadJob?.cancel()
        downloadJob = viewModelScope.launch {
            val progress = DownloadProgressCollector(this@ChatViewModel)
            val finished = WorkFinishedPredicate()
            // Each update passes through the progress collector, and the flow stops at the first
            // finished state.
            val info = workManager.getWorkInfoByIdFlow(workId).filterNotNull()
                .onEach { progress(it) }
                .first { finished(it) }
            prefs.edit(commit = true) { remove(ModelPreferences.KEY_DOWNLOAD_WORK_ID) }
            // Both conditions are needed: the work must succeed and the downloaded file must be
            // promoted. The worker's reported hash and size then override the pending values.
            if (info.state == WorkInfo.State.SUCCEEDED && modelStore.promoteDownloadedModel()) {
                promoteKeys(
                    PENDING_KEYS,
                    sha256 = info.outputData.getString(ModelDownloadWorker.OUTPUT_SHA256),
                    sizeBytes = info.outputData.getLong(ModelDownloadWorker.OUTPUT_SIZE, 0),
                )
                loadActiveModel()
            } else if (info.state != WorkInfo.State.CANCELLED) {
                _uiState.update {
                    it.copy(
                        modelPhase = if (modelLoaded) ModelPhase.READY else ModelPhase.ERROR,
                        errorMessage = app.getString(R.string.download_failed),
                    )
                }
            }
        }
    }

    fun retryDownload() {
        val pendingId = prefs.getString(ModelPreferences.KEY_PENDING_MODEL_ID, null)
        // Retries only when the pending id is still in the catalog, and goes through
        // downloadModel's plan check again.
        _uiState.value.availableModels.firstOrNull { it.id == pendingId }?.let(::downloadModel)
    }

    fun cancelDownload() {
        downloadJob?.cancel()
        // The unique name cancels the work whether or not this view model started it.
        workManager.cancelUniqueWork(DOWNLOAD_WORK)
        modelStore.discardDownloadFiles()
        prefs.edit(commit = true) { remove(ModelPreferences.KEY_DOWNLOAD_WORK_ID) }
        _uiState.update {
            // Returns to READY if the old model is still loaded, else to EMPTY, and clears the
            // progress.
            it.copy(modelPhase = if (modelLoaded) ModelPhase.READY else ModelPhase.EMPTY, downloadedBytes = 0, downloadTotalBytes = 0)
        }
    }

    /** A finished download's pending keys, or a promoted update's keys, become the active keys. */
    private fun promoteKeys(group: List<String>, sha256: String? = null, sizeBytes: Long = 0) {
        // The snapshot is read before editing so every value comes from the source group before
        // any key is removed.
        val saved = prefs.all
        prefs.edit(commit = true) {
            // Keys are paired by position. A missing source value, or one of a type not listed,
            // removes the matching active key.
            ACTIVE_KEYS.zip(group).forEach { (active, source) ->
                when (val value = saved[source]) {
                    is String -> putString(active, value)
                    is Long -> putLong(active, value)
                    is Int -> putInt(active, value)
                    else -> remove(active)
                }
            }
            sha256?.let { putString(ModelPreferences.KEY_ACTIVE_SHA256, it) }
            if (sizeBytes > 0) putLong(ModelPreferences.KEY_MODEL_SIZE, sizeBytes)
            // The source group is cleared in the same commit, so a later promotion cannot copy it
            // again.
            group.forEach(::remove)
        }
    }

    /** Only a plan that accepts any model id takes a model file from the device. */
    fun importModel(uri: Uri) {
        // A null allowedModelIds means the plan accepts any model id; every other plan is refused
        // here.
        if (limits().allowedModelIds != null) return notice(R.string.manual_model_requires_pro)
        viewModelScope.launch {
            runCatching {
                val source = modelStore.inspect(uri)
                // The check is on the display name only; a wrong format throws and lands in
                // onFailure with its message.
                if (!ModelFileUtils.isLiteRtLmFile(source.displayName)) {
                    throw ModelStoreException(app.getString(R.string.error_wrong_format))
                }
                // The importing phase starts only after the format check, so a rejected file never
                // shows progress.
                _uiState.update { it.copy(modelPhase = ModelPhase.IMPORTING, importProgress = 0f, errorMessage = null) }
                val staged = modelStore.copyToStaging(uri, source) { progress ->
                    _uiState.update { it.copy(importProgress = progress) }
                }
                // The loaded model is closed before its file is replaced, and modelLoaded is
                // cleared so a later failure picks ERROR or EMPTY.
                llm.close()
                modelLoaded = false
                modelStore.promote(staged)
                prefs.edit(commit = true) {
                    // The imported file has no catalog id, so every active key is cleared before
                    // its name and size are written.
                    ACTIVE_KEYS.forEach(::remove)
                    putString(ModelPreferences.KEY_MODEL_NAME, source.displayName)
                    putLong(ModelPreferences.KEY_MODEL_SIZE, staged.file.length())
                }
            }.onSuccess {
                _uiState.update { it.copy(importProgress = null) }
                loadActiveModel()
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        modelPhase = if (modelLoaded) ModelPhase.READY else if (modelStore.activeModel.exists()) ModelPhase.ERROR else ModelPhase.EMPTY,
                        importProgress = null,
                        errorMessage = error.message ?: app.getString(R.string.error_open_file),
                    )
                }
            }
        }
    }

    fun removeModel() {
        viewModelScope.launch {
            // Closes the model before its files are removed, then clears the active keys and every
            // model field in the state.
            llm.close()
            modelLoaded = false
            modelStore.removeAll()
            prefs.edit(commit = true) { ACTIVE_KEYS.forEach(::remove) }
            _uiState.update {
                it.copy(modelPhase = ModelPhase.EMPTY, modelName = null, modelSizeBytes = null, activeBackend = null, selectedModelId = null)
            }
        }
    }

    override fun onCleared() {
        // onCleared is not a suspend function, so the non-suspending closeNow is used here.
        llm.closeNow()
        webBridge.close()
        remoteWebBridge.close()
    }

    private companion object {
        /**
         * One unique name is shared by enqueue and cancel, so at most one download exists at a
         * time.
         */
        const val DOWNLOAD_WORK = "evnovia-model-download"
        /**
         * Each group has eight keys that line up with ACTIVE_KEYS. For example, the fifth,
         * KEY_PENDING_NAME, becomes KEY_MODEL_NAME.
         */
        val PENDING_KEYS = listOf(
            ModelPreferences.KEY_PENDING_MODEL_ID, ModelPreferences.KEY_PENDING_REPO, ModelPreferences.KEY_PENDING_REVISION,
            ModelPreferences.KEY_PENDING_FILE, ModelPreferences.KEY_PENDING_NAME, ModelPreferences.KEY_PENDING_SIZE,
            ModelPreferences.KEY_PENDING_SHA256, ModelPreferences.KEY_PENDING_MAX_TOKENS,
        )
        val UPDATE_KEYS = listOf(
            ModelPreferences.KEY_UPDATE_MODEL_ID, ModelPreferences.KEY_UPDATE_REPO, ModelPreferences.KEY_UPDATE_REVISION,
            ModelPreferences.KEY_UPDATE_FILE, ModelPreferences.KEY_UPDATE_NAME, ModelPreferences.KEY_UPDATE_SIZE,
            ModelPreferences.KEY_UPDATE_SHA256, ModelPreferences.KEY_UPDATE_MAX_TOKENS,
        )
        /** In the order of the pending and update groups. */
        val ACTIVE_KEYS = listOf(
            ModelPreferences.KEY_ACTIVE_MODEL_ID, ModelPreferences.KEY_ACTIVE_REPO, ModelPreferences.KEY_ACTIVE_REVISION,
            ModelPreferences.KEY_ACTIVE_FILE, ModelPreferences.KEY_MODEL_NAME, ModelPreferences.KEY_MODEL_SIZE,
            ModelPreferences.KEY_ACTIVE_SHA256, ModelPreferences.KEY_ACTIVE_MAX_TOKENS,
        )
    }
}
