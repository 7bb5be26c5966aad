package com.zaltevo.engage.core.util.log

import android.util.Log
import com.zaltevo.engage.core.IEngageLoggingInterceptor

/**
 * The SDK's log: messages at or above [level] go to Logcat and to the host's [interceptor].
 */
object L {
    /**
     * e is the only method that can log under another tag.
     */
    private const val TAG = "Engage"

    /** The minimum Logcat priority printed (EngageApp.Settings.setMinimumLoggingLevel). */
    internal var level: Int = Log.INFO

    /** Gets every printed message that is not sensitive (EngageApp.Settings.setLoggingInterceptor). */
    internal var interceptor: IEngageLoggingInterceptor? = null

    /** A [sensitive] message, such as one holding a token, is printed but not handed to the interceptor. */
    @JvmStatic
    @JvmOverloads
    fun v(msg: String, sensitive: Boolean = false) = log(Log.VERBOSE, TAG, msg, sensitive)

    @JvmStatic
    fun d(msg: String) = log(Log.DEBUG, TAG, msg)

    @JvmStatic
    fun i(msg: String) = log(Log.INFO, TAG, msg)

    @JvmStatic
    fun w(msg: String) = log(Log.WARN, TAG, msg)

    @JvmStatic
    @JvmOverloads
    fun e(msg: String, throwable: Throwable? = null, tag: String = TAG) =
        log(Log.ERROR, tag, if (throwable == null) msg else "$msg\n${Log.getStackTraceString(throwable)}")

    @JvmStatic
    fun e(throwable: Throwable) = e(throwable.toString(), throwable)

    private fun log(priority: Int, tag: String, msg: String, sensitive: Boolean = false) {
        // With the default INFO level, d and v calls reach neither Logcat nor the interceptor.
        if (priority < level) return
        Log.println(priority, tag, msg)
        // Only v can mark a message sensitive. Every other printed message reaches the
        // interceptor.
        if (!sensitive) interceptor?.intercept(msg, priority)
    }
}
