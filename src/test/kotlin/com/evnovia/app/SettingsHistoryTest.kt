/*
 * Covers private settings and chat history against a placed model. Settings are stored encrypted
 * and reloaded, and the backend choice reloads the model. Chats are listed newest first, opened
 * and deleted, and the free plan keeps five. A failed save leaves the old settings, and an
 * unreadable history shows as empty. Tests that use the model wait for READY before touching chats
 * or settings.
 */
package com.evnovia.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.evnovia.app.model.ActiveBackend
import com.evnovia.app.model.ModelPhase
import java.io.File
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsHistoryTest {
    @get:Rule
    val app = AppDriver()
    private val compose get() = app.compose

    /**
     * Sends through the view model, then waits until generation has stopped and some chat holds a
     * message with exactly this text.
     */
    private fun send(text: String) {
        app.viewModel.updateDraft(text)
        app.viewModel.send()
        app.waitFor { !it.isGenerating && it.chats.any { chat -> chat.messages.any { m -> m.text == text } } }
    }

    @Test
    fun settingsAreSavedEncryptedAndRestoredAtTheNextStart() {
        app.placeModel()
        app.launch().waitFor { it.modelPhase == ModelPhase.READY }
        // Clears the notices from loading, so later notice checks see only what the steps below
        // cause.
        app.viewModel.dismissMessages()
        app.open(R.string.settings_title)
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("ענה בקצרה")
        // The creative preset sets the temperature to 0.9.
        compose.onNodeWithText(app.string(R.string.creative)).performClick()
        compose.onNodeWithText(app.string(R.string.done)).performClick()
        app.waitFor { it.settings.systemPrompt == "ענה בקצרה" }
        assertEquals(0.9, app.state.settings.temperature, 0.0)
        // The settings file must not contain the prompt as plain text.
        assertEquals(false, File(app.context.filesDir, "private-settings.bin").readText().contains("ענה בקצרה"))

        app.restart().waitFor { it.modelPhase == ModelPhase.READY }
        assertEquals("ענה בקצרה", app.state.settings.systemPrompt)
        assertEquals(0.9, app.state.settings.temperature, 0.0)
    }

    @Test
    fun backendChoiceReloadsTheModel() {
        app.placeModel()
        app.launch().waitFor { it.modelPhase == ModelPhase.READY }
        app.viewModel.dismissMessages()
        app.open(R.string.settings_title)
        // Picking CPU reloads the model on CPU with no notice. Going back to auto here ends on the
        // CPU-fallback notice, which is shown on screen.
        compose.onNodeWithText(app.string(R.string.backend_cpu)).performClick()
        app.waitFor { it.modelPhase == ModelPhase.READY && it.activeBackend == ActiveBackend.CPU }
        assertNull(app.state.noticeMessage)
        compose.onNodeWithText(app.string(R.string.backend_auto)).performClick()
        app.waitFor { it.noticeMessage == app.string(R.string.using_cpu_fallback) }
        compose.onNodeWithText(app.string(R.string.using_cpu_fallback)).assertExists()
    }

    @Test
    fun chatsAreListedNewestFirstOpenedAndDeleted() {
        app.placeModel()
        app.launch().waitFor { it.modelPhase == ModelPhase.READY }
        send("שיחה ראשונה")
        app.viewModel.newChat()
        send("שיחה שנייה")
        app.open(R.string.chat_history)
        // Chat titles come from the first message, newest chat first, and tapping the older title
        // loads its messages.
        assertEquals(listOf("שיחה שנייה", "שיחה ראשונה"), app.state.chats.map { it.title })
        compose.onNodeWithText("שיחה ראשונה").performClick()
        app.waitFor { it.messages.firstOrNull()?.text == "שיחה ראשונה" }

        app.open(R.string.chat_history)
        // The first delete button removes the newest chat, and the deletion persists across a
        // restart.
        compose.onAllNodesWithText(app.string(R.string.delete)).onFirst().performClick()
        app.waitFor { it.chats.size == 1 }
        app.restart().waitFor { it.modelPhase == ModelPhase.READY }
        assertEquals(listOf("שיחה ראשונה"), app.state.chats.map { it.title })
    }

    @Test
    fun freePlanKeepsFiveChats() {
        app.placeModel()
        app.launch().waitFor { it.modelPhase == ModelPhase.READY }
        // Five chats each get one message followed by a new empty chat, so the sixth chat's send
        // is refused with the limit of 5 and the count stays 5.
        repeat(5) {
            send("שיחה $it")
            app.viewModel.newChat()
        }
        app.viewModel.updateDraft("שיחה שישית")
        app.viewModel.send()
        app.waitFor { !it.isGenerating && it.noticeMessage == app.string(R.string.chat_plan_limit, 5) }
        assertEquals(5, app.state.chats.size)
    }

    @Test
    fun failedSaveKeepsTheOldSettingsAndAnUnreadableHistoryIsEmpty() {
        // Unreadable history content yields an empty chat list rather than an error.
        File(app.context.filesDir, "chat-history.json").writeText("not a history")
        app.launch()
        // No key exists yet, and without the keystore none can be made: the save fails.
        Security.removeProvider("AndroidKeyStore")
        assertEquals(emptyList<Any>(), app.state.chats)
        app.open(R.string.chat_history)
        compose.onNodeWithText(app.string(R.string.no_saved_chats)).assertExists()
        val before = app.state.settings
        app.viewModel.saveSettings(before.copy(systemPrompt = "חדש"))
        app.waitFor { it.errorMessage == app.string(R.string.private_settings_save_failed) }
        // The refused save reports its error and leaves the previous settings in state.
        assertEquals(before, app.state.settings)
    }
}
