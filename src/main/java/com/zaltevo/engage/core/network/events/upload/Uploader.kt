package com.zaltevo.engage.core.network.events.upload

import android.content.Context
import com.zaltevo.engage.core.remote.api.client.ApiService
import com.zaltevo.engage.core.service.analytics.TelemetryEvent
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends telemetry events to the server's /events; throws when they don't arrive.
 */
class Uploader {
    fun upload(context: Context, events: List<TelemetryEvent>) {
        // The whole list goes in one request body.
        ApiService().post(context, "/events", JSONObject().put("events", JSONArray(events.map { it.encode() })))
    }
}
