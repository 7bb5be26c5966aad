package com.zaltevo.engage.core.logic.usecase

import android.content.Context
import com.zaltevo.engage.core.config.EngageConfig
import com.zaltevo.engage.core.di.EngageServices
import java.util.concurrent.atomic.AtomicReference

/**
 * Runs a failed config check again (RetryTask).
 */
class RetryJob : Task<RetryJob.RetryParams, Unit> {
    class RetryParams(val context: Context, val params: EngageConfig, val isCommandValid: Boolean)

    /** The configuration whose check failed, until it is retried. */
    val config = AtomicReference<EngageConfig?>()

    override fun execute(params: RetryParams) {
        /**
         * Cleared before the check. A check that fails again stores the config once more and
         * schedules a new retry.
         */
        config.set(null)
        /**
         * This builds the repository on StorageRegistry's storage.
         */
        EngageServices.commandRepository().check(params.context, params.params)
    }
}
