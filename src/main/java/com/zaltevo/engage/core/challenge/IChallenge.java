/*
 * Contract for one verification challenge: start it for a number, report auto-completion, finish
 * it with a code.
 */
package com.zaltevo.engage.core.challenge;

import androidx.annotation.Keep;

@Keep
public interface IChallenge {

    public void startChallenge(String phoneNumber, EngageRegistrationHandler registrationHandler);

    public boolean canAutoCompleteChallenge();

    public void endWithCode(String code);
}
