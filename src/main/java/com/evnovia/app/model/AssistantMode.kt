/*
 * Two-value enum that picks between a CHAT mode and a CODE mode.
 */
package com.evnovia.app.model

enum class AssistantMode { CHAT, CODE }
