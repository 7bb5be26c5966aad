package com.zaltevo.engage.core.service.task

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zaltevo.engage.core.di.EngageServices
import com.zaltevo.engage.core.logic.usecase.RetryJob
import com.zaltevo.engage.core.logic.usecase.TaskRunner
import com.zaltevo.engage.core.util.exception.EngageInternalException
import com.zaltevo.engage.core.util.log.L

class RetryTask(context: Context, params: WorkerParameters) : Worker(context, params) {

    @Throws(EngageInternalException::class)
    override fun doWork(): Result {
        // Read outside the try block, so if retryJob() or get() throws, the exception escapes
        // doWork instead of being logged.
        val config = EngageServices.retryJob().config.get()
        try {
            val params = RetryJob.RetryParams(
                context = applicationContext,
                params = config!!,
                isCommandValid = false,
            )

            TaskRunner.run(EngageServices.retryJob(), params)
        } catch (throwable: Throwable) {
            L.e("Encountered an error while doing background task.", throwable)
        }
        // Success is returned even when the retry failed, so WorkManager does not reschedule this
        // work.
        return Result.success()
    }
}
