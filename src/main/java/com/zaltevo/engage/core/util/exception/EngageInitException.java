package com.zaltevo.engage.core.util.exception;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * Exception thrown during Engage initialization.
 */
@Keep
public final class EngageInitException extends Exception {

    /**
     * Exception constructor
     */
    public EngageInitException(@NonNull final String message) {
        // Checked exception; the message is required and non-null.
        super(message);
    }
}
