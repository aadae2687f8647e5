/*
 * Runs one catalog refresh as background work and names the unique periodic and one-shot jobs that
 * ModelMaintenance schedules for it.
 */
package com.evnovia.app.download

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.evnovia.app.data.ModelCatalogRepository

class CatalogSyncWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {
    /**
     * runAttemptCount starts at 0, so failures on runs 0 to 2 retry and a fourth failed run ends
     * as failure.
     */
    override suspend fun doWork(): Result = runCatching {
        ModelCatalogRepository(applicationContext).refresh()
    }.fold(
        onSuccess = { Result.success() },
        onFailure = { if (runAttemptCount < 3) Result.retry() else Result.failure() },
    )

    companion object {
        const val PERIODIC_WORK = "evnovia-catalog-sync"
        const val IMMEDIATE_WORK = "evnovia-catalog-sync-now"
    }
}
