/*
 * Keeps the user's reminders as one encrypted file in app-private storage and queues one delayed
 * background job per reminder. Reads decrypt and decode the whole list. Writes encode and encrypt
 * the full list, then replace the file atomically. When the file does not exist yet, reminders
 * found in shared preferences are written into it and then removed from preferences. Reads and
 * writes each run under one lock.
 */
package com.evnovia.app.data

import android.content.Context
import androidx.core.util.AtomicFile
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.evnovia.app.download.ReminderWorker
import com.evnovia.app.model.LocalReminder
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.TimeUnit

class ReminderRepository(private val context: Context) {
    private val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val workManager = WorkManager.getInstance(context)
    private val file = AtomicFile(File(context.filesDir, FILE_NAME))
    private val cipher: LocalPayloadCipher = AndroidKeystorePayloadCipher()
    /**
     * Synchronized is reentrant, so reminders() can reach save() through migrateLegacyReminders()
     * while already holding this lock.
     */
    private val lock = Any()

    fun reminders(): List<LocalReminder> = synchronized(lock) {
        // If the file exists but reading, decrypting or decoding throws, the result is an empty
        // list. Legacy migration runs only when the file is absent.
        if (file.baseFile.exists()) runCatching {
            val encoded = file.openRead().use { it.readBytes() }
            val decoded = cipher.decrypt(encoded, ENCRYPTION_PURPOSE)
            ReminderCodec.decode(String(decoded, StandardCharsets.UTF_8))
        }.getOrElse { emptyList() } else migrateLegacyReminders()
    }

    fun reminder(id: String) = reminders().firstOrNull { it.id == id }

    fun add(title: String, triggerAtMillis: Long): LocalReminder {
        // A time that is not in the future throws IllegalArgumentException before anything is
        // saved or scheduled.
        require(triggerAtMillis > System.currentTimeMillis())
        val item = LocalReminder(UUID.randomUUID().toString(), ReminderText.clean(title), triggerAtMillis)
        // This check runs after cleaning, so a title made only of control characters or whitespace
        // is rejected.
        require(item.title.isNotBlank())
        // The record is stored before its job is queued, and a failed save stops add before
        // scheduling.
        save(reminders() + item)
        schedule(item)
        return item
    }

    fun delete(id: String) {
        save(reminders().filterNot { it.id == id })
        workManager.cancelUniqueWork(workName(id))
    }

    private fun schedule(item: LocalReminder) {
        // For example, a trigger 5000 ms from now gives a 5000 ms delay. If the time has already
        // passed, the delay is clamped to 0 and the job runs as soon as possible.
        val delay = (item.triggerAtMillis - System.currentTimeMillis()).coerceAtLeast(0)
        val request = OneTimeWorkRequest.Builder(ReminderWorker::class.java)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setInputData(Data.Builder().putString(ReminderWorker.KEY_REMINDER_ID, item.id).build())
            .addTag(TAG_REMINDERS)
            .build()
        // REPLACE cancels any pending job with the same id-derived name, which is the name
        // delete() cancels.
        workManager.enqueueUniqueWork(workName(item.id), ExistingWorkPolicy.REPLACE, request)
    }

    private fun save(items: List<LocalReminder>) = synchronized(lock) {
        // AtomicFile writes to a new file. finishWrite commits it, and failWrite discards it,
        // which leaves the previous contents intact.
        val stream = file.startWrite()
        try {
            val plain = ReminderCodec.encode(items).toByteArray(StandardCharsets.UTF_8)
            stream.write(cipher.encrypt(plain, ENCRYPTION_PURPOSE))
            file.finishWrite(stream)
        } catch (error: Throwable) {
            file.failWrite(stream)
            throw error
        }
    }

    private fun migrateLegacyReminders(): List<LocalReminder> {
        // A missing key yields "[]", an empty list, so nothing is written and this check repeats
        // on the next read.
        val raw = prefs.getString(KEY_REMINDERS, "[]") ?: ""
        val legacy = ReminderCodec.decode(raw)
        if (legacy.isNotEmpty()) {
            save(legacy)
            // The legacy key is removed only after save succeeds, so a failed write keeps the old
            // data.
            prefs.edit().remove(KEY_REMINDERS).apply()
        }
        return legacy
    }

    private fun workName(id: String) = "evnovia-reminder-$id"

    private companion object {
        const val PREFERENCES = "evnovia_reminders"
        const val KEY_REMINDERS = "scheduled_reminders"
        const val TAG_REMINDERS = "evnovia-reminders"
        const val FILE_NAME = "private-reminders.bin"
        const val ENCRYPTION_PURPOSE = "mekomi/reminders/v1"
    }
}
