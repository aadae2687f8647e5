package com.evnovia.app.download

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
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

        // UPDATE keeps an existing periodic schedule but applies new constraints or timing. It
        // runs daily with a 6-hour flex window.
        workManager.enqueueUniquePeriodicWork(
            CatalogSyncWorker.PERIODIC_WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<CatalogSyncWorker>(1, TimeUnit.DAYS, 6, TimeUnit.HOURS)
                .setConstraints(networkConstraints)
                .build(),
        )
        // REPLACE drops any pending immediate sync, so each call to schedule starts a fresh
        // refresh.
        workManager.enqueueUniqueWork(
            CatalogSyncWorker.IMMEDIATE_WORK,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<CatalogSyncWorker>()
                .setConstraints(networkConstraints)
                .build(),
        )

        // Updates default to on. When switched off, both update jobs are cancelled so none stays
        // queued.
        val automaticUpdates = context
            .getSharedPreferences("evnovia_preferences", Context.MODE_PRIVATE)
            .getBoolean("auto_model_updates", true)
        if (!automaticUpdates) {
            workManager.cancelUniqueWork("evnovia-model-update")
            workManager.cancelUniqueWork("evnovia-model-update-now")
            return
        }

        workManager.enqueueUniquePeriodicWork(
            "evnovia-model-update",
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<ModelUpdateWorker>(1, TimeUnit.DAYS, 6, TimeUnit.HOURS)
                .setConstraints(unmeteredChargingConstraints)
                .build(),
        )
        // KEEP leaves an immediate update that is already queued or running untouched, so repeated
        // calls never restart a download. It waits for unmetered network and charging.
        workManager.enqueueUniqueWork(
            "evnovia-model-update-now",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<ModelUpdateWorker>()
                .setConstraints(unmeteredChargingConstraints)
                .build(),
        )
    }
}
