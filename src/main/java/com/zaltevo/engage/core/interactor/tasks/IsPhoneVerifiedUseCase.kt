package com.zaltevo.engage.core.interactor.tasks

import android.content.Context
import com.zaltevo.engage.core.domain.repository.PhoneRepository
import com.zaltevo.engage.core.util.PhoneNumberParser

/**
 * Whether a number is registered, in any of the forms PhoneNumberParser matches.
 */
class IsPhoneVerifiedUseCase(private val phoneRepository: PhoneRepository) {
    /** The registered number that matches [number], or null. */
    fun registeredNumber(context: Context, number: String): String? =
        phoneRepository.getNumbers().firstOrNull { PhoneNumberParser.isNumberMatch(context, it, number) }

    /**
     * registeredNumber answers the stored form rather than [number], so callers can remove exactly
     * that entry.
     */
    fun isVerified(context: Context, number: String): Boolean = registeredNumber(context, number) != null
}
