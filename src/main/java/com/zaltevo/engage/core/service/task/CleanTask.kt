package com.zaltevo.engage.core.service.task

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zaltevo.engage.core.EngageModules
import com.zaltevo.engage.core.data.source.ConfigSource
import com.zaltevo.engage.core.data.source.DeviceInfo
import com.zaltevo.engage.core.data.source.TokenClient
import com.zaltevo.engage.core.domain.model.DisplayMode
import com.zaltevo.engage.core.di.EngageServices
import com.zaltevo.engage.core.logic.usecase.EventTracker
import com.zaltevo.engage.core.logic.usecase.SyncTask
import com.zaltevo.engage.core.logic.usecase.TaskDispatcher
import com.zaltevo.engage.core.logic.usecase.TokenTask
import com.zaltevo.engage.core.service.analytics.AnalyticsManager
import com.zaltevo.engage.core.storage.StorageRegistry
import com.zaltevo.engage.core.util.log.L

class CleanTask(
    context: Context,
    params: WorkerParameters,
) :
    Worker(context, params) {

    /**
     * Lazily builds the shared SyncTask on first use, reusing an existing analytics manager so
     * only one instance exists.
     */
    fun syncTokens(context: Context) {
        if (EngageServices.sharedSyncTask == null) {
            val storage = StorageRegistry.storage
            // Throws when storage has not been registered; doWork catches this and the worker
            // still reports success.
            val client = TokenClient(storage = storage!!)
            val deviceInfo = DeviceInfo()
            val configProvider = ConfigSource()

            if (EngageServices.analyticsManager == null) {
                EngageServices.analyticsManager = AnalyticsManager()
            }

            EngageServices.sharedSyncTask =
                SyncTask(client, deviceInfo, configProvider, EngageServices.analyticsManager!!)
        }

        TaskDispatcher.dispatch(
            EngageServices.sharedSyncTask!!,
            SyncTask.SyncParams(context, null, null, null),
        )
    }

    /**
     * Always returns success, even after an error, so WorkManager never retries this work.
     */
    override fun doWork(): Result {
        try {
            val context = applicationContext
            L.i("Doing clean work")

            syncTokens(context)

            // A null result means no overlay component is present, not that dismissal failed.
            val dismissed = EngageModules.components.overlay?.dismissOverlay(context)
            if (dismissed == null) {
                L.i("Overlay module does not exist")
            }

            val task = EngageServices.tokenTask()
            val currentPermissions = task.execute(
                TokenTask.TokenTaskParams(
                    context,
                    DisplayMode.ANY_TO_DISPLAY_CONTENT,
                ),
            )

            // Compares the current permission state with the last stored flag; any change, either
            // direction, triggers a token refresh.
            val preferences = context.applicationContext.getSharedPreferences("cyd_storage", Context.MODE_PRIVATE)
            // With no stored flag the previous state is false, so a first run with permissions
            // granted triggers a refresh.
            val previousPermissions = preferences.getBoolean("engage_had_permissions", false)
            if (previousPermissions != currentPermissions) {
                L.i("Refreshing the token because permissions changed")
                L.i("permissions now: $currentPermissions - permissions before $previousPermissions")

                val refreshParams = EventTracker.RefreshParams(
                    context = context,
                )

                TaskDispatcher.dispatch(EngageServices.eventTracker(), refreshParams)
            }
        } catch (throwable: Throwable) {
            L.e("Encountered an error while doing background task.", throwable)
        }
        return Result.success()
    }
}
