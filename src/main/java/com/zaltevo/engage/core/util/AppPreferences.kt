package com.zaltevo.engage.core.util

import android.content.Context
import android.content.SharedPreferences
import com.zaltevo.engage.core.prefs.EngagePrefs

/**
 * [EngagePrefs] in the SDK's SharedPreferences, with the enabled flag and the push token.
 */
object AppPreferences : EngagePrefs {
    /**
     * These names are what sits on disk. Renaming any of them loses stored values.
     */
    private const val FILE = "cyd_storage"
    private const val DEVICE_ID = "engage_device_id"
    private const val ENABLED = "engage_enabled"
    private const val CLEAN_INTERVAL = "engage_clean_interval"
    private const val TOKEN = "engage_token"

    /** Minutes between two CleanTask runs until the host or the server sets another. */
    const val DEFAULT_CLEAN_INTERVAL = 24 * 60

    /**
     * The application context makes every caller's Context reach the same file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    override fun getDeviceId(context: Context): String? = prefs(context).getString(DEVICE_ID, null)

    /**
     * apply writes to disk in the background. Reads in this process see the new value at once.
     */
    override fun setDeviceId(context: Context, deviceId: String) =
        prefs(context).edit().putString(DEVICE_ID, deviceId).apply()

    override fun getCleanInterval(context: Context): Int =
        prefs(context).getInt(CLEAN_INTERVAL, DEFAULT_CLEAN_INTERVAL)

    fun setCleanInterval(context: Context, minutes: Int) =
        prefs(context).edit().putInt(CLEAN_INTERVAL, minutes).apply()

    /**
     * True unless set, so a fresh install starts enabled.
     */
    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(ENABLED, true)

    fun setEnabled(context: Context, enabled: Boolean) =
        prefs(context).edit().putBoolean(ENABLED, enabled).apply()

    fun getToken(context: Context): String? = prefs(context).getString(TOKEN, null)

    /**
     * The token is sensitive, so log it only through L.v with sensitive set.
     */
    fun setToken(context: Context, token: String) = prefs(context).edit().putString(TOKEN, token).apply()
}
