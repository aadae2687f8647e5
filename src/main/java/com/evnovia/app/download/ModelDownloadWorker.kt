/*
 * Downloads one model file as foreground WorkManager work, taking the name, URLs, expected hash
 * and size from input data. It creates the notification channel, goes foreground with an empty
 * bar, then passes the part and ready files from LocalModelStore to ModelDownloader. Each progress
 * callback both publishes work progress for observers and redraws the same notification. On
 * success the resolved hash and size become output data, other errors retry up to the attempt
 * limit, and cancellation is rethrown.
 */
package com.evnovia.app.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.evnovia.app.R
import com.evnovia.app.data.LocalModelStore
import java.util.concurrent.CancellationException

class ModelDownloadWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        // A missing name or either URL ends the work as failed with no retry, while the hash and
        // size below are optional and fall back to an empty string and 0.
        val name = inputData.getString(KEY_NAME) ?: return Result.failure()
        val url = inputData.getString(KEY_URL) ?: return Result.failure()
        val pointerUrl = inputData.getString(KEY_POINTER_URL) ?: return Result.failure()
        val expectedSha256 = inputData.getString(KEY_SHA256).orEmpty()
        val expectedSize = inputData.getLong(KEY_SIZE, 0)
        val artifact = ModelArtifact(url, pointerUrl, expectedSha256, expectedSize)
        // The channel has to exist before setForeground posts the first notification.
        createNotificationChannel()
        // A total of 0 shows an indeterminate bar until the first progress report arrives.
        setForeground(foregroundInfo(name, 0, 0L, false))

        val modelStore = LocalModelStore(applicationContext)
        // Creates the directory for the part and ready files before the downloader writes them.
        modelStore.ensureModelDirectory()
        val result = runCatching {
            ModelDownloader().download(
                artifact = artifact,
                partFile = modelStore.downloadPart,
                readyFile = modelStore.downloadReady,
                onProgress = { downloaded, total, verifying ->
                    setProgress(
                        workDataOf(
                            PROGRESS_DOWNLOADED to downloaded,
                            PROGRESS_TOTAL to total,
                            PROGRESS_VERIFYING to verifying,
                        ),
                    )
                    setForeground(foregroundInfo(name, downloaded, total, verifying))
                },
            )
        }

        return result.fold(
            onSuccess = { downloaded ->
                Result.success(
                    workDataOf(
                        OUTPUT_SHA256 to downloaded.sha256,
                        OUTPUT_SIZE to downloaded.sizeBytes,
                    ),
                )
            },
            onFailure = { error ->
                if (error is CancellationException) throw error
                if (runAttemptCount < 3) Result.retry() else Result.failure()
            },
        )
    }

    private fun foregroundInfo(
        name: String,
        downloaded: Long,
        total: Long,
        verifying: Boolean,
    ): ForegroundInfo {
        // Percent of total: 50 of 200 gives 25, and 250 of 200 gives 125, which is clamped to 100.
        val progress = if (total > 0) (downloaded * 100 / total).toInt().coerceIn(0, 100) else 0
        val title = applicationContext.getString(
            if (verifying) R.string.verifying_model else R.string.downloading_model,
        )
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(title)
            .setContentText(name)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setProgress(100, progress, total <= 0 || verifying)
            .build()
        // From Android 10 on, the foreground service type is declared as data sync.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(NOTIFICATION_ID, notification)
        }
    }

    private fun createNotificationChannel() {
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                applicationContext.getString(R.string.download_model),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
    }

    companion object {
        const val KEY_NAME = "model_name"
        const val KEY_URL = "model_url"
        const val KEY_POINTER_URL = "model_pointer_url"
        const val KEY_SHA256 = "model_sha256"
        const val KEY_SIZE = "model_size"
        const val PROGRESS_DOWNLOADED = "downloaded"
        const val PROGRESS_TOTAL = "total"
        const val PROGRESS_VERIFYING = "verifying"
        const val OUTPUT_SHA256 = "resolved_sha256"
        const val OUTPUT_SIZE = "resolved_size"
        const val TAG = "evnovia-model-download"

        private const val CHANNEL_ID = "model_downloads"
        /**
         * A fixed ID makes each setForeground call replace the one notification instead of adding
         * another.
         */
        private const val NOTIFICATION_ID = 4102
    }
}
