package com.zaltevo.engage

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zaltevo.engage.core.ConfigUpdateRegistration
import com.zaltevo.engage.core.EngageApp
import com.zaltevo.engage.core.data.source.CommandRepository
import com.zaltevo.engage.core.di.EngageServices
import com.zaltevo.engage.core.service.analytics.Event
import com.zaltevo.engage.core.service.analytics.TelemetryEvent
import com.zaltevo.engage.core.service.task.CleanTask
import com.zaltevo.engage.core.service.task.DailyWorker
import com.zaltevo.engage.core.service.task.DeviceBootBroadcastReceiver
import com.zaltevo.engage.core.service.task.RetryTask
import com.zaltevo.engage.core.storage.StorageRegistry
import com.zaltevo.engage.core.util.TimeUtil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WorkerTest : EngageTestBase() {
    private var configReceived = 0

    /**
     * Clears the listener after each test so its lambda cannot raise the count in a later test.
     */
    @After
    fun forgetListener() = ConfigUpdateRegistration.registerListener(null)

    private fun workStates(name: String) =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().map { it.state }

    private fun serverConfig(minutes: Int, enabled: Boolean) =
        put("/config", JSONObject().put("tid", "app-1").put("cleanupWorkerTimeInterval", minutes).put("enabled", enabled))

    /**
     * Hours times 60. A server value of 120 minutes is stored as 2 hours and read back here as
     * 120.
     */
    private fun cleanIntervalMinutes() = EngageApp.getInstance().cleanWorkerInterval * 60

    @Test
    fun bootCompletedSchedulesTheWorkAgain() {
        start()
        WorkManager.getInstance(context).cancelAllWork().result.get()
        // An action other than boot completed changes nothing, so the daily work stays cancelled.
        DeviceBootBroadcastReceiver().onReceive(context, Intent(Intent.ACTION_BATTERY_LOW))
        assertEquals(listOf(WorkInfo.State.CANCELLED), workStates("engage_daily"))

        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Lets the broadcast reach the receiver before the states are read. last() takes the
        // newest entry under each name.
        idleMainLooper()
        assertEquals(WorkInfo.State.ENQUEUED, workStates("engage_clean").last())
        assertEquals(WorkInfo.State.ENQUEUED, workStates("engage_daily").last())
    }

    @Test
    fun cleanTaskRemovesExpiredContentAndSendsChangedPermissions() {
        start()
        val now = TimeUtil.now()
        // The push runs from two hours ago to one hour ago, so CleanTask finds it expired.
        EngageApp.getInstance().handlePushMessage(contentPush("old", "Old Offer", listOf("+12125550000"), now - 2 * HOUR, now - HOUR))
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)

        assertEquals(WorkInfo.State.SUCCEEDED, runWork(OneTimeWorkRequestBuilder<CleanTask>().build()))
        // Lets the token upload started by the permission change reach the server.
        awaitTasks()
        assertEquals(0, StorageRegistry.storage!!.getContents().size)
        assertTrue(JSONObject(get("/token")!!).getBoolean("permissions"))
    }

    @Test
    fun dailyWorkerSendsTheTokenUploadsEventsAndChecksTheConfig() {
        start()
        ConfigUpdateRegistration.registerListener { configReceived++ }
        StorageRegistry.storage!!.addNumber("+12125551234")
        // The server asks for the SDK to be disabled with a 30-minute interval. After the daily
        // run the SDK is disabled and the interval is 0.
        serverConfig(30, false)
        EngageServices.getAnalyticsManager().stashEvent("app-1", "c1", Event.ContentPushMessage.ContactCreatedOk())

        assertEquals(WorkInfo.State.SUCCEEDED, runWork(OneTimeWorkRequestBuilder<DailyWorker>().build()))
        // The stashed content event and a device-state event from the worker, both with status 1.
        // Storage is emptied after the upload.
        assertEquals(
            listOf(Event.CONTENT_PUSH to 1, Event.DEVICE_STATE to 1),
            receivedEvents().map { it.getInt("code") to it.getInt("status") },
        )
        assertEquals(0, StorageRegistry.storage!!.getEvents().size)
        assertEquals("[\"+12125551234\"]", JSONObject(get("/token")!!).getJSONArray("numbers").toString())
        assertEquals(1, configReceived)
        assertFalse(EngageApp.isEnabled(context))
        assertEquals(0, cleanIntervalMinutes())
    }

    @Test
    fun aFailedConfigCheckIsRetried() {
        start()
        ConfigUpdateRegistration.registerListener { configReceived++ }
        StorageRegistry.storage!!.addNumber("+12125551234")
        serverConfig(120, true)
        // With the server down, the config fetch at restart fails. It is kept in retryJob, with
        // RETRY_WORK enqueued and no listener call.
        server.stop()
        restart()
        awaitTasks()
        assertNotNull(EngageServices.retryJob().config.get())
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workStates(CommandRepository.RETRY_WORK))
        assertEquals(0, configReceived)

        server.start()
        // Once the server is back, RetryTask delivers the config once and clears the pending
        // retry.
        assertEquals(WorkInfo.State.SUCCEEDED, runWork(OneTimeWorkRequestBuilder<RetryTask>().build()))
        assertEquals(1, configReceived)
        assertEquals(120, cleanIntervalMinutes())
        assertNull(EngageServices.retryJob().config.get())
    }

    @Test
    fun withoutStorageEventsStayStashedAndWorkersStillSucceed() {
        start()
        val storage = StorageRegistry.storage!!
        EngageServices.getAnalyticsManager().stashEvent("app-1", "c1", Event.ContentPushMessage.ContactCreatedOk())
        // With no storage, stashed events stay stashed, and the DailyWorker still succeeds.
        StorageRegistry.storage = null
        EngageServices.getAnalyticsManager().storeStashedEvents()
        assertEquals(WorkInfo.State.SUCCEEDED, runWork(OneTimeWorkRequestBuilder<DailyWorker>().build()))

        StorageRegistry.storage = storage
        EngageServices.getAnalyticsManager().storeStashedEvents()
        // When storage returns, the stashed content event is stored along with the device-state
        // event from the worker run.
        assertEquals(listOf(Event.CONTENT_PUSH, Event.DEVICE_STATE), storage.getEvents().values.map { it.event.code })
    }

    @Test
    fun telemetryEventsSurviveTheirJson() {
        val event = TelemetryEvent("app-1", "c1", Event.DeviceState.RareState(), "message", "info", 1.5, 42L)
        val json = event.encode()
        // Decoding and re-encoding gives the same JSON text.
        assertEquals(json.toString(), TelemetryEvent.decode(json.toString()).encode().toString())
        assertEquals("info", json.getJSONObject("parameters").getString("additionalProperties"))
    }
}
