package com.zaltevo.engage.core.challenge;

import androidx.annotation.Keep;

/**
 * Callback for registration request.
 */
@Keep
public interface EngageRegistrationHandler {

    /**
     * Called when a verification challenge has started. Registration is not completed yet.
     *
     * @param phoneNumber The phone number that is started registration.
     */
    public void onInitializationSuccess(String phoneNumber);

    /**
     * Called when registration has been completed.
     *
     * @param phoneNumber The phone number that is registered.
     */
    public void onRegistrationSuccess(String phoneNumber);

    /**
     * Called when registration has failed.
     *
     * @param phoneNumber    The phone number that is tried to register.
     * @param registrationError      The error of failed registration.
     */
    public void onRegistrationFailure(String phoneNumber, EngageRegistrationError registrationError);
}
