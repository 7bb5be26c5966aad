package com.zaltevo.engage.core.prefs

import android.content.Context

/**
 * What the SDK keeps between starts.
 */
interface EngagePrefs {
    /**
     * May answer null, while setDeviceId only takes a non-null id.
     */
    fun getDeviceId(context: Context): String?

    fun setDeviceId(context: Context, deviceId: String)

    /** The clean interval in minutes. */
    fun getCleanInterval(context: Context): Int
}
