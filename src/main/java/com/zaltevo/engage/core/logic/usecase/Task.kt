package com.zaltevo.engage.core.logic.usecase

/**
 * A piece of SDK work: [execute] runs it on the calling thread, [dispatch] on the SDK's background thread.
 */
fun interface Task<in P, out R> {
    fun execute(params: P): R

    /**
     * Returns at once. The result of execute is dropped, and failures are only logged by
     * TaskRunner.
     */
    fun dispatch(params: P) = TaskDispatcher.dispatch(this, params)
}
