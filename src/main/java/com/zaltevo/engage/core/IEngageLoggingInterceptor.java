package com.zaltevo.engage.core;

import androidx.annotation.Keep;

/**
 * Interface definition for a callback to be invoked when Logcat log operations are made.
 */
@Keep
public interface IEngageLoggingInterceptor {

    /**
     * Called when a log operation is made.
     *
     * @param message Log message.
     * @param level   Logging level of the log operation.
     */
    public abstract void intercept(String message, int level);
}
