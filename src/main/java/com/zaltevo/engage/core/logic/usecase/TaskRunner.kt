package com.zaltevo.engage.core.logic.usecase

import com.zaltevo.engage.core.util.log.L

/**
 * Runs a task on the calling thread; a failure is logged and answers null.
 */
object TaskRunner {
    fun <P, R> run(task: Task<P, R>, param: P): R? =
        try {
            // Catches Exception only, so an Error still propagates. A null answer can't be told
            // apart from a task that returns null.
            task.execute(param)
        } catch (e: Exception) {
            L.e("Task ${task.javaClass.simpleName} failed", e)
            null
        }
}
