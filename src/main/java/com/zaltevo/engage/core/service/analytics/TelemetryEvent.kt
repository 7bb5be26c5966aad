package com.zaltevo.engage.core.service.analytics

import androidx.annotation.Keep
import com.zaltevo.engage.core.util.TimeUtil
import com.zaltevo.engage.core.util.log.L
import org.json.JSONObject
import java.util.UUID

@Suppress("UNUSED", "unused")
@Keep
class TelemetryEvent @JvmOverloads constructor(
    val tid: String?,
    private val ctid: String?,
    val event: Event,
    private val message: String? = null,
    private val additionalInfo: String? = null,
    private val measurement: Double? = null,
    val timestamp: Long = TimeUtil.now(),
) {
    /**
     * Builds the JSON sent for this event; decode reads the same field names back, so renaming a
     * key here breaks round-tripping.
     */
    fun encode(): JSONObject {
        // When additionalInfo is null, parameters stays null and JSONObject.put with a null value
        // removes or omits the key.
        val parameters = additionalInfo?.let { JSONObject().put(ADDITIONAL_PROP_JSON_FIELD, it) }
        // A missing tid is logged and replaced with a random one
        val id = if (tid.isNullOrEmpty()) {
            L.w("tid was empty for event: code: $${event.code} - status: ${event.status}")
            UUID.randomUUID().toString()
        } else {
            tid
        }
        // Null ctid, message or measurement are left out of the output rather than written as JSON
        // null.
        return JSONObject()
            .put(ID_JSON_FIELD, id)
            .put(CUSTOM_ID_JSON_FIELD, ctid)
            .put(CODE_JSON_FIELD, event.code)
            .put(STATUS_JSON_FIELD, event.status)
            .put(MESSAGE_JSON_FIELD, message)
            .put(TIMESTAMP_JSON_FIELD, timestamp)
            .put(MEASUREMENT_JSON_FIELD, measurement)
            .put(PARAMS_JSON_FIELD, parameters)
    }

    companion object {
        private const val ID_JSON_FIELD = "id"
        private const val CUSTOM_ID_JSON_FIELD = "cid"
        private const val STATUS_JSON_FIELD = "status"
        private const val CODE_JSON_FIELD = "code"
        private const val TIMESTAMP_JSON_FIELD = "timestamp"
        private const val MESSAGE_JSON_FIELD = "message"
        private const val MEASUREMENT_JSON_FIELD = "measurement"
        private const val PARAMS_JSON_FIELD = "parameters"
        private const val ADDITIONAL_PROP_JSON_FIELD = "additionalProperties"

        /**
         * Status, code and timestamp are required and throw if absent; every other field falls
         * back to null when missing or of the wrong type.
         */
        fun decode(jsonBody: String): TelemetryEvent {
            val json = JSONObject(jsonBody)
            val tid = kotlin.runCatching { json.getString(ID_JSON_FIELD) }.getOrNull()
            val cid = kotlin.runCatching { json.getString(CUSTOM_ID_JSON_FIELD) }.getOrNull()
            val message = kotlin.runCatching { json.getString(MESSAGE_JSON_FIELD) }.getOrNull()
            val status = json.getInt(STATUS_JSON_FIELD)
            val code = json.getInt(CODE_JSON_FIELD)
            val timestamp = json.getLong(TIMESTAMP_JSON_FIELD)
            val measurement = kotlin.runCatching { json.getDouble(MEASUREMENT_JSON_FIELD) }.getOrNull()
            // Reads additionalProperties only from inside the parameters object, the shape encode
            // writes.
            val additionalInfo = kotlin.runCatching {
                json.getJSONObject(PARAMS_JSON_FIELD).getString(ADDITIONAL_PROP_JSON_FIELD)
            }.getOrNull()
            return TelemetryEvent(
                tid = tid,
                ctid = cid,
                event = Event.EventRecord(status = status, code = code),
                message = message,
                additionalInfo = additionalInfo,
                measurement = measurement,
                timestamp = timestamp,
            )
        }
    }
}
