package com.zaltevo.engage.core.remote.api.client

import android.content.Context
import com.zaltevo.engage.core.ChallengeType
import com.zaltevo.engage.core.data.ChallengeNetwork
import org.json.JSONObject

/**
 * [ChallengeNetwork] on the Engage server's /register and /verify.
 */
class NetworkClient : ChallengeNetwork {
    override fun register(context: Context, number: String, challenge: ChallengeType, pushToken: String?) {
        ApiService().post(
            context,
            "/register",
            JSONObject().put("number", number).put("challenge", challenge.name.lowercase()).put("pushToken", pushToken),
        )
    }

    override fun verify(context: Context, number: String, code: String) {
        // Throws IOException as ApiService does, including a Failure for a non-2xx answer.
        ApiService().post(context, "/verify", JSONObject().put("number", number).put("code", code))
    }
}
