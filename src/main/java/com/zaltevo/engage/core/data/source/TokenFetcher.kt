package com.zaltevo.engage.core.data.source

import android.content.Context
import com.zaltevo.engage.core.EngageModules
import com.zaltevo.engage.core.config.EngageParams
import com.zaltevo.engage.core.domain.repository.TokenRepositoryImpl
import com.zaltevo.engage.core.remote.api.client.ApiService
import com.zaltevo.engage.core.service.analytics.IAnalyticsManager
import com.zaltevo.engage.core.storage.local.SessionStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * [TokenRepositoryImpl] on the server's /token, with the custom metadata of EngageApp.Settings.
 */
class TokenFetcher(
    private val sessionStore: SessionStore,
    private val apiService: ApiService,
    private val analyticsManager: IAnalyticsManager,
    private val engageParams: EngageParams,
    private val configSource: ConfigSource,
) : TokenRepositoryImpl {
    /**
     * This is the token kept in the session store, not the firebase one that fetch returns.
     */
    override fun getToken(context: Context): String? = sessionStore.getToken(context)

    override fun sendToken(context: Context, permissions: Boolean) {
        // org.json drops a key whose value is null, so a missing token leaves "token" out of the
        // body.
        val body = JSONObject()
            .put("token", getToken(context))
            .put("numbers", JSONArray(sessionStore.getNumbers()))
            .put("permissions", permissions)
            .put("metadata", JSONObject(engageParams.extraMetadata))
        // The answer is ignored. An IOException from the server goes to the caller, and the caller
        // decides whether to retry.
        apiService.post(context, "/token", body)
    }

    /** The firebase part's push token; null without that part or a token. */
    fun fetch(context: Context): String? = EngageModules.firebase.component?.getToken()
}
