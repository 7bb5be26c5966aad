package com.zaltevo.engage.core.util

/**
 * Wall-clock time. Content nbf and exp are compared against it in epoch milliseconds.
 */
object TimeUtil {
    /** Epoch milliseconds. */
    @JvmStatic
    fun now(): Long = System.currentTimeMillis()
}
