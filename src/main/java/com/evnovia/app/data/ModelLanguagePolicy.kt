package com.evnovia.app.data

/**
 * Qwen3 emits a thinking block before answering. For those models the
 * reasoning block is suppressed and only the final answer is displayed.
 */
object ModelLanguagePolicy {
    private val qwen3ThinkingModels = setOf(
        ModelCatalogRepository.QWEN3_FAST_ID,
        ModelCatalogRepository.QWEN3_GENERAL_ID
    )

    /**
     * The /no_think suffix is appended only for ids in qwen3ThinkingModels. Every other prompt
     * passes through unchanged.
     */
    fun preparePrompt(modelId: String?, prompt: String): String = if (modelId in qwen3ThinkingModels) {
        "$prompt\n/no_think"
    } else {
        prompt
    }

    fun visibleResponse(raw: String): String {
        val start = raw.indexOf("<think>")
        if (start >= 0) {
            // lastIndexOf skips past every closing tag. If no closing tag follows the opening one
            // (end < start), only the text before "<think>" is shown.
            val end = raw.lastIndexOf("</think>")
            return if (end < start) {
                raw.substring(0, start).trimEnd()
            } else {
                cleanSpecialTokens(raw.substring(end + "</think>".length)).trimStart()
            }
        }
        return cleanSpecialTokens(raw)
    }

    private fun cleanSpecialTokens(text: String): String = text
        .replace("<|im_end|>", "")
        .replace("<|endoftext|>", "")
}
