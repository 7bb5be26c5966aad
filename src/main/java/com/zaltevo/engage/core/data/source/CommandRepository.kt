package com.zaltevo.engage.core.data.source

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.zaltevo.engage.core.ConfigUpdateRegistration
import com.zaltevo.engage.core.config.EngageAppParams
import com.zaltevo.engage.core.config.EngageConfig
import com.zaltevo.engage.core.di.EngageServices
import com.zaltevo.engage.core.logic.usecase.Task
import com.zaltevo.engage.core.service.task.RetryTask
import com.zaltevo.engage.core.storage.Storage
import com.zaltevo.engage.core.util.AppPreferences
import com.zaltevo.engage.core.util.log.L
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The server's commands to the SDK: the config check and the settings it changes. [secureStorage]
 * holds what waits for upload.
 */
class CommandRepository(val secureStorage: Storage) : Task<Context, Unit> {
    override fun execute(params: Context) {
        // Without a configuration there is nothing to check, so this logs a warning and returns
        // before check is called.
        check(params, EngageAppParams.engageConfig ?: return L.w("No configuration to check"))
    }

    /**
     * Applies the server's config (clean interval, enabled flag) and calls the update listener. A check
     * that fails is kept in RetryJob.config, and RetryTask runs it again later.
     */
    fun check(context: Context, config: EngageConfig) {
        // ApiService reports an unreachable server and a non-2xx answer both as IOException, so
        // both lead to the retry below.
        val answer = try {
            ConfigSource().fetch(context)
        } catch (e: IOException) {
            L.e("Config check failed, it is retried later", e)
            // The configuration is kept so that RetryJob can run the check again with it.
            EngageServices.retryJob().config.set(config)
            // REPLACE means a newer failure replaces a pending retry, so at most one retry waits,
            // 15 minutes after the latest failure.
            WorkManager.getInstance(context).enqueueUniqueWork(
                RETRY_WORK,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<RetryTask>().setInitialDelay(RETRY_MINUTES, TimeUnit.MINUTES).build(),
            )
            return
        }
        // A key missing from the answer leaves that setting as it is. A blank answer parses to an
        // empty object, changes nothing and still notifies the listener.
        if (answer.has(CLEAN_INTERVAL)) setCleanInterval(context, answer.getInt(CLEAN_INTERVAL))
        if (answer.has(ENABLED)) AppPreferences.setEnabled(context, answer.getBoolean(ENABLED))
        ConfigUpdateRegistration.INSTANCE.updateListener?.onReceived()
    }

    /** Keeps the clean interval in minutes, by EngageAppParams' rules, and reschedules CleanTask. */
    fun setCleanInterval(context: Context, minutes: Int) {
        // The value stored is what setCleanupWorkerTimeInterval returns, which is not necessarily
        // the minutes the server sent. BootStarter then reschedules CleanTask from the
        // configuration.
        AppPreferences.setCleanInterval(context, EngageAppParams.setCleanupWorkerTimeInterval(minutes))
        EngageServices.bootStarter().start(context)
    }

    companion object {
        /**
         * This is the unique work name, so every failed check shares a single retry slot.
         */
        const val RETRY_WORK = "engage_config_retry"
        private const val RETRY_MINUTES = 15L
        private const val CLEAN_INTERVAL = "cleanupWorkerTimeInterval"
        private const val ENABLED = "enabled"
    }
}
