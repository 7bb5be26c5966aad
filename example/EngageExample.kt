package com.zaltevo.engage.example

import android.content.Context
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.Settings
import androidx.work.Configuration
import androidx.work.WorkManager
import com.zaltevo.engage.core.EngageApp
import com.zaltevo.engage.core.EngageInitProvider
import com.zaltevo.engage.stubs.ContactsProviderStandIn
import com.zaltevo.engage.stubs.EngageServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL

/**
 * The host app's part of starting the Engage SDK, under Robolectric as the Android host.
 */
object ExampleHost {
    /**
     * Puts the host's meta-data (the Engage id, the server at [server], the [challenge]), the device's
     * ANDROID_ID, WorkManager and the contacts provider in place, then starts the SDK as Android does.
     */
    fun start(server: EngageServer, challenge: String = "sms", tid: String? = "example-app"): Context {
        // The meta-data goes on the package info, since the init provider reads TID, API_URL and
        // CHALLENGE from there when it starts.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply {
                // A null tid leaves the key out, so a host without an Engage id can be tried.
                tid?.let { putString("com.zaltevo.engage.TID", it) }
                putString("com.zaltevo.engage.API_URL", server.url())
                putString("com.zaltevo.engage.CHALLENGE", challenge)
            }
        // A fixed ANDROID_ID gives the same device on every run.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "example-device")
        // WorkManager.initialize throws when called a second time in one process, hence the check.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        // The contacts authority is registered before the init provider, so it already answers
        // when the SDK starts in that provider's onCreate.
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        Robolectric.setupContentProvider(EngageInitProvider::class.java)
        return app
    }
}

/**
 * Starts the SDK against the server stand-in and prints what came up:
 * mvn -B test -Dtest=EngageExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class EngageExample {
    @Test
    fun start() {
        val server = EngageServer(0).start()
        val context = ExampleHost.start(server)
        println("Engage initialized: ${EngageApp.isInitialized()}")
        println("Engage SDK version: ${EngageApp.getSdkVersion()}")
        // The interval prints in minutes: 86_400_000 ms shows as 1440.
        for (name in listOf("engage_clean", "engage_daily")) {
            WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().forEach {
                println("Scheduled work $name: ${it.state}, every ${it.periodicityInfo?.repeatIntervalMillis?.div(60_000)} minutes")
            }
        }
        // Up to 50 tries, 100 ms apart (about 5 s), for the token the SDK sends in the background;
        // device stays null if none came.
        val device = (1..50).firstNotNullOfOrNull {
            runCatching { URL(server.url() + "/token").readText() }.getOrElse { Thread.sleep(100); null }
        }
        println("The server knows the device: $device")
        server.stop()
    }
}
