/*
 * Checks in the background whether the active on-device model should move to a server-managed
 * catalog entry and, if so, downloads that entry next to the active file. doWork reads the active
 * model's identity from shared preferences and asks selectManagedUpdateTarget for a target that
 * fits the device's RAM. When the target's hash matches the stored one, only the stored active
 * metadata is refreshed. Otherwise the target is recorded under the update keys and streamed into
 * the store's update part and ready files, with the notification and WorkManager progress
 * refreshed from the downloader's callback. The ready file makes later runs return early for as
 * long as it exists.
 */
package com.evnovia.app.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.evnovia.app.R
import com.evnovia.app.data.DeviceProfiler
import com.evnovia.app.data.LocalModelStore
import com.evnovia.app.data.ModelCatalogRepository
import com.evnovia.app.data.isKnownHebrewWeakArtifact
import com.evnovia.app.model.DownloadableModel
import java.util.concurrent.CancellationException

class ModelUpdateWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    /**
     * Every no-op case returns success so the schedule carries on. Only thrown errors lead to
     * retry or failure.
     */
    override suspend fun doWork(): Result {
        val preferences = applicationContext.getSharedPreferences(LOCAL_MIND_PREFERENCES, Context.MODE_PRIVATE)
        // Auto updates count as on when the preference was never written.
        if (!preferences.getBoolean(KEY_AUTO_MODEL_UPDATES, true)) return Result.success()
        // Missing values become empty strings rather than null, so the selection below always
        // receives strings.
        val activeModelId = preferences.getString(KEY_ACTIVE_MODEL_ID, null).orEmpty()
        val activeRepo = preferences.getString(KEY_ACTIVE_REPO, null).orEmpty()
        val activeFile = preferences.getString(KEY_ACTIVE_FILE, null).orEmpty()
        val activeName = preferences.getString(KEY_MODEL_NAME, null).orEmpty()
        val activeSha256 = preferences.getString(KEY_ACTIVE_SHA256, null).orEmpty()
        val store = LocalModelStore(applicationContext)
        // There is nothing to update without an active model file, and an update that is already
        // finished and waiting in the ready file is not downloaded again.
        if (!store.activeModel.exists() || store.updateReady.exists()) return Result.success()
        return try {
            val managedModels = ModelCatalogRepository(applicationContext).managedModels()
            val profile = DeviceProfiler(applicationContext).profile()
            val selected = selectManagedUpdateTarget(
                models = managedModels,
                activeId = activeModelId,
                activeRepo = activeRepo,
                activeFile = activeFile,
                activeName = activeName,
                totalRamGb = profile.totalRamGb
            ) ?: return Result.success()
            // A matching hash means the active file already holds the target's bytes. Only the
            // stored description is rewritten, such as a new name or context size for the same
            // file.
            if (selected.sha256.equals(activeSha256, ignoreCase = true)) {
                persistActiveMetadata(selected)
                return Result.success()
            }
            // The channel has to exist before setForeground posts the notification. Creating a
            // channel with the same id again does not add a second one.
            createNotificationChannel()
            // The pending metadata is written before the download starts, so the update keys
            // describe the file being written to the part and ready locations.
            persistPendingMetadata(selected)
            setForeground(foregroundInfo(selected.name, 0L, selected.sizeBytes, false))
            // The progress keys come from ModelDownloadWorker, so observers can read the progress
            // of both workers with the same keys.
            ModelDownloader().download(
                artifact = ModelArtifact(
                    downloadUrl = selected.downloadUrl,
                    pointerUrl = selected.pointerUrl,
                    expectedSha256 = selected.sha256,
                    expectedSize = selected.sizeBytes
                ),
                partFile = store.updatePart,
                readyFile = store.updateReady
            ) { downloaded, total, verifying ->
                setProgress(
                    Data.Builder()
                        .putLong(ModelDownloadWorker.PROGRESS_DOWNLOADED, downloaded)
                        .putLong(ModelDownloadWorker.PROGRESS_TOTAL, total)
                        .putBoolean(ModelDownloadWorker.PROGRESS_VERIFYING, verifying)
                        .build()
                )
                // Posting again with the same notification id updates the one ongoing notification
                // instead of adding new ones.
                setForeground(foregroundInfo(selected.name, downloaded, total, verifying))
            }
            Result.success()
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so the stop reaches WorkManager instead of being turned
            // into a retry.
            throw exception
        } catch (error: Throwable) {
            // runAttemptCount starts at 0, so attempts 0, 1 and 2 may retry and a failure on the
            // fourth attempt ends in failure.
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        }
    }

    /**
     * Overwrites every active key from the catalog entry. apply writes to disk asynchronously.
     */
    private fun persistActiveMetadata(model: DownloadableModel) {
        applicationContext
            .getSharedPreferences(LOCAL_MIND_PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ACTIVE_MODEL_ID, model.id)
            .putString(KEY_MODEL_NAME, model.name)
            .putString(KEY_ACTIVE_REPO, model.repoId)
            .putString(KEY_ACTIVE_FILE, model.fileName)
            .putString(KEY_ACTIVE_REVISION, model.revision)
            .putString(KEY_ACTIVE_SHA256, model.sha256)
            .putLong(KEY_MODEL_SIZE, model.sizeBytes)
            .putInt(KEY_ACTIVE_MODEL_MAX_TOKENS, model.maxContextTokens)
            .apply()
    }

    /**
     * Mirrors persistActiveMetadata under the update keys and leaves the active keys untouched.
     */
    private fun persistPendingMetadata(model: DownloadableModel) {
        applicationContext
            .getSharedPreferences(LOCAL_MIND_PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_UPDATE_MODEL_ID, model.id)
            .putString(KEY_UPDATE_MODEL_NAME, model.name)
            .putString(KEY_UPDATE_REPO, model.repoId)
            .putString(KEY_UPDATE_FILE, model.fileName)
            .putString(KEY_UPDATE_REVISION, model.revision)
            .putString(KEY_UPDATE_SHA256, model.sha256)
            .putLong(KEY_UPDATE_SIZE, model.sizeBytes)
            .putInt(KEY_UPDATE_MODEL_MAX_TOKENS, model.maxContextTokens)
            .apply()
    }

    private fun foregroundInfo(
        modelName: String,
        downloaded: Long,
        total: Long,
        verifying: Boolean
    ): ForegroundInfo {
        // Integer percent, for example 250 of 1000 bytes gives 25. A total of 0 or less shows 0.
        val percent = if (total > 0L) ((downloaded * 100L) / total).toInt().coerceIn(0, 100) else 0
        // The bar is indeterminate while the total is unknown or while verifying, because byte
        // counts give no measure of hashing progress.
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(
                if (verifying) {
                    applicationContext.getString(R.string.verifying_model)
                } else {
                    applicationContext.getString(R.string.downloading_model)
                }
            )
            .setContentText(modelName)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setProgress(100, percent, total <= 0L || verifying)
            .build()
        // The data-sync foreground service type is passed only from Android 10, where foreground
        // service types apply.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(NOTIFICATION_ID, notification)
        }
    }

    private fun createNotificationChannel() {
        applicationContext.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                applicationContext.getString(R.string.auto_updates),
                NotificationManager.IMPORTANCE_LOW
            )
        )
    }

    companion object {
        private const val CHANNEL_ID = "model_updates"
        private const val NOTIFICATION_ID = 4103
        /**
         * These are the unique work names for the periodic and the one-off scheduling of this
         * worker.
         */
        const val PERIODIC_WORK = "evnovia-model-update"
        const val IMMEDIATE_WORK = "evnovia-model-update-now"

        private const val LOCAL_MIND_PREFERENCES = "evnovia_preferences"
        private const val KEY_AUTO_MODEL_UPDATES = "auto_model_updates"
        private const val KEY_ACTIVE_MODEL_ID = "active_model_id"
        private const val KEY_ACTIVE_REPO = "active_model_repo"
        private const val KEY_ACTIVE_FILE = "active_model_file"
        private const val KEY_MODEL_NAME = "model_name"
        private const val KEY_ACTIVE_REVISION = "active_model_revision"
        private const val KEY_ACTIVE_SHA256 = "active_model_sha256"
        private const val KEY_MODEL_SIZE = "model_size"
        private const val KEY_ACTIVE_MODEL_MAX_TOKENS = "active_model_max_tokens"
        /**
         * The update keys describe the model being downloaded. This worker does not change the
         * active keys while downloading.
         */
        private const val KEY_UPDATE_MODEL_ID = "update_model_id"
        private const val KEY_UPDATE_MODEL_NAME = "update_model_name"
        private const val KEY_UPDATE_REPO = "update_model_repo"
        private const val KEY_UPDATE_FILE = "update_model_file"
        private const val KEY_UPDATE_REVISION = "update_revision"
        private const val KEY_UPDATE_SHA256 = "update_sha256"
        private const val KEY_UPDATE_SIZE = "update_size"
        private const val KEY_UPDATE_MODEL_MAX_TOKENS = "update_model_max_tokens"
    }
}

