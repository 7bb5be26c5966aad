/*
 * Checked exception that carries just a message and no cause, so callers must catch or declare it.
 */
package com.zaltevo.engage.core.util.exception;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public final class EngageConfigException extends Exception {

    /**
     * Exception constructor
     */
    public EngageConfigException(@NonNull final String message) {
        super(message);
    }
}
