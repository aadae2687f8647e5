/*
 * Pins the pure text rules around inference: which earlier exchange is sent as context, how the
 * assistant mode and a token budget shape and cut the prompt, which model id gets a suffix, and
 * how reasoning blocks and special tokens are stripped from a reply.
 */
package com.evnovia.app

import com.evnovia.app.data.ModelLanguagePolicy
import com.evnovia.app.model.AssistantMode
import com.evnovia.app.model.ChatMessage
import com.evnovia.app.model.MessageRole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that shape what the model is asked and what the chat shows of its answer. */
class PromptRulesTest {
    /**
     * These builders give messages explicit ids, so context selection can be checked by the ids it
     * returns.
     */
    private fun user(id: Long, text: String) = ChatMessage(id, MessageRole.USER, text)
    private fun assistant(id: Long, text: String, streaming: Boolean = false) =
        ChatMessage(id, MessageRole.ASSISTANT, text, isStreaming = streaming)

    @Test
    fun contextIsTheExchangeThatSharesTheTopicOrTheLastOneForAFollowUp() {
        val history = listOf(
            user(1, "איך מבשלים אורז מלא"), assistant(2, "מבשלים אורז מלא ארבעים דקות"),
            user(3, "מה מזג האוויר בחיפה"), assistant(4, "חם ולח בחיפה"),
        )
        // The question shares words with the first exchange only, so ids 1 and 2 are picked. A
        // question with no topic word falls back to the last exchange.
        assertEquals(listOf(1L, 2L), selectRelevantContext(history, "כמה מים צריך לאורז מלא?").map { it.id })
        assertEquals(listOf(3L, 4L), selectRelevantContext(history, "למה?").map { it.id })
        // A short reference word ("זה") makes it a follow-up too.
        assertEquals(listOf(3L, 4L), selectRelevantContext(history, "ספר עוד על זה").map { it.id })
        // A question that shares no word and has no follow-up marker gets no context.
        assertEquals(emptyList<ChatMessage>(), selectRelevantContext(history, "ספר לי בדיחה על פילים"))
        // A reply still streaming is no context, and long texts are cut.
        val streaming = listOf(user(5, "אורז " + "א".repeat(300)), assistant(6, "חצי", streaming = true))
        assertEquals(emptyList<ChatMessage>(), selectRelevantContext(streaming, "אורז"))
        val long = selectRelevantContext(listOf(user(7, "אורז " + "א".repeat(300)), assistant(8, "ב".repeat(400))), "אורז")
        // The user text is 305 characters and the reply 400, and they come back cut to 140 and
        // 220.
        assertEquals(listOf(140, 220), long.map { it.text.length })
    }

    @Test
    fun promptIsShapedByModeThenCutToTheContextBudget() {
        // CHAT mode returns the text untouched, spaces included. CODE mode trims it and places it
        // after a fixed request header.
        assertEquals("  שלום  ", prepareAssistantPrompt(AssistantMode.CHAT, "  שלום  "))
        val code = prepareAssistantPrompt(AssistantMode.CODE, "  כתוב מיון  ")
        assertTrue(code.endsWith("הבקשה:\nכתוב מיון"))
        val long = "  " + "x".repeat(5_000)
        // The 5,002-character text is cut to 600 characters by default, 1,400 for a 2,048-token
        // context and 3,000 for 4,096.
        assertEquals(600, boundInferencePrompt(long).length)
        assertEquals(1_400, boundInferencePrompt(long, maxContextTokens = 2048).length)
        assertEquals(3_000, boundInferencePrompt(long, maxContextTokens = 4096).length)
        // The qwen3 id gets a newline and /no_think appended, while the dictalm id leaves the
        // prompt as it is.
        assertEquals("שאלה\n/no_think", ModelLanguagePolicy.preparePrompt("qwen3-0.6b-mobile", "שאלה"))
        assertEquals("שאלה", ModelLanguagePolicy.preparePrompt("dictalm-3.0-1.7b-int4-mobile", "שאלה"))
    }

    @Test
    fun thinkBlocksAndSpecialTokensAreHiddenFromTheReply() {
        assertEquals("תשובה", ModelLanguagePolicy.visibleResponse("<think>חושב</think>\n תשובה<|im_end|>"))
        // A think block that never closes drops everything from its opening tag on, leaving the
        // trimmed text before it.
        assertEquals("פתיח", ModelLanguagePolicy.visibleResponse("פתיח <think>עדיין חושב"))
        assertEquals("שלום", ModelLanguagePolicy.visibleResponse("שלום<|endoftext|>"))
    }
}
