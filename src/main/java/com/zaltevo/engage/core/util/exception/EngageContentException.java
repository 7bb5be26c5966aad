/*
 * Checked exception built from a message alone or from a message plus the JSONException behind it.
 */
package com.zaltevo.engage.core.util.exception;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import org.json.JSONException;

@Keep
public final class EngageContentException extends Exception {

    /**
     * Exception constructor
     */
    public EngageContentException(@NonNull final String message) {
        super(message);
    }

    /**
     * Exception constructor
     */
    public EngageContentException(@NonNull final String message, @NonNull final JSONException jse) {
        // Keeps the JSONException as the cause, so getCause and stack traces show the original
        // parse error.
        super(message, jse);
    }
}
