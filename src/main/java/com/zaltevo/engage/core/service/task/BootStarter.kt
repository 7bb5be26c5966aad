package com.zaltevo.engage.core.service.task

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.zaltevo.engage.core.config.EngageParams
import java.util.concurrent.TimeUnit

/**
 * Schedules the SDK's periodic work: CleanTask every clean interval (none at 0), DailyWorker once a day.
 */
class BootStarter(private val engageParams: EngageParams) {
    fun start(context: Context) {
        val workManager = WorkManager.getInstance(context)
        // No configuration counts as 0, which cancels the clean work.
        val minutes = (engageParams.engageConfig?.cleanupWorkerTimeInterval ?: 0).toLong()
        if (minutes > 0) {
            // UPDATE applies a new interval to the existing work instead of adding a second one.
            // WorkManager raises intervals below 15 minutes to 15, so 5 runs every 15.
            workManager.enqueueUniquePeriodicWork(
                CLEAN_WORK,
                ExistingPeriodicWorkPolicy.UPDATE,
                PeriodicWorkRequestBuilder<CleanTask>(minutes, TimeUnit.MINUTES)
                    .setInitialDelay(minutes, TimeUnit.MINUTES).build(),
            )
        } else {
            // Cancelling a name that was never scheduled does nothing.
            workManager.cancelUniqueWork(CLEAN_WORK)
        }
        // KEEP leaves a scheduled daily work as it is, so calling start again doesn't push the
        // next daily run back by a day.
        workManager.enqueueUniquePeriodicWork(
            DAILY_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<DailyWorker>(1, TimeUnit.DAYS).setInitialDelay(1, TimeUnit.DAYS).build(),
        )
    }

    companion object {
        const val CLEAN_WORK = "engage_clean"
        const val DAILY_WORK = "engage_daily"
    }
}
