package com.zaltevo.engage.core.challenge

import android.content.Context
import com.zaltevo.engage.core.ChallengeType
import com.zaltevo.engage.core.data.ChallengeNetwork
import com.zaltevo.engage.core.domain.repository.PhoneRepository
import com.zaltevo.engage.core.domain.repository.TokenRepositoryImpl
import com.zaltevo.engage.core.logic.usecase.EventTracker
import com.zaltevo.engage.core.logic.usecase.Task
import com.zaltevo.engage.core.remote.api.client.ApiService
import com.zaltevo.engage.core.util.PhoneNumberParser
import com.zaltevo.engage.core.util.log.L
import java.io.IOException

/**
 * A registration: /register has the server send a code by the challenge's [type], and the code,
 * once /verify accepts it, stores the number. The handler hears the server's answers on the SDK's
 * background thread; a number that can't be parsed fails at once.
 */
abstract class Challenge(
    private val type: ChallengeType,
    private val context: Context,
    private val challengeNetwork: ChallengeNetwork,
    private val eventTracker: EventTracker,
    private val phoneRepository: PhoneRepository,
    private val tokenRepository: TokenRepositoryImpl,
) : IChallenge {
    /** The number waiting for its code, with its handler. */
    @Volatile
    private var pending: Pair<String, EngageRegistrationHandler>? = null

    override fun startChallenge(phoneNumber: String, registrationHandler: EngageRegistrationHandler) {
        // An unparsable number fails on the caller's thread, before any network work, and the
        // server is never asked.
        val number = PhoneNumberParser.parse(phoneNumber, context)
            ?: return registrationHandler.onRegistrationFailure(phoneNumber, EngageRegistrationError.INVALID_NUMBER)
        Task<Context, Unit> {
            try {
                challengeNetwork.register(it, number, type, tokenRepository.getToken(it))
                // This is set only after the server accepted /register. A second startChallenge
                // replaces the earlier number and handler.
                pending = number to registrationHandler
                registrationHandler.onInitializationSuccess(number)
            } catch (e: IOException) {
                // A 400 means the server refused the number. Any other failure, with or without a
                // status, counts as a server error.
                registrationHandler.onRegistrationFailure(
                    number,
                    if (status(e) == BAD_REQUEST) EngageRegistrationError.INVALID_NUMBER else EngageRegistrationError.SERVER_ERROR,
                )
            }
        }.dispatch(context)
    }

    override fun endWithCode(code: String) {
        // Without a pending registration the code is dropped with a warning, and no handler is
        // called.
        val (number, handler) = pending ?: return L.w("No registration waits for a code")
        Task<Context, Unit> {
            try {
                challengeNetwork.verify(it, number, code)
                // This is cleared only once /verify succeeds, so after a wrong code the same
                // number can take another code.
                pending = null
                phoneRepository.addNumber(number)
                eventTracker.dispatch(EventTracker.RefreshParams(it))
                handler.onRegistrationSuccess(number)
            } catch (e: IOException) {
                // A 403 means the server refused the code.
                handler.onRegistrationFailure(
                    number,
                    if (status(e) == FORBIDDEN) EngageRegistrationError.INVALID_CODE else EngageRegistrationError.SERVER_ERROR,
                )
            }
        }.dispatch(context)
    }

    /**
     * Null for any IOException other than ApiService.Failure.
     */
    private fun status(e: IOException) = (e as? ApiService.Failure)?.status

    private companion object {
        const val BAD_REQUEST = 400
        const val FORBIDDEN = 403
    }
}
