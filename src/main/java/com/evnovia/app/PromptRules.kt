/*
 * Builds the text handed to the model and picks which earlier chat turns go with it.
 * prepareAssistantPrompt passes CHAT prompts through unchanged and wraps CODE prompts in fixed
 * Hebrew instructions. boundInferencePrompt cuts the prompt to a character budget set by the
 * context size. selectRelevantContext pairs finished user and assistant messages and returns at
 * most one pair, chosen by shared topic words or by follow-up cues. meaningfulWords supplies the
 * word sets for both the scoring and the follow-up checks.
 */
package com.evnovia.app

import com.evnovia.app.model.AssistantMode
import com.evnovia.app.model.ChatMessage
import com.evnovia.app.model.MessageRole

/**
 * Only the latest six completed exchanges are considered as context.
 */
private const val MAX_CONTEXT_CANDIDATE_EXCHANGES = 6

private const val MAX_CONTEXT_USER_CHARS = 140

private const val MAX_CONTEXT_ASSISTANT_CHARS = 220

/**
 * Budget used when maxContextTokens is below 2048, including the default of 1024.
 */
private const val MAX_INFERENCE_PROMPT_CHARS = 600

private val FOLLOW_UP_PREFIXES =
    listOf(
        "מה הכוונה",
        "ומה",
        "ואיך",
        "אז מה",
        "אז איך",
        "תסביר את זה",
        "תפרט על זה",
        "אפשר דוגמה",
        "איך זה",
        "what do you mean",
        "and what",
        "explain that",
    )

private val SHORT_FOLLOW_UP_QUESTIONS =
    setOf(
        "למה",
        "למה?",
        "למה לא",
        "למה לא?",
        "למה כן",
        "למה כן?",
        "why",
        "why?",
        "why not",
        "why not?",
    )

private val CONTEXT_REFERENCE_WORDS =
    setOf(
        "זה",
        "זאת",
        "הזה",
        "הזאת",
        "אותו",
        "אותה",
        "הוא",
        "היא",
        "הכוונה",
        "שאמרת",
        "שהצעת",
        "הקודם",
        "הקוד",
        "this",
        "that",
        "it",
        "previous",
    )

private val CONTEXT_STOP_WORDS =
    setOf(
        "אבל",
        "אני",
        "אתה",
        "את",
        "שלי",
        "שלך",
        "האם",
        "לגבי",
        "אפשר",
        "צריך",
        "רוצה",
        "ומה",
        "איך",
        "למה",
        "what",
        "with",
        "that",
        "this",
        "have",
        "want",
    )

internal fun prepareAssistantPrompt(
    mode: AssistantMode,
    latestPrompt: String,
): String {
    return when (mode) {
        AssistantMode.CHAT -> latestPrompt
        AssistantMode.CODE ->
            """
        פעל כמפתח תוכנה מעשי ומדויק. פתור רק את הבקשה הנוכחית והשתמש בהקשר קודם רק אם היא מתייחסת אליו.
        אם הבקשה בעברית, הסבר בעברית תקנית; השאר שמות API, פקודות וקוד בשפת המקור.
        כתוב קוד שלם שניתן להריץ בתוך בלוק קוד, ציין הנחות קצרות ואל תמציא ספריות או פונקציות.

        הבקשה:
        ${latestPrompt.trim()}
    """.trimIndent()
    }
}

internal fun boundInferencePrompt(
    latestPrompt: String,
    maxContextTokens: Int = 1024,
): String {
    // For example, maxContextTokens 3000 falls into the 2048 branch and gives 1,400 characters.
    val characterBudget =
        when {
            maxContextTokens >= 4096 -> 3_000
            maxContextTokens >= 2048 -> 1_400
            else -> MAX_INFERENCE_PROMPT_CHARS
        }
    // Trimming first keeps surrounding whitespace from using up the budget.
    return latestPrompt.trim().take(characterBudget)
}

