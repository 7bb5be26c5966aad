package com.zaltevo.engage.core.data.source

import android.content.Context
import com.zaltevo.engage.core.remote.api.client.ApiService
import org.json.JSONObject

/**
 * The server's configuration for this app: {"cleanupWorkerTimeInterval": minutes, "enabled": bool}.
 */
class ConfigSource {
    /**
     * Posts an empty body, to which ApiService adds the tid and device id. Failures come out as
     * IOException.
     */
    fun fetch(context: Context): JSONObject = ApiService().post(context, "/config")
}