/**
 * Picks the catalog entry the active model should move to, or null when none applies. The order
 * is: an explicit replacement first, then a general or fast model for weak Hebrew models, and
 * finally the same id.
 */
fun selectManagedUpdateTarget(
    models: List<DownloadableModel>,
    activeId: String,
    activeRepo: String,
    activeFile: String,
    activeName: String,
    totalRamGb: Double
): DownloadableModel? {
    // Half a gigabyte of slack, since reported RAM is usually a little below the nominal size.
    val fittingManaged = models.filter { model ->
        model.isServerManaged && totalRamGb + 0.5 >= model.minRamGb
    }
    // A listed replacement wins over every other rule, and catalog order decides among several
    // matches. With the half gigabyte of slack, 7.6 GB of reported RAM still passes a model
    // needing 8 GB, because 8.1 is at least 8.
    fittingManaged.firstOrNull { it.replacesModelIds.contains(activeId) }?.let { return it }

    // Weak Hebrew models are moved to a general model rather than updated in place.
    val activeIsWeakHebrew = isKnownHebrewWeakArtifact(activeRepo, activeFile, activeName) ||
        activeId in ModelCatalogRepository.LEGACY_HEBREW_WEAK_MODEL_IDS
    // If neither the general nor the fast model fits, the result is null and the weak model stays
    // as it is, because the same-id rule below is never reached.
    if (activeIsWeakHebrew) {
        fittingManaged.firstOrNull { it.id == ModelCatalogRepository.QWEN3_GENERAL_ID }?.let { return it }
        return fittingManaged.firstOrNull { it.id == ModelCatalogRepository.QWEN3_FAST_ID }
    }

    // Otherwise the target is a newer build under the same id. The caller starts a download only
    // when its hash differs from the stored one.
    return fittingManaged.firstOrNull { it.id == activeId }
}
