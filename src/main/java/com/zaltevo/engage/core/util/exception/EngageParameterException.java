package com.zaltevo.engage.core.util.exception;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * Exception thrown when a parameter supplied to a function is invalid.
 */
@Keep
public final class EngageParameterException extends Exception {

    /**
     * Exception constructor
     */
    public EngageParameterException(@NonNull final String message) {
        // Checked exception; the message is required and non-null.
        super(message);
    }
}
