package com.zaltevo.engage

import android.content.Context
import android.os.Looper
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.FirebaseApp
import com.zaltevo.engage.core.EngageInitProvider
import com.zaltevo.engage.core.EngageModules
import com.zaltevo.engage.core.di.EngageServices
import com.zaltevo.engage.core.logic.usecase.Task
import com.zaltevo.engage.core.logic.usecase.TaskDispatcher
import com.zaltevo.engage.core.storage.StorageRegistry
import com.zaltevo.engage.example.ExampleHost
import com.zaltevo.engage.stubs.EngageServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Each test is a new app process: the SDK's process state is cleared, the server stand-in runs,
 * and [start] does the host's part as the example does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class EngageTestBase {
    lateinit var server: EngageServer
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun newProcess() {
        // These process-wide holders would otherwise carry listeners and storage from the previous
        // test.
        EngageModules.engageCoreService = null
        EngageModules.contentListenerHolder.pushedListener = null
        EngageModules.contentListenerHolder.displayedListener = null
        StorageRegistry.storage = null
        EngageServices.sharedSyncTask = null
        EngageServices.analyticsManager = null
        // WorkManager keeps its instance in a static field. Clearing it by reflection lets each
        // test initialise a new one.
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        FirebaseApp.clearInstancesForTest()
        // Port 0 takes any free port. server.url() gives the one chosen.
        server = EngageServer(0).start()
    }

    @After
    fun stopServer() {
        // Waits for queued uploads so they do not reach a stopped server.
        awaitTasks()
        server.stop()
    }

    fun start(challenge: String = "sms", tid: String? = "app-1") = ExampleHost.start(server, challenge, tid)

    /** A new process of the same app: its storage and preferences stay. */
    fun restart() {
        awaitTasks()
        EngageModules.engageCoreService = null
        // Only in-memory state is dropped. The database and preferences files stay.
        StorageRegistry.storage = null
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(EngageInitProvider::class.java)
    }

    /** Waits until the SDK's background thread has run what was dispatched before. */
    fun awaitTasks() {
        val latch = CountDownLatch(1)
        // This waits for earlier tasks only because the dispatcher runs them one by one in
        // dispatch order. It returns after 20 seconds regardless.
        TaskDispatcher.dispatch(Task<Unit, Unit> { latch.countDown() }, Unit)
        latch.await(20, TimeUnit.SECONDS)
    }

    fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

    /** The stand-in's answer to GET [path], or null for a 404. */
    fun get(path: String): String? {
        val connection = URL(server.url() + path).openConnection() as HttpURLConnection
        // Other error codes throw when inputStream is read.
        return if (connection.responseCode == 404) null else connection.inputStream.bufferedReader().readText()
    }

    fun put(path: String, body: JSONObject) {
        val connection = URL(server.url() + path).openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // Anything but 200 throws IllegalStateException.
        check(connection.responseCode == 200)
    }

    /** Every event the stand-in received. */
    fun receivedEvents(): List<JSONObject> {
        awaitTasks()
        // /events answers one object per upload, each with its own events array. They are
        // flattened in order.
        val bodies = JSONArray(get("/events"))
        return (0 until bodies.length()).flatMap { body ->
            val events = bodies.getJSONObject(body).getJSONArray("events")
            (0 until events.length()).map { events.getJSONObject(it) }
        }
    }

    /**
     * + becomes %2B; left raw, query decoding would turn it into a space.
     */
    fun code(number: String): String = get("/outbox?number=" + number.replace("+", "%2B"))!!

    /** Runs [request] through WorkManager and answers its finished state. */
    fun runWork(request: OneTimeWorkRequest): WorkInfo.State {
        val workManager = WorkManager.getInstance(context)
        workManager.enqueue(request)
        // 200 rounds of 50 ms is about 10 seconds before giving up.
        repeat(200) {
            val state = workManager.getWorkInfoById(request.id).get()!!.state
            if (state.isFinished) return state
            // Lets callbacks posted to the main thread run between polls.
            idleMainLooper()
            Thread.sleep(50)
        }
        error("work did not finish")
    }

    /** An Engage content push. */
    fun contentPush(ctid: String, name: String, numbers: List<String>, nbf: Long, exp: Long): Map<String, String> =
        mapOf(
            "engage" to JSONObject()
                .put("tid", "app-1").put("ctid", ctid).put("cvid", "v1").put("spid", "s1")
                .put("nbf", nbf).put("exp", exp).put("keep", false)
                .put("name", name).put("note", "note").put("message", "$name calls")
                .put("image", IMAGE).put("numbers", JSONArray(numbers))
                .toString(),
        )

    companion object {
        /** Base64 of the bytes 1, 2, 3. */
        const val IMAGE = "AQID"
        // 60 × 60 × 1000 milliseconds.
        const val HOUR = 3_600_000L
    }
}
