/*
 * Sorts chat threads newest first by comparing updatedAtMillis with the arguments swapped.
 */
package com.evnovia.app

import com.evnovia.app.model.ChatThread

internal class ChatThreadRecencyComparator : Comparator<ChatThread> {
    override fun compare(a: ChatThread, b: ChatThread): Int = compareValues(b.updatedAtMillis, a.updatedAtMillis)
}
