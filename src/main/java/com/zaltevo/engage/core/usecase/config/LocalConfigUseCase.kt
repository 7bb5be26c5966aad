package com.zaltevo.engage.core.usecase.config

import android.content.Context
import android.content.pm.PackageManager
import com.zaltevo.engage.core.config.EngageConfig
import com.zaltevo.engage.core.prefs.EngagePrefs

/**
 * Reads the host's configuration from its manifest meta-data; null without a TID.
 */
class LocalConfigUseCase(private val prefs: EngagePrefs) {
    class Params(val context: Context)

    fun execute(params: Params): EngageConfig? {
        val context = params.context
        /**
         * Null when the manifest has no meta-data at all.
         */
        val metaData = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData ?: return null
        /**
         * get, not getString: a numeric TID is parsed by Android as a number and still taken as
         * text.
         */
        val tid = metaData.get(TID)?.toString() ?: return null
        /**
         * URL and challenge fall back to defaults. The clean interval comes from preferences, not
         * the manifest.
         */
        return EngageConfig(
            tid,
            metaData.getString(API_URL) ?: DEFAULT_API_URL,
            metaData.getString(CHALLENGE) ?: DEFAULT_CHALLENGE,
            prefs.getCleanInterval(context),
        )
    }

    companion object {
        const val TID = "com.zaltevo.engage.TID"
        const val API_URL = "com.zaltevo.engage.API_URL"
        const val CHALLENGE = "com.zaltevo.engage.CHALLENGE"
        const val DEFAULT_API_URL = "https://api.engage.zaltevo.com"
        const val DEFAULT_CHALLENGE = "sms"
    }
}
