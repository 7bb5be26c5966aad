package com.zaltevo.engage.core

import com.zaltevo.engage.core.domain.repository.PhoneRepository
import com.zaltevo.engage.core.interactor.tasks.ContactRepository
import com.zaltevo.engage.core.interactor.tasks.IsPhoneVerifiedUseCase
import com.zaltevo.engage.core.util.AppPreferences

/**
 * What the core service reads its contents and numbers through, set at start.
 */
class EngageDependencies(
    val contactRepository: ContactRepository,
    val isPhoneVerifiedUseCase: IsPhoneVerifiedUseCase,
    val appPreferences: AppPreferences,
    val phoneRepository: PhoneRepository,
)
