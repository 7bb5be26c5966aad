package com.zaltevo.engage

import android.util.Log
import androidx.work.WorkManager
import com.zaltevo.engage.core.EngageApp
import com.zaltevo.engage.core.util.exception.EngageInitException
import com.zaltevo.engage.core.util.log.L
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : EngageTestBase() {
    @Test
    fun startsWithConfigurationAndSchedulesWork() {
        start()

        assertTrue(EngageApp.isInitialized())
        // A successful call is the check here, because getInstance throws EngageInitException when
        // nothing is initialized.
        EngageApp.getInstance()
        assertEquals("1.0.0", EngageApp.getSdkVersion())
        val workManager = WorkManager.getInstance(context)
        assertEquals(1, workManager.getWorkInfosForUniqueWork("engage_clean").get().size)
        assertEquals(1, workManager.getWorkInfosForUniqueWork("engage_daily").get().size)
    }

    @Test
    fun withoutConfigurationNothingStarts() {
        // With tid null there is no configuration, so nothing starts.
        start(tid = null)

        assertFalse(EngageApp.isInitialized())
        try {
            EngageApp.getInstance()
            throw AssertionError("getInstance worked without configuration")
        } catch (e: EngageInitException) {
            assertEquals("Engage is not initialized.", e.message)
        }
    }

    @Test
    fun settingsActOnTheLog() {
        val seen = mutableListOf<Pair<String, Int>>()
        EngageApp.Settings.setLoggingInterceptor { message, level -> seen.add(message to level) }
        EngageApp.Settings.setMinimumLoggingLevel(Log.WARN)
        try {
            L.i("not shown")
            L.w("shown")
            // As the expected list shows, L.v with true reaches the interceptor at neither WARN
            // nor VERBOSE.
            L.v("token", true)
            EngageApp.Settings.setMinimumLoggingLevel(Log.VERBOSE)
            L.v("token", true)
            L.d("debug")
        } finally {
            // Restores INFO so the level set here does not carry into other tests.
            EngageApp.Settings.setMinimumLoggingLevel(Log.INFO)
        }
        assertEquals(listOf("shown" to Log.WARN, "debug" to Log.DEBUG), seen)
    }
}
