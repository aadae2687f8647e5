/*
 * Converts ChatSettings to a versioned JSON string and back. On both paths the system prompt is
 * capped at 2000 characters and the temperature is clamped to 0.0–1.2.
 */
package com.evnovia.app.data

import com.evnovia.app.model.ChatSettings

import org.json.JSONObject

internal object PrivateSettingsCodec {
    private const val VERSION = 1

    fun encode(settings: ChatSettings): String = JSONObject()
        .put("version", VERSION)
        .put("systemPrompt", settings.systemPrompt.take(2000))
        .put("temperature", settings.temperature.coerceIn(0.0, 1.2))
        .toString()

    fun decode(raw: String): ChatSettings? = runCatching {
        val json = JSONObject(raw)
        // A missing or different version, or any parse failure, yields null rather than defaults.
        // A missing temperature decodes as 0.4.
        if (json.optInt("version") != VERSION) return null
        ChatSettings(
            systemPrompt = json.optString("systemPrompt")
                .take(2000),
            temperature = json.optDouble("temperature", 0.4).coerceIn(0.0, 1.2)
        )
    }.getOrNull()
}
