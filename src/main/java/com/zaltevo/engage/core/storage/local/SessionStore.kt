package com.zaltevo.engage.core.storage.local

import android.content.Context
import com.zaltevo.engage.core.storage.Storage
import com.zaltevo.engage.core.util.AppPreferences

/**
 * What the server knows this device by: its push token and registered numbers.
 */
class SessionStore(private val preferences: AppPreferences, private val storage: Storage) {
    /**
     * The token comes from preferences and the numbers from storage: two stores behind one view.
     */
    fun getToken(context: Context): String? = preferences.getToken(context)

    fun getNumbers(): List<String> = storage.getNumbers()
}
