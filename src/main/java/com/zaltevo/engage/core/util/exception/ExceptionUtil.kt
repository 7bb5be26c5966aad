package com.zaltevo.engage.core.util.exception

import android.util.Log

/**
 * Causes are included, but Android prints nothing for an UnknownHostException in the chain.
 */
object ExceptionUtil {
    /** The throwable with its stack trace, as telemetry carries it. */
    fun convertExceptionToString(throwable: Throwable): String = Log.getStackTraceString(throwable)
}
