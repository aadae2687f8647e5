/*
 * Keeps on-device model files under a fixed "models" folder in app-private storage and moves
 * finished files into a single active model slot. A picked document is read with inspect, copied
 * into the staging file by copyToStaging, and then made active by promote, which must get the
 * StagedModel that copyToStaging returned. Finished download and update files are made active the
 * same way. Every promotion goes through replaceActiveModel, which holds the old model in a backup
 * file until the new one is in place.
 */
package com.evnovia.app.data

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.StatFs
import android.provider.OpenableColumns
import com.evnovia.app.R
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalModelStore(private val context: Context) {
    private val modelDir = File(context.filesDir, "models")

    val activeModel: File = File(modelDir, "active_model.litertlm")
    private val backupModel: File = File(modelDir, "active_model.backup")
    private val stagedModel: File = File(modelDir, "incoming_model.part")
    val downloadPart: File = File(modelDir, "download_model.part")
    val downloadReady: File = File(modelDir, "download_model.ready")
    val updatePart: File = File(modelDir, "model_update.part")
    val updateReady: File = File(modelDir, "model_update.ready")

    data class SourceInfo(
        val displayName: String,
        val sizeBytes: Long?
    )

    data class StagedModel(
        val file: File,
        val source: SourceInfo
    )

    /**
     * Only the first cursor row is read. A missing or null column leaves the value null, and a
     * negative size is treated as unknown.
     */
    suspend fun inspect(uri: Uri): SourceInfo = withContext(Dispatchers.IO) {
        var displayName: String? = null
        var sizeBytes: Long? = null
        context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                displayName = cursor.stringValue(OpenableColumns.DISPLAY_NAME)
                sizeBytes = cursor.longValue(OpenableColumns.SIZE)
            }
        }
        SourceInfo(
            displayName = ModelFileUtils.safeDisplayName(displayName),
            sizeBytes = sizeBytes?.takeIf { it >= 0L }
        )
    }

    suspend fun copyToStaging(
        uri: Uri,
        source: SourceInfo,
        onProgress: (Float?) -> Unit
    ): StagedModel = withContext(Dispatchers.IO) {
        modelDir.mkdirs()
        stagedModel.delete()
        // Free space is checked only when the size is known. A 1000 MiB source needs 1096 MiB
        // free, because of the 96 MiB headroom.
        source.sizeBytes?.let { size ->
            val available = StatFs(modelDir.absolutePath).availableBytes
            val required = size + SPACE_BUFFER_BYTES
            if (available < required) {
                throw ModelStoreException(context.getString(R.string.error_no_space))
            }
        }

        val input = context.contentResolver.openInputStream(uri)
            ?: throw ModelStoreException(context.getString(R.string.error_open_file))
        try {
            input.use { stream ->
                stagedModel.outputStream().buffered(BUFFER_SIZE).use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    var copied = 0L
                    var lastReported = 0L
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        copied += read
                        // Progress is reported about every 8 MiB copied. It is a fraction of the
                        // known size, so 16 MiB of 64 MiB gives 0.25, and it is null when the size
                        // is unknown.
                        if (copied - lastReported >= PROGRESS_STEP_BYTES) {
                            onProgress(source.sizeBytes?.let { copied.toFloat() / it.toFloat() })
                            lastReported = copied
                        }
                    }
                    output.flush()
                    // An empty source counts as a file that could not be opened, so it is never
                    // staged.
                    if (copied == 0L) {
                        throw ModelStoreException(context.getString(R.string.error_open_file))
                    }
                    onProgress(1f)
                }
            }
            StagedModel(stagedModel, source)
        } catch (error: Throwable) {
            stagedModel.delete()
            if (error is ModelStoreException) throw error
            throw ModelStoreException(context.getString(R.string.error_open_file), error)
        }
    }

    suspend fun promote(staged: StagedModel) = withContext(Dispatchers.IO) {
        // The argument must be this store's staging file and must still exist, otherwise check
        // throws IllegalStateException.
        check(staged.file == stagedModel && stagedModel.exists())
        replaceActiveModel(stagedModel)
    }

    /**
     * Returns false and changes nothing when no finished download exists. After the swap, any
     * leftover partial download is removed.
     */
    suspend fun promoteDownloadedModel(): Boolean = withContext(Dispatchers.IO) {
        if (!downloadReady.exists()) return@withContext false
        modelDir.mkdirs()
        replaceActiveModel(downloadReady)
        downloadPart.delete()
        true
    }

    /**
     * Mirrors promoteDownloadedModel, but for the update file pair.
     */
    suspend fun promotePendingUpdate(): Boolean = withContext(Dispatchers.IO) {
        if (!updateReady.exists()) return@withContext false
        modelDir.mkdirs()
        replaceActiveModel(updateReady)
        updatePart.delete()
        true
    }

    fun ensureModelDirectory(): File {
        modelDir.mkdirs()
        return modelDir
    }

    fun discardDownloadFiles() {
        downloadPart.delete()
        downloadReady.delete()
    }

    fun discardUpdateFiles() {
        updatePart.delete()
        updateReady.delete()
        backupModel.delete()
    }

    /**
     * The swap happens in two renames inside one folder. First the current model moves to backup,
     * then the replacement moves into the active slot. If the second rename fails, the backup is
     * renamed back before throwing, so the old model stays active.
     */
    private fun replaceActiveModel(replacement: File) {
        check(replacement.exists())
        backupModel.delete()
        if (activeModel.exists() && !activeModel.renameTo(backupModel)) {
            throw IOException("Could not preserve the active model")
        }
        if (!replacement.renameTo(activeModel)) {
            if (backupModel.exists()) backupModel.renameTo(activeModel)
            throw IOException("Could not activate the new model")
        }
        backupModel.delete()
    }

    /**
     * Besides the named files, any other file with the part or cache extension in the folder is
     * deleted too.
     */
    suspend fun removeAll() = withContext(Dispatchers.IO) {
        activeModel.delete()
        stagedModel.delete()
        downloadPart.delete()
        downloadReady.delete()
        updatePart.delete()
        updateReady.delete()
        modelDir.listFiles()?.forEach { file ->
            if (file.isFile && (file.extension == "part" || file.extension == "cache")) {
                file.delete()
            }
        }
    }

    /**
     * Returns null when the column is missing from the cursor or holds null. longValue works the
     * same way.
     */
    private fun Cursor.stringValue(column: String): String? {
        val index = getColumnIndex(column)
        return if (index >= 0 && !isNull(index)) getString(index) else null
    }

    private fun Cursor.longValue(column: String): Long? {
        val index = getColumnIndex(column)
        return if (index >= 0 && !isNull(index)) getLong(index) else null
    }

    private companion object {
        /**
         * Copy buffer of 1 MiB, progress step of 8 MiB, and free-space headroom of 96 MiB.
         */
        const val BUFFER_SIZE = 1024 * 1024
        const val PROGRESS_STEP_BYTES = 8L * 1024L * 1024L
        const val SPACE_BUFFER_BYTES = 96L * 1024L * 1024L
    }
}
