package com.zaltevo.engage.core.challenge

/**
 * A registration the app completes: it hands the code to EngageSmsRegistration.completeWithCode.
 */
class ManualChallengeStrategy private constructor(challenge: IChallenge) : IChallenge by challenge {
    /**
     * False, so handlePushMessage logs a pushed code and ignores it; only submitCode completes the
     * registration.
     */
    override fun canAutoCompleteChallenge() = false

    companion object {
        @JvmStatic
        fun getInstance(challenge: IChallenge): IChallenge = ManualChallengeStrategy(challenge)
    }
}