internal fun selectRelevantContext(
    history: List<ChatMessage>,
    latestPrompt: String,
): List<ChatMessage> {
    // Dropping streaming messages keeps a half-written reply from being paired as an answer.
    val completedMessages = history.filter { it.text.isNotBlank() && !it.isStreaming }
    val exchanges = completedExchanges(completedMessages).takeLast(MAX_CONTEXT_CANDIDATE_EXCHANGES)
    if (exchanges.isEmpty()) return emptyList()

    // Reference words such as "this" say nothing about the topic, so they are removed before
    // scoring.
    val latestTopics = meaningfulWords(latestPrompt.lowercase()) - CONTEXT_REFERENCE_WORDS
    // Score each exchange by the total length of topic words it shares with the latest prompt.
    val scoredExchanges =
        exchanges.mapIndexed { index, exchange ->
            val exchangeText = "${exchange.first.text} ${exchange.second.text}".lowercase()
            // For example, latest topics {kotlin, coroutines} against an exchange containing only
            // "kotlin" score 6.
            val overlap = latestTopics.intersect(meaningfulWords(exchangeText)).sumOf { it.length }
            Triple(exchange, overlap, index)
        }

    // Prefer the best-scoring exchange (latest on ties); otherwise fall back to the last one for follow-ups.
    val selectedExchange =
        scoredExchanges
            .filter { (_, overlap, _) -> overlap > 0 }
            .maxWithOrNull(compareBy<Triple<Pair<ChatMessage, ChatMessage>, Int, Int>> { it.second }.thenBy { it.third })
            ?.first
            ?: exchanges.last().takeIf { isContextualFollowUp(latestPrompt, it.first.text) }
            ?: return emptyList()

    val (previousUser, previousAssistant) = selectedExchange
    // The result is always either empty or exactly [user, assistant], trimmed to the length caps
    // and marked not streaming.
    return listOf(
        previousUser.copy(
            text = previousUser.text.trim().take(MAX_CONTEXT_USER_CHARS),
            isStreaming = false,
        ),
        previousAssistant.copy(
            text = previousAssistant.text.trim().take(MAX_CONTEXT_ASSISTANT_CHARS),
            isStreaming = false,
        ),
    )
}

/**
 * Pairs each assistant message with the latest unpaired user message before it. Of several user
 * messages in a row, only the last is kept, and an assistant message with no pending user is
 * skipped.
 */
private fun completedExchanges(
    completedMessages: List<ChatMessage>,
): List<Pair<ChatMessage, ChatMessage>> {
    val exchanges = mutableListOf<Pair<ChatMessage, ChatMessage>>()
    var pendingUser: ChatMessage? = null
    for (message in completedMessages) {
        when (message.role) {
            MessageRole.USER -> pendingUser = message
            // also runs even when nothing was paired, so the pending user is cleared after every
            // assistant message.
            MessageRole.ASSISTANT -> pendingUser?.let { exchanges += it to message }.also { pendingUser = null }
        }
    }
    return exchanges
}

/**
 * Checks run from cheapest to broadest, and the first match returns true.
 */
private fun isContextualFollowUp(
    latestPrompt: String,
    previousUserPrompt: String,
): Boolean {
    val normalizedLatest = latestPrompt.trim().lowercase()
    if (normalizedLatest.isBlank()) return false
    if (FOLLOW_UP_PREFIXES.any { normalizedLatest.startsWith(it) }) return true
    // This needs an exact whole-prompt match, so "why?" qualifies but "why so?" does not.
    if (normalizedLatest in SHORT_FOLLOW_UP_QUESTIONS) return true

    val latestWords = meaningfulWords(normalizedLatest)
    // Reference words are looked up among all words, as many are short or stop words.
    if (Regex("[\\p{L}\\p{N}]+").findAll(normalizedLatest).any { it.value in CONTEXT_REFERENCE_WORDS }) return true
    val previousWords = meaningfulWords(previousUserPrompt.lowercase())
    // Falls back to any meaningful word shared with the previous user prompt.
    return latestWords.any { it in previousWords }
}

/**
 * Splits on anything that is not a letter or digit, keeps words of three or more characters, and
 * drops stop words. For example, "what is kotlin?" yields only {kotlin}.
 */
private fun meaningfulWords(value: String): Set<String> =
    Regex("[\\p{L}\\p{N}]+")
        .findAll(value)
        .map { it.value }
        .filter { it.length >= 3 && it !in CONTEXT_STOP_WORDS }
        .toSet()
