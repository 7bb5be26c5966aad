package com.zaltevo.engage

import android.Manifest
import android.app.Application
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zaltevo.engage.core.EngageApp
import com.zaltevo.engage.firebase.FirebaseMessageService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SettingsTest : EngageTestBase() {
    /** The clean work's interval in minutes, or null when none is scheduled. */
    private fun cleanInterval(): Long? = WorkManager.getInstance(context).getWorkInfosForUniqueWork("engage_clean").get()
        .firstOrNull { it.state == WorkInfo.State.ENQUEUED }?.periodicityInfo?.repeatIntervalMillis?.div(60_000)

    /**
     * Waits for pending tasks first, so the token upload has reached the server before it is read
     * back.
     */
    private fun sentToken(): JSONObject {
        awaitTasks()
        return JSONObject(get("/token")!!)
    }

    @Test
    fun enabledFlagAndCleanIntervalSurviveARestart() {
        start()
        assertTrue(EngageApp.isEnabled(context))
        assertEquals(24, EngageApp.getInstance().cleanWorkerInterval)
        EngageApp.getInstance().setEnabled(false)
        EngageApp.getInstance().setCleanWorkerInterval(2)
        // The setting is in hours: 2 hours gives periodic clean work of 120 minutes.
        assertEquals(120L, cleanInterval())

        // After the restart, both values are read back from what was stored, and the clean work
        // keeps its 120-minute period.
        restart()
        assertFalse(EngageApp.isEnabled(context))
        assertEquals(2, EngageApp.getInstance().cleanWorkerInterval)
        assertEquals(120L, cleanInterval())
    }

    @Test
    fun aZeroOrNegativeIntervalStopsTheCleanWork() {
        start()
        // Zero and negative hours both store 0 and leave no enqueued clean work.
        EngageApp.getInstance().setCleanWorkerInterval(0)
        assertEquals(0, EngageApp.getInstance().cleanWorkerInterval)
        assertEquals(null, cleanInterval())

        EngageApp.getInstance().setCleanWorkerInterval(1)
        assertEquals(60L, cleanInterval())
        EngageApp.getInstance().setCleanWorkerInterval(-3)
        assertEquals(0, EngageApp.getInstance().cleanWorkerInterval)
        assertEquals(null, cleanInterval())
    }

    @Test
    fun aNewTokenIsSentWithNumbersPermissionsAndMetadata() {
        start()
        EngageApp.Settings.putCustomMetadata("plan", "gold")
        // No number is registered and no permission is granted yet, so the upload has an empty
        // numbers array and permissions false.
        Robolectric.setupService(FirebaseMessageService::class.java).onNewToken("token-1")

        val sent = sentToken()
        assertEquals("token-1", sent.getString("token"))
        assertEquals("app-1", sent.getString("tid"))
        assertEquals("example-device", sent.getString("deviceId"))
        assertEquals("gold", sent.getJSONObject("metadata").getString("plan"))
        assertEquals(0, sent.getJSONArray("numbers").length())
        assertFalse(sent.getBoolean("permissions"))
    }

    @Test
    fun aGrantedPermissionIsSentAndKept() {
        start()
        assertFalse(sentToken().getBoolean("permissions"))
        // Once onPermissionChanged follows the grant, the token is sent again with permissions
        // true and the flag is kept in cyd_storage.
        shadowOf(context as Application)
            .grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG)
        EngageApp.getInstance().onPermissionChanged()

        assertTrue(sentToken().getBoolean("permissions"))
        assertTrue(context.getSharedPreferences("cyd_storage", 0).getBoolean("engage_had_permissions", false))
    }
}
