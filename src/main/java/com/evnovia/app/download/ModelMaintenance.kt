/*
 * Schedules the catalog sync and, when the auto-updates preference allows, the model update work
 * with WorkManager. Each worker gets a daily periodic job and a one-shot job, both unique by name,
 * so repeated calls do not stack duplicates. Catalog sync needs any connection, and update work
 * needs an unmetered network and charging.
 */
package com.evnovia.app.download

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.evnovia.app.data.ModelPreferences
import java.util.concurrent.TimeUnit

object ModelMaintenance {
    fun schedule(context: Context) {
        val workManager = WorkManager.getInstance(context)
        val networkConstraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val unmeteredChargingConstraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.UNMETERED)
            .setRequiresCharging(true)
            .build()

        // UPDATE keeps an already scheduled job's timing but applies the new request, and the
        // 6-hour flex lets it run in the last 6 hours of each day.
        workManager.enqueueUniquePeriodicWork(
            CatalogSyncWorker.PERIODIC_WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<CatalogSyncWorker>(1, TimeUnit.DAYS, 6, TimeUnit.HOURS)
                .setConstraints(networkConstraints)
                .build(),
        )
        // REPLACE cancels any pending immediate sync, so every call to schedule starts a fresh
        // one.
        workManager.enqueueUniqueWork(
            CatalogSyncWorker.IMMEDIATE_WORK,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<CatalogSyncWorker>()
                .setConstraints(networkConstraints)
                .build(),
        )

        // The preference defaults to on. When it is off, both update jobs are cancelled and the
        // catalog sync stays scheduled.
        val automaticUpdates = context
            .getSharedPreferences(ModelPreferences.FILE_NAME, Context.MODE_PRIVATE)
            .getBoolean(ModelPreferences.KEY_AUTO_UPDATES, true)
        if (!automaticUpdates) {
            workManager.cancelUniqueWork(ModelUpdateWorker.PERIODIC_WORK)
            workManager.cancelUniqueWork(ModelUpdateWorker.IMMEDIATE_WORK)
            return
        }

        workManager.enqueueUniquePeriodicWork(
            ModelUpdateWorker.PERIODIC_WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<ModelUpdateWorker>(1, TimeUnit.DAYS, 6, TimeUnit.HOURS)
                .setConstraints(unmeteredChargingConstraints)
                .build(),
        )
        // KEEP leaves an existing immediate update in place instead of restarting it.
        workManager.enqueueUniqueWork(
            ModelUpdateWorker.IMMEDIATE_WORK,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<ModelUpdateWorker>()
                .setConstraints(unmeteredChargingConstraints)
                .build(),
        )
    }
}
