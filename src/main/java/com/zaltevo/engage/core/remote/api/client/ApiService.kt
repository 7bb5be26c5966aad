package com.zaltevo.engage.core.remote.api.client

import android.content.Context
import com.zaltevo.engage.core.config.EngageAppParams
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The Engage server: JSON over POST to the configured URL, every body with the tid and the device id.
 */
class ApiService {
    /** An answer other than 2xx. */
    class Failure(val status: Int, path: String) : IOException("Engage server answered $status to $path")

    /** Answers the server's JSON; throws [IOException] when it can't be reached or answers an error. */
    fun post(context: Context, path: String, body: JSONObject = JSONObject()): JSONObject {
        /**
         * Checked before any connection is opened. Callers that catch IOException treat a missing
         * configuration like an unreachable server.
         */
        val config = EngageAppParams.engageConfig ?: throw IOException("Engage configuration not done")
        /**
         * The caller's body is changed in place, and these keys overwrite any of the same name.
         */
        body.put("tid", config.tid).put("deviceId", EngageAppParams.getDeviceId(context))
        /**
         * trimEnd keeps the slashes single: an apiUrl ending in "/" plus "/config" gives one
         * slash, not two.
         */
        val connection = URL(config.apiUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            // 15 seconds each for connecting and for reading, so one call can wait about 30
            // seconds plus the write.
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // The status carried by Failure is what PhoneRegistrationUseCase checks for 404.
            if (connection.responseCode !in 200..299) throw Failure(connection.responseCode, path)
            val answer = connection.inputStream.bufferedReader().use { it.readText() }
            // A blank answer becomes an empty object, so has() checks on it answer false.
            return if (answer.isBlank()) JSONObject() else JSONObject(answer)
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect()
        }
    }

    private companion object {
        const val TIMEOUT_MILLIS = 15_000
    }
}
