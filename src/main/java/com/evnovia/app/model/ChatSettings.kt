/*
 * Pairs a required system prompt with a temperature that defaults to 0.7.
 */
package com.evnovia.app.model

data class ChatSettings(
    val systemPrompt: String,
    val temperature: Double = 0.7,
)
