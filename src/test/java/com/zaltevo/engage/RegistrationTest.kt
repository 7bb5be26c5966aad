package com.zaltevo.engage

import android.telephony.TelephonyManager
import com.zaltevo.engage.core.EngageApp
import com.zaltevo.engage.core.challenge.EngageNumberChangeError
import com.zaltevo.engage.core.challenge.EngageNumberChangeHandler
import com.zaltevo.engage.core.challenge.EngageRegistrationError
import com.zaltevo.engage.core.challenge.EngageRegistrationHandler
import com.zaltevo.engage.core.challenge.EngageSmsRegistration
import com.zaltevo.engage.core.challenge.EngageUnregistrationError
import com.zaltevo.engage.core.challenge.EngageUnregistrationHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class RegistrationTest : EngageTestBase() {
    /** Every handler call, as text. */
    private val calls = LinkedBlockingQueue<String>()

    private val registration = object : EngageRegistrationHandler {
        override fun onInitializationSuccess(phoneNumber: String) = calls.put("started $phoneNumber")
        override fun onRegistrationSuccess(phoneNumber: String) = calls.put("registered $phoneNumber")
        override fun onRegistrationFailure(phoneNumber: String, registrationError: EngageRegistrationError) =
            calls.put("failed $phoneNumber $registrationError")
    }

    private val unregistration = object : EngageUnregistrationHandler {
        override fun onUnregistrationSuccess(phoneNumber: String) = calls.put("unregistered $phoneNumber")
        override fun onUnregistrationFailure(phoneNumber: String, error: EngageUnregistrationError) =
            calls.put("failed $phoneNumber $error")
    }

    private val change = object : EngageNumberChangeHandler {
        override fun onNumberChangeSuccess() = calls.put("changed")
        override fun onNumberChangeFailure(error: EngageNumberChangeError) = calls.put("failed $error")
    }

    /**
     * Null if no handler call arrives within 20 seconds.
     */
    private fun next() = calls.poll(20, TimeUnit.SECONDS)

    private fun registerBySms(number: String) {
        EngageApp.getInstance().register(number, registration)
        assertEquals("started $number", next())
        EngageSmsRegistration.completeWithCode(code(number))
        assertEquals("registered $number", next())
    }

    @Test
    fun registersWithTheSmsCode() {
        start(challenge = "sms")
        registerBySms("+12125551234")

        assertEquals(listOf("+12125551234"), EngageApp.getRegisteredPhoneNumbers(context))
        // Spacing and a missing country code still match the stored number.
        assertTrue(EngageApp.isPhoneNumberRegistered(context, "+1 212 555 1234"))
        assertTrue(EngageApp.isPhoneNumberRegistered(context, "2125551234"))
        assertFalse(EngageApp.isPhoneNumberRegistered(context, "+12125559999"))
    }

    @Test
    fun registersWithTheCodeInAPush() {
        start(challenge = "push")
        EngageApp.getInstance().register("+905321234567", registration)
        assertEquals("started +905321234567", next())
        // With the push challenge, the code arrives inside an Engage push.
        EngageApp.getInstance().handlePushMessage(mapOf("engage" to "{\"code\": \"${code("+905321234567")}\"}"))

        assertEquals("registered +905321234567", next())
        assertEquals(listOf("+905321234567"), EngageApp.getRegisteredPhoneNumbers(context))
    }

    @Test
    fun failsForAnInvalidNumberOrAWrongCode() {
        start(challenge = "sms")
        EngageApp.getInstance().register("12", registration)
        // poll does not wait, so the invalid number is reported within register itself.
        assertEquals("failed 12 INVALID_NUMBER", calls.poll())

        EngageApp.getInstance().register("+12125551234", registration)
        assertEquals("started +12125551234", next())
        val code = code("+12125551234")
        // Chooses a code certain to differ from the real one.
        EngageSmsRegistration.completeWithCode(if (code == "000000") "000001" else "000000")
        assertEquals("failed +12125551234 INVALID_CODE", next())
        assertEquals(emptyList<String>(), EngageApp.getRegisteredPhoneNumbers(context))

        // After a wrong code, the same registration can still complete.
        EngageSmsRegistration.completeWithCode(code)
        assertEquals("registered +12125551234", next())
    }

    @Test
    fun aCodePushDoesNotCompleteAnSmsRegistration() {
        start(challenge = "sms")
        EngageApp.getInstance().register("+12125551234", registration)
        assertEquals("started +12125551234", next())
        // Under the sms challenge a code push must not complete the registration.
        EngageApp.getInstance().handlePushMessage(mapOf("engage" to "{\"code\": \"${code("+12125551234")}\"}"))

        awaitTasks()
        // After the tasks settle, still no handler call.
        assertEquals(null, calls.poll())
    }

    @Test
    fun unregistersAndChangesNumbers() {
        // The SIM country lets 2125551234 resolve to +12125551234.
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setSimCountryIso("us")
        start(challenge = "sms")
        registerBySms("+12125551234")
        registerBySms("+12125555678")

        EngageApp.getInstance().changeNumber("2125551234", "+12125550000", change)
        assertEquals("changed", next())
        // The new number goes to the end and the old one is removed.
        assertEquals(listOf("+12125555678", "+12125550000"), EngageApp.getRegisteredPhoneNumbers(context))

        EngageApp.getInstance().unregister("+12125555678", unregistration)
        assertEquals("unregistered +12125555678", next())
        assertEquals(listOf("+12125550000"), EngageApp.getRegisteredPhoneNumbers(context))
    }

    @Test
    fun aNumberThatIsNotRegisteredFails() {
        start(challenge = "sms")
        EngageApp.getInstance().unregister("+12125551234", unregistration)
        // Unregistering a number that was never registered fails with NOT_REGISTERED.
        assertEquals("failed +12125551234 NOT_REGISTERED", next())
        EngageApp.getInstance().changeNumber("+12125551234", "+12125550000", change)
        assertEquals("failed NOT_REGISTERED", next())

        // With the server down, registration reports SERVER_ERROR. The server is restarted for
        // @After.
        server.stop()
        EngageApp.getInstance().register("+12125551234", registration)
        assertEquals("failed +12125551234 SERVER_ERROR", next())
        server.start()
    }
}
