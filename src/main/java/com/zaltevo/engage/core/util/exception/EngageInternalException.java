/*
 * Checked exception carrying a message and no cause; throwing it forces callers to catch or
 * declare it.
 */
package com.zaltevo.engage.core.util.exception;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public final class EngageInternalException extends Exception {

    /**
     * Exception constructor
     */
    public EngageInternalException(@NonNull final String message) {
        super(message);
    }
}
