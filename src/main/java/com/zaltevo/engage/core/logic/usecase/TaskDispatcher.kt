package com.zaltevo.engage.core.logic.usecase

import java.util.concurrent.Executors

/**
 * Runs tasks one after the other on the SDK's background thread, off the caller's.
 */
object TaskDispatcher {
    /**
     * With a single thread, tasks run in the order they were dispatched and never two at a time.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun <P> dispatch(task: Task<P, *>, params: P) {
        executor.execute { TaskRunner.run(task, params) }
    }
}
