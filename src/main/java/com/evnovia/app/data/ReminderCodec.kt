/*
 * Converts reminder lists to and from a versioned JSON object, capping the list at 200 and
 * cleaning titles with ReminderText on both paths. Decoding also accepts a bare JSON array without
 * a version. It drops invalid entries and returns the rest sorted by trigger time, and any parse
 * error gives an empty list.
 */
package com.evnovia.app.data

import com.evnovia.app.model.LocalReminder

import org.json.JSONArray
import org.json.JSONObject

internal object ReminderCodec {
    private const val VERSION = 1
    private const val MAX_REMINDERS = 200

    /**
     * Sorting happens before truncating, so the 200 latest triggers are kept and a new reminder
     * pushes out the oldest one.
     */
    fun encode(reminders: List<LocalReminder>): String {
        val array = JSONArray()
        reminders
            .sortedBy { it.triggerAtMillis }
            .takeLast(MAX_REMINDERS)
            .forEach { reminder ->
                array.put(
                    JSONObject()
                        .put("id", reminder.id)
                        .put("title", ReminderText.clean(reminder.title))
                        .put("triggerAtMillis", reminder.triggerAtMillis)
                )
            }
        return JSONObject()
            .put("version", VERSION)
            .put("reminders", array)
            .toString()
    }

    fun decode(raw: String): List<LocalReminder> = runCatching {
        val text = raw.trim()
        // A leading bracket is read as a bare array and skips the version check. Blank input
        // becomes an empty object, whose missing version reads as 0 and returns an empty list.
        val array = if (text.startsWith("[")) {
            JSONArray(text)
        } else {
            val json = JSONObject(text.ifBlank { "{}" })
            if (json.optInt("version") != VERSION) return emptyList()
            json.optJSONArray("reminders") ?: JSONArray()
        }
        buildList {
            // Only the first 200 stored entries are examined, in stored order, before any sorting.
            for (index in 0 until minOf(array.length(), MAX_REMINDERS)) {
                val item = array.optJSONObject(index) ?: continue
                val id = item.optString("id")
                if (id.isBlank()) continue
                val title = ReminderText.clean(item.optString("title"))
                val trigger = item.optLong("triggerAtMillis")
                // An entry with a blank id, a title that is blank after cleaning, or a missing or
                // non-positive trigger is skipped instead of failing the whole list.
                if (title.isBlank() || trigger <= 0L) continue
                add(LocalReminder(id = id, title = title, triggerAtMillis = trigger))
            }
        }.sortedBy { it.triggerAtMillis }
    }.getOrDefault(emptyList())
}
