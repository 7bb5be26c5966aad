package com.zaltevo.engage.core.util.exception;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * Exception thrown when an illegal action is attempted.
 */
@Keep
public final class EngageIllegalOperationException extends Exception {

    /**
     * Exception constructor
     */
    public EngageIllegalOperationException(@NonNull final String message) {
        // Checked exception; the message is required and non-null.
        super(message);
    }
}
