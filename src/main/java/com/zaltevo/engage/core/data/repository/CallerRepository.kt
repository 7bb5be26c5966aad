package com.zaltevo.engage.core.data.repository

import android.content.Context
import com.zaltevo.engage.core.domain.repository.PhoneRepository
import com.zaltevo.engage.core.remote.api.client.ApiFactory
import com.zaltevo.engage.core.storage.Storage
import com.zaltevo.engage.core.util.AppPreferences
import org.json.JSONObject

/**
 * [PhoneRepository] on the SDK's storage and the server's /unregister and /change-number.
 */
class CallerRepository(
    private val storage: Storage,
    private val apiFactory: ApiFactory,
    private val preferences: AppPreferences,
) : PhoneRepository {
    override fun getNumbers(): List<String> = storage.getNumbers()

    override fun addNumber(number: String) = storage.addNumber(number)

    override fun removeNumber(number: String) = storage.removeNumber(number)

    /**
     * This only tells the server; the stored number is removed separately through removeNumber.
     */
    override fun unregister(context: Context, number: String) {
        apiFactory.create().post(context, "/unregister", JSONObject().put("number", number))
    }

    /**
     * This changes the number on the server only; storage keeps from until the caller updates it.
     */
    override fun changeNumber(context: Context, from: String, to: String) {
        apiFactory.create().post(context, "/change-number", JSONObject().put("from", from).put("to", to))
    }
}
