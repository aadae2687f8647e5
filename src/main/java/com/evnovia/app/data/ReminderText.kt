/*
 * Turns control characters into spaces, collapses whitespace, trims, and caps titles at 160
 * characters.
 */
package com.evnovia.app.data

object ReminderText {
    fun clean(value: String): String = value
        .map { if (it.isISOControl()) ' ' else it }
        .joinToString("")
        .trim()
        .replace(Regex("\\s+"), " ")
        .take(160)
}
