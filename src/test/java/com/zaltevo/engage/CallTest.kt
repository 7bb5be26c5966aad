package com.zaltevo.engage

import android.content.Intent
import android.telephony.TelephonyManager
import com.zaltevo.engage.core.EngageApp
import com.zaltevo.engage.core.di.EngageServices
import com.zaltevo.engage.core.service.analytics.Event
import com.zaltevo.engage.core.storage.StorageRegistry
import com.zaltevo.engage.core.util.TimeUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class CallTest : EngageTestBase() {
    private val displayed = mutableListOf<EngageApp.EngageDisplayedContent>()
    /**
     * Read once, so every push in a test is measured against the same instant.
     */
    private val now = TimeUtil.now()

    @Before
    fun startWithContents() {
        start()
        EngageApp.setContentDisplayedListener { displayed.add(it) }
        // c1 and c2 are active for an hour either side of now. "old" ended an hour ago and must
        // never show.
        EngageApp.getInstance().handlePushMessage(contentPush("c1", "Acme Bank", listOf("+12125551234"), now - HOUR, now + HOUR))
        EngageApp.getInstance().handlePushMessage(contentPush("c2", "Acme Air", listOf("+12125555678"), now - HOUR, now + HOUR))
        EngageApp.getInstance().handlePushMessage(contentPush("old", "Old Offer", listOf("+12125550000"), now - 2 * HOUR, now - HOUR))
    }

    private fun phoneState(state: String, number: String) {
        // Delivered through the registered receiver. Idling the main looper lets it run before the
        // next step.
        context.sendBroadcast(
            Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number),
        )
        idleMainLooper()
    }

    /** The stored call events as ctid to status. */
    private fun storedCallEvents() = StorageRegistry.storage!!.getEvents().values.map { it.encode() }
        .filter { it.getInt("code") == Event.CALL }.map { it.getString("cid") to it.getInt("status") }

    @Test
    fun aContentNumberRingsAndItsCallIsReported() {
        // The number without +1 still matches the content's +12125551234.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "2125551234")
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "2125551234")
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "2125551234")

        assertEquals(listOf("2125551234" to "Acme Bank"), displayed.map { it.phoneNumber to it.callerName })
        // IMAGE is base64 for 1, 2, 3, decoded before display.
        assertArrayEquals(byteArrayOf(1, 2, 3), displayed[0].imageData)
        // One call that rings, is answered and ends gives c1 status 1 and then 4.
        assertEquals(listOf("c1" to 1, "c1" to 4), storedCallEvents())
    }

    @Test
    fun aSecondCallDuringTheFirstShowsItsOwnContent() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+12125551234")
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "+12125551234")
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+12125555678")
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "+12125555678")

        assertEquals(listOf("Acme Bank", "Acme Air"), displayed.map { it.callerName })
        // The events of this sequence are read only after the stashed ones are stored.
        EngageServices.getAnalyticsManager().storeStashedEvents()
        // c1 stays at status 1 and c2 gets 2. This differs from the 1-then-4 of a single call.
        assertEquals(listOf("c1" to 1, "c2" to 2), storedCallEvents())
    }

    @Test
    fun unknownExpiredOrDisabledNumbersShowNothing() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+12125559999")
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "+12125559999")
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+12125550000")
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "+12125550000")
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "+12125550000")
        // Disabling last shows that a known, active number is also ignored.
        EngageApp.getInstance().setEnabled(false)
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+12125551234")
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "+12125551234")
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "+12125551234")

        assertEquals(0, displayed.size)
        assertEquals(emptyList<Pair<String, Int>>(), storedCallEvents())
    }
}
