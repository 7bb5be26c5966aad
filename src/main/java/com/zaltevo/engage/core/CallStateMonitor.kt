package com.zaltevo.engage.core

import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Base64
import com.zaltevo.engage.core.di.EngageServices
import com.zaltevo.engage.core.domain.model.EngageContent
import com.zaltevo.engage.core.service.analytics.CallEvent
import com.zaltevo.engage.core.storage.StorageRegistry
import com.zaltevo.engage.core.util.PhoneNumberParser
import com.zaltevo.engage.core.util.TimeUtil
import com.zaltevo.engage.core.util.log.L

/**
 * Follows calls from content numbers: shows the content to the displayed listener when one rings
 * and reports what the call did.
 */
object CallStateMonitor {
    enum class State { Idle, Ringing, OffHook }

    /** The active content of the current call, or null when its number has none. */
    @Volatile
    private var current: EngageContent? = null

    /**
     * Every ring replaces current, with null when disabled or unmatched, so a later call never
     * files events under an earlier call's content.
     */
    fun handleIncomingCall(context: Context, intent: Intent, isMultiCall: Boolean) {
        val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        val content = number?.takeIf { EngageApp.isEnabled(context) }?.let { activeContent(context, it) }
        current = content
        if (number == null || content == null) return
        L.i("Content ${content.metadata.ctid} rings${if (isMultiCall) " during another call" else ""}")
        val displayed = EngageApp.EngageDisplayedContent(number, content.contact?.givenName, TimeUtil.now())
        // An empty imageData counts as no image, so Base64 never decodes it.
        content.contact?.imageData?.ifEmpty { null }?.let { displayed.imageData = Base64.decode(it, Base64.DEFAULT) }
        EngageModules.contentListenerHolder.displayedListener?.onDisplayed(displayed)
    }

    fun trackEvent(context: Context, event: CallEvent) {
        // Events during calls from numbers without content are dropped.
        val content = current ?: return
        EngageServices.getAnalyticsManager().stashEvent(content.metadata.tid, content.metadata.ctid, event)
    }

    /** The call's end: its event is stashed and the stashed events are stored. */
    fun onCallEnded(context: Context) {
        trackEvent(context, CallEvent.CallEnded)
        // This is cleared only after CallEnded is stashed; in the other order, trackEvent would
        // drop that event.
        current = null
        EngageServices.getAnalyticsManager().storeStashedEvents()
    }

    private fun activeContent(context: Context, number: String): EngageContent? {
        val now = TimeUtil.now()
        // The first stored content matches when its window [nbf, exp) holds now and one of its
        // numbers matches. Null storage means no content.
        return StorageRegistry.storage?.getContents()?.firstOrNull { content ->
            content.metadata.nbf <= now && now < content.metadata.exp &&
                content.aNumbers.any { it != null && PhoneNumberParser.isNumberMatch(context, it, number) }
        }
    }
}
