package com.zaltevo.engage

import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.zaltevo.engage.core.service.analytics.Event
import com.zaltevo.engage.firebase.FirebaseMessageService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class FirebaseTest : EngageTestBase() {
    private fun deliver(originalPriority: String, priority: String, data: Map<String, String>) {
        val bundle = Bundle()
        // Sent high but delivered normal marks a push whose priority was lowered.
        bundle.putString("google.original_priority", originalPriority)
        bundle.putString("google.delivered_priority", priority)
        data.forEach { (key, value) -> bundle.putString(key, value) }
        Robolectric.setupService(FirebaseMessageService::class.java).onMessageReceived(RemoteMessage(bundle))
    }

    @Test
    fun theStartSetsUpFirebase() {
        start()

        assertEquals(listOf("[DEFAULT]"), FirebaseApp.getApps(context).map { it.name })
        assertEquals("Njc0MTE5MzMwNjE5", FirebaseApp.getInstance().options.gcmSenderId)
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled)
    }

    @Test
    fun aLoweredPriorityPushIsReportedAsThrottled() {
        start()
        // nbf 0 and exp 1 are long past in epoch milliseconds. No contact permission is granted,
        // so status is 2.
        deliver("high", "high", contentPush("c1", "Acme", listOf("+12125551234"), 0, 1))
        // Two lowered pushes, yet exactly one DEVICE_STATE event with status 6 is expected.
        deliver("high", "normal", mapOf("other" to "{}"))
        deliver("high", "normal", contentPush("c2", "Acme", listOf("+12125551234"), 0, 1))

        assertEquals(
            listOf(Event.CONTENT_PUSH to 2, Event.CONTENT_PUSH to 2, Event.DEVICE_STATE to 6),
            receivedEvents().map { it.getInt("code") to it.getInt("status") }.sortedBy { it.first },
        )
    }
}
