/*
 * Turns each WorkInfo update from the model download worker into download or verification progress
 * on the view model's UI state, and publishes nothing for finished work.
 */
package com.evnovia.app

import androidx.work.WorkInfo

import com.evnovia.app.data.ModelPreferences
import com.evnovia.app.download.ModelDownloadWorker
import com.evnovia.app.model.ModelPhase

import kotlinx.coroutines.flow.update

internal class DownloadProgressCollector(private val viewModel: ChatViewModel) {
    // Publishes download progress while the work is still running.
    suspend operator fun invoke(info: WorkInfo) {
        // The bytes already in the partial download file are the fallback when the worker has not
        // yet reported a downloaded count.
        val partial = viewModel.modelStore.downloadPart.length()
        val downloaded = info.progress.getLong(ModelDownloadWorker.PROGRESS_DOWNLOADED, partial)
        // The total falls back to the stored pending size, then to 0.
        val total = info.progress.getLong(ModelDownloadWorker.PROGRESS_TOTAL, viewModel.prefs.getLong(ModelPreferences.KEY_PENDING_SIZE, 0))
        val verifying = info.progress.getBoolean(ModelDownloadWorker.PROGRESS_VERIFYING, false)
        // Finished states (succeeded, failed or cancelled) leave the UI state unchanged here.
        if (!info.state.isFinished) {
            viewModel._uiState.update {
                it.copy(
                    modelPhase = if (verifying) ModelPhase.VERIFYING else ModelPhase.DOWNLOADING,
                    downloadedBytes = downloaded,
                    downloadTotalBytes = total,
                )
            }
        }
    }
}
