package com.zaltevo.engage.firebase

import com.zaltevo.engage.core.service.analytics.IAnalyticsManager

/**
 * The core's analytics manager, for the push service (FirebaseComponent.setAnalytics).
 */
object AnalyticsHolder {
    /**
     * Null until FirebaseComponent.setAnalytics has run.
     */
    @JvmField
    var analytics: IAnalyticsManager? = null
}
