/*
 * Holds one reminder: an id, a title and its trigger time in milliseconds.
 */
package com.evnovia.app.model

data class LocalReminder(
    val id: String,
    val title: String,
    val triggerAtMillis: Long,
)
