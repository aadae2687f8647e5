/*
 * Orders reminders by triggerAtMillis ascending, so the earliest trigger time sorts first.
 */
package com.evnovia.app

import com.evnovia.app.model.LocalReminder

internal class ReminderTriggerComparator : Comparator<LocalReminder> {
    override fun compare(a: LocalReminder, b: LocalReminder): Int = compareValues(a.triggerAtMillis, b.triggerAtMillis)
}
