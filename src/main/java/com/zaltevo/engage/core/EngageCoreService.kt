package com.zaltevo.engage.core

import android.content.Context
import com.zaltevo.engage.core.challenge.EngageNumberChangeHandler
import com.zaltevo.engage.core.challenge.EngageRegistrationHandler
import com.zaltevo.engage.core.challenge.EngageUnregistrationHandler
import com.zaltevo.engage.core.util.exception.EngageParameterException

/**
 * What EngageApp offers, once the SDK is started.
 */
interface EngageCoreService {
    /**
     * True when the push data has the Engage key; other pushes are left to the host.
     */
    fun isEngageMessage(pushMessageData: Map<String, String>): Boolean

    fun isEnabled(context: Context): Boolean

    fun isPhoneNumberRegistered(context: Context, phoneNumber: String): Boolean

    fun getRegisteredPhoneNumbers(context: Context): List<String>

    fun getSdkVersion(): String

    fun changeNumber(from: String, to: String, handler: EngageNumberChangeHandler)

    /** The clean interval in hours. */
    @Throws(EngageParameterException::class)
    fun getCleanWorkerInterval(): Int

    fun handlePushMessage(pushMessageData: Map<String, String>)

    fun onCustomTokenRefreshed(token: String)

    fun onPermissionChanged()

    /**
     * The code arrives later, by push or through submitCode, depending on the challenge.
     */
    fun register(phoneNumber: String, registrationHandler: EngageRegistrationHandler)

    /** Sets the clean interval in hours. */
    fun setCleanWorkerInterval(hour: Int)

    /**
     * While disabled, pushes are ignored and ringing calls show no content.
     */
    fun setEnabled(value: Boolean)

    fun unregister(phoneNumber: String, handler: EngageUnregistrationHandler)

    /** Completes the pending registration with the code the user or the app read. */
    fun submitCode(code: String)
}
