package com.zaltevo.engage.core.challenge;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * Callback for number change request.
 */
@Keep
public interface EngageNumberChangeHandler {

    /**
     * Called when number change has been successfully completed.
     */
    public void onNumberChangeSuccess();

    /**
     * Called when number change request has been failed.
     *
     * @param error The error of failed request.
     */
    public void onNumberChangeFailure(@NonNull EngageNumberChangeError error);
}
