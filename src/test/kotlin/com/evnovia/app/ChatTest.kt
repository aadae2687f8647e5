/*
 * Drives the chat screen through AppDriver, which starts each test as a fresh install. One test
 * checks the first start with no model: send disabled, default settings and the free tier. The
 * other places a model file and waits for it to load. It then sets a draft through the debug
 * broadcast, types and sends a message, and checks the streamed reply, the cleared draft and the
 * chat saved on disk.
 */
package com.evnovia.app

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.evnovia.app.data.ChatHistoryRepository
import com.evnovia.app.data.ModelCatalogRepository
import com.evnovia.app.model.ActiveBackend
import com.evnovia.app.model.MembershipTier
import com.evnovia.app.model.MessageRole
import com.evnovia.app.model.ModelPhase
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule
    val app = AppDriver()
    private val compose get() = app.compose

    @Test
    fun startShowsTheChatScreenWithNothingToSend() {
        app.launch()
        // With no model file, loading settles in EMPTY.
        app.waitFor { it.modelPhase == ModelPhase.EMPTY }
        compose.onNodeWithText(app.string(R.string.message_hint)).assertExists()
        // Send stays disabled while no model is ready and the draft is empty.
        compose.onNodeWithText(app.string(R.string.send)).assertIsNotEnabled()
        // A fresh install uses the default system prompt from resources and starts on the free
        // tier.
        assertEquals(app.string(R.string.system_prompt_default), app.state.settings.systemPrompt)
        assertEquals(MembershipTier.FREE, app.state.membership.tier)
        val builtIn = ModelCatalogRepository.builtInModels().map { it.id }
        // Built-in models come first in the available list and catalog entries may follow, so only
        // the first builtIn.size ids are compared.
        assertEquals(builtIn, app.state.availableModels.map { it.id }.take(builtIn.size))
    }

    @Test
    fun typedMessageGetsTheStreamedReplyAndIsSaved() {
        app.placeModel()
        app.launch()
        app.waitFor { it.modelPhase == ModelPhase.READY }
        // The stand-in has no GPU: AUTO falls back to CPU and says so.
        assertEquals(ActiveBackend.CPU, app.state.activeBackend)
        compose.onNodeWithText(app.string(R.string.using_cpu_fallback)).assertExists()
        // The model is ready but the draft is empty, so send is still disabled.
        compose.onNodeWithText(app.string(R.string.send)).assertIsNotEnabled()

        // Sets the draft from outside the UI through the debug receiver.
        app.sendDebugBroadcast(Intent("com.evnovia.app.DEBUG_SET_DRAFT").putExtra("text", "טיוטה"))
        // Idling the main looper delivers the broadcast before the text field is checked.
        shadowOf(app.context.mainLooper).idle()
        compose.onNode(hasSetTextAction()).assertTextContains("טיוטה")

        // Clears the draft first, since performTextInput adds to the field's existing text.
        app.viewModel.updateDraft("")
        compose.onNode(hasSetTextAction()).performTextInput("מה שלומך היום")
        compose.onNodeWithText(app.string(R.string.send)).assertIsEnabled().performClick()
        // Waits until generation has ended and the chat list holds the new chat.
        app.waitFor { !it.isGenerating && it.chats.isNotEmpty() }

        val reply = app.state.messages.last()
        assertEquals(MessageRole.ASSISTANT, reply.role)
        // The expected reply repeats the typed text word for word.
        assertEquals("מה שלומך היום", reply.text)
        // Two nodes carry the text: the user's message and the reply.
        compose.onAllNodesWithText("מה שלומך היום").assertCountEquals(2)
        assertEquals("", app.state.draft)
        // A new repository reads the history from disk; exactly one chat holds the question and
        // the reply, in that order.
        val saved = ChatHistoryRepository(app.context).load().single()
        assertEquals(listOf("מה שלומך היום", "מה שלומך היום"), saved.messages.map { it.text })
    }
}
