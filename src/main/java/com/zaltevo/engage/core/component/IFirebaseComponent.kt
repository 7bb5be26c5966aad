package com.zaltevo.engage.core.component

import android.content.Context
import com.zaltevo.engage.core.service.analytics.IAnalyticsManager

/**
 * The firebase part: push messaging for the SDK.
 */
interface IFirebaseComponent {
    /** The push token, or null when none can be had. */
    fun getToken(): String?

    fun initialize(context: Context?)

    /**
     * EngageCoreServiceImpl hands its analytics manager here when it is built.
     */
    fun setAnalytics(analytics: IAnalyticsManager?)
}
