/*
 * Helpers for model file names and sizes. A name counts as a model file when, trimmed and
 * lowercased, it ends with the .litertlm extension.
 */
package com.evnovia.app.data

import java.util.Locale

object ModelFileUtils {
    fun isLiteRtLmFile(name: String?): Boolean = name?.trim()
        ?.lowercase(Locale.ROOT)
        ?.endsWith(".litertlm") == true

    /**
     * Keeps the last path segment for either slash style, strips control characters, trims and
     * caps the result at 120 characters, falling back to a default when null or blank.
     */
    fun safeDisplayName(name: String?): String = name
        .orEmpty()
        .substringAfterLast('/')
        .substringAfterLast('\\')
        .replace(Regex("[\\u0000-\\u001F]"), "")
        .trim()
        .take(120)
        .ifBlank { "model.litertlm" }

    /**
     * Divides by 1024 until below 1024 or at TB. For example, 1536 gives "1.5 KB", 1024 gives "1
     * KB" and 150000 gives "146 KB", because values of 100 or more are never shown with decimals.
     */
    fun formatBytes(bytes: Long): String {
        if (bytes < 1024L) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes.toDouble()
        var unit = -1
        do {
            value /= 1024.0
            unit++
        } while (value >= 1024.0 && unit < units.lastIndex)
        val pattern = if (value < 100.0 && value % 1.0 != 0.0) "%.1f %s" else "%.0f %s"
        return pattern.format(Locale.ROOT, value, units[unit])
    }
}
