package com.zaltevo.engage.core.interactor.tasks

import android.content.Context
import com.zaltevo.engage.core.challenge.EngageNumberChangeError
import com.zaltevo.engage.core.challenge.EngageNumberChangeHandler
import com.zaltevo.engage.core.challenge.EngageUnregistrationError
import com.zaltevo.engage.core.challenge.EngageUnregistrationHandler
import com.zaltevo.engage.core.config.EngageParams
import com.zaltevo.engage.core.domain.repository.PhoneRepository
import com.zaltevo.engage.core.logic.usecase.Task
import com.zaltevo.engage.core.prefs.EngagePrefs
import com.zaltevo.engage.core.remote.api.client.ApiService
import com.zaltevo.engage.core.util.PhoneNumberParser
import java.io.IOException

/**
 * Unregisters and changes registered numbers: the server first, then the stored numbers. The handler
 * hears the result on the SDK's background thread; a number that can't be parsed fails at once.
 */
class PhoneRegistrationUseCase(
    private val phoneRepository: PhoneRepository,
    private val engageParams: EngageParams,
    private val preferences: EngagePrefs,
) {
    fun unregister(context: Context, number: String, handler: EngageUnregistrationHandler) {
        // An unparsable number fails on the caller's thread, and nothing is sent to the server.
        val e164 = PhoneNumberParser.parse(number, context)
            ?: return handler.onUnregistrationFailure(number, EngageUnregistrationError.INVALID_NUMBER)
        Task<Context, Unit> {
            try {
                // The server is asked first, so a failure there leaves the stored numbers
                // unchanged.
                phoneRepository.unregister(it, e164)
                // Removes the stored entry that matches, which may be stored in a different form
                // from e164.
                forget(it, e164)
                handler.onUnregistrationSuccess(number)
            } catch (e: IOException) {
                handler.onUnregistrationFailure(
                    number,
                    if (isNotRegistered(e)) EngageUnregistrationError.NOT_REGISTERED else EngageUnregistrationError.SERVER_ERROR,
                )
            }
        }.dispatch(context)
    }

    fun changeNumber(context: Context, from: String, to: String, handler: EngageNumberChangeHandler) {
        val fromE164 = PhoneNumberParser.parse(from, context)
        val toE164 = PhoneNumberParser.parse(to, context)
        // Both numbers are parsed before anything is sent; either one invalid fails without a
        // server call.
        if (fromE164 == null || toE164 == null) {
            return handler.onNumberChangeFailure(EngageNumberChangeError.INVALID_NUMBER)
        }
        Task<Context, Unit> {
            try {
                phoneRepository.changeNumber(it, fromE164, toE164)
                // The old entry is removed before the new one is added, so the two never sit side
                // by side when from and to match each other.
                forget(it, fromE164)
                phoneRepository.addNumber(toE164)
                handler.onNumberChangeSuccess()
            } catch (e: IOException) {
                handler.onNumberChangeFailure(
                    if (isNotRegistered(e)) EngageNumberChangeError.NOT_REGISTERED else EngageNumberChangeError.SERVER_ERROR,
                )
            }
        }.dispatch(context)
    }

    private fun forget(context: Context, number: String) {
        IsPhoneVerifiedUseCase(phoneRepository).registeredNumber(context, number)?.let(phoneRepository::removeNumber)
    }

    /**
     * A plain IOException is not a Failure, so this answers false for it.
     */
    private fun isNotRegistered(e: IOException) = (e as? ApiService.Failure)?.status == NOT_FOUND

    private companion object {
        const val NOT_FOUND = 404
    }
}
