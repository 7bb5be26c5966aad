package com.zaltevo.engage.core.challenge;

import androidx.annotation.Keep;

/**
 * Callback for unregistration request.
 */
@Keep
public interface EngageUnregistrationHandler {

    /**
     * Called when unregistration has been successfully completed.
     *
     * @param phoneNumber The unregistered phone number.
     */
    public void onUnregistrationSuccess(String phoneNumber);

    /**
     * Called when unregistration request has been failed.
     *
     * @param phoneNumber The failed to unregister phone number.
     * @param error       The error of failed request.
     */
    public void onUnregistrationFailure(String phoneNumber,
                                        EngageUnregistrationError error);
}
