package com.zaltevo.engage.core.service.task

import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zaltevo.engage.core.EngageApp
import com.zaltevo.engage.core.EngageModules
import com.zaltevo.engage.core.config.EngageAppParams
import com.zaltevo.engage.core.data.source.CommandRepository
import com.zaltevo.engage.core.data.source.TokenFetcher
import com.zaltevo.engage.core.di.EngageServices
import com.zaltevo.engage.core.logic.usecase.BatchTask
import com.zaltevo.engage.core.logic.usecase.EventTracker
import com.zaltevo.engage.core.logic.usecase.TaskDispatcher
import com.zaltevo.engage.core.logic.usecase.TaskRunner
import com.zaltevo.engage.core.network.events.upload.Uploader
import com.zaltevo.engage.core.service.analytics.AnalyticsManager
import com.zaltevo.engage.core.service.analytics.Event
import com.zaltevo.engage.core.service.analytics.TelemetryEvent
import com.zaltevo.engage.core.storage.StorageRegistry
import com.zaltevo.engage.core.util.AppPreferences
import com.zaltevo.engage.core.util.log.L
import java.util.UUID

/**
 * Daily routine: refreshes the token, reports the standby bucket, checks for commands
 * and uploads cached events.
 */
class DailyWorker(context: Context, params: WorkerParameters) : Worker(
    context,
    params,
) {
    /**
     * Each phase runs on its own: a failure in the token refresh does not stop the standby report,
     * command check or upload.
     */
    override fun doWork(): Result {
        try {
            L.v("Daily work started")
            // Without a custom token component the refresh goes through the event tracker;
            // with one, the token repository fetches the custom token directly.
            if (EngageModules.components.customToken == null) {
                val refreshParams = EventTracker.RefreshParams(
                    context = applicationContext,
                    triggerOverlay = true,
                )
                val eventTracker = EngageServices.eventTracker()
                TaskDispatcher.dispatch(eventTracker, refreshParams)
            } else {
                L.i("Refreshing custom token through worker")
                val fetcher = EngageServices.tokenRepository()
                // The cast throws if the repository is not a TokenFetcher; the surrounding catch
                // logs it and moves on.
                val token = (fetcher as TokenFetcher).fetch(applicationContext)
                if (token != null) {
                    EngageApp.getInstance().onCustomTokenRefreshed(token)
                }
            }
        } catch (throwable: Throwable) {
            L.e("Encountered an error while doing refresh task.", throwable)
        }

        // App standby buckets exist only from API 28, so older devices report the unknown state.
        val state = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val usage = applicationContext.getSystemService(
                Context.USAGE_STATS_SERVICE,
            ) as UsageStatsManager

            when (usage.appStandbyBucket) {
                UsageStatsManager.STANDBY_BUCKET_ACTIVE -> Event.DeviceState.ActiveState()
                UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> Event.DeviceState.WorkingSetState()
                UsageStatsManager.STANDBY_BUCKET_FREQUENT -> Event.DeviceState.FrequentState()
                UsageStatsManager.STANDBY_BUCKET_RARE -> Event.DeviceState.RareState()
                else -> Event.DeviceState.UnknownState()
            }
        } else {
            Event.DeviceState.UnknownState()
        }

        val config = EngageAppParams.engageConfig
        // Without a configured tid a random one is used, so the event is still stored but cannot
        // be tied to this install.
        val tid = config?.tid ?: UUID.randomUUID().toString()

        if (EngageServices.analyticsManager == null) {
            EngageServices.analyticsManager = AnalyticsManager()
        }

        // The event is only stashed here; it is persisted further down by storeStashedEvents
        // before the batch upload.
        with(EngageServices.analyticsManager!!) {
            stashEvent(TelemetryEvent(tid = tid, ctid = null, event = state))
        }

        val context = applicationContext
        L.v("Daily command check")
        // Commands are only checked once at least one phone number is registered.
        if (EngageApp.getRegisteredPhoneNumbers(context).isNotEmpty()) {
            TaskRunner.run(EngageServices.commandRepository(), context)
        } else {
            L.v("Skipping daily command check until phone is verified")
        }

        // Stashed events are stored before BatchTask runs so this run's standby event is part of
        // the upload.
        try {
            L.v("Uploading cached events")
            if (EngageServices.analyticsManager == null) {
                EngageServices.analyticsManager = AnalyticsManager()
            }
            EngageServices.analyticsManager!!.storeStashedEvents()

            val storage = StorageRegistry.storage
            // Throws when storage is not registered; the error is logged and the worker still
            // succeeds.
            val cmdRepo = CommandRepository(secureStorage = storage!!)
            TaskRunner.run(
                BatchTask(
                    AppPreferences,
                    cmdRepo,
                    EngageAppParams,
                    Uploader(),
                ),
                applicationContext,
            )
        } catch (throwable: Throwable) {
            L.e(
                "Encountered an error while doing batching events task.",
                throwable,
            )
        }

        return Result.success()
    }
}
