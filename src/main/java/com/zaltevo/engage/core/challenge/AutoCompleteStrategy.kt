package com.zaltevo.engage.core.challenge

/**
 * A registration that completes by itself: its code arrives in an Engage push.
 */
class AutoCompleteStrategy private constructor(challenge: IChallenge) : IChallenge by challenge {
    /**
     * Only this flag changes; every other call goes to the wrapped challenge.
     */
    override fun canAutoCompleteChallenge() = true

    companion object {
        @JvmStatic
        fun getInstance(challenge: IChallenge): IChallenge = AutoCompleteStrategy(challenge)
    }
}
