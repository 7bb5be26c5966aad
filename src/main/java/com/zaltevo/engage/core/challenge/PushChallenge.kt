package com.zaltevo.engage.core.challenge

import android.content.Context
import com.zaltevo.engage.core.ChallengeType
import com.zaltevo.engage.core.config.EngageParams
import com.zaltevo.engage.core.data.ChallengeNetwork
import com.zaltevo.engage.core.domain.repository.PhoneRepository
import com.zaltevo.engage.core.domain.repository.TokenRepositoryImpl
import com.zaltevo.engage.core.interactor.tasks.IsPhoneVerifiedUseCase
import com.zaltevo.engage.core.logic.usecase.EventTracker
import com.zaltevo.engage.core.prefs.EngagePrefs
import com.zaltevo.engage.core.service.analytics.IAnalyticsManager

/**
 * The code comes in an Engage push.
 */
class PushChallenge(
    context: Context,
    engageParams: EngageParams,
    challengeNetwork: ChallengeNetwork,
    preferences: EngagePrefs,
    isPhoneVerifiedUseCase: IsPhoneVerifiedUseCase,
    eventTracker: EventTracker,
    phoneRepository: PhoneRepository,
    analyticsManager: IAnalyticsManager,
    tokenRepository: TokenRepositoryImpl,
) : Challenge(ChallengeType.PUSH, context, challengeNetwork, eventTracker, phoneRepository, tokenRepository) {
    /**
     * True, so the code in the Engage push goes straight to endWithCode, and the registration
     * completes without the app.
     */
    override fun canAutoCompleteChallenge() = true
}
