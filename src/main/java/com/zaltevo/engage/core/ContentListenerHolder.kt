package com.zaltevo.engage.core

/**
 * The host's content listeners.
 */
class ContentListenerHolder {
    @JvmField
    var pushedListener: EngageApp.OnEngageContentPushedListener? = null

    @JvmField
    var displayedListener: EngageApp.OnEngageContentDisplayedListener? = null
}
