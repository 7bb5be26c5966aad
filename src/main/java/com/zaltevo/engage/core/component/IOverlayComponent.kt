package com.zaltevo.engage.core.component

import android.content.Context

/**
 * The overlay part: content shown over the call screen.
 */
interface IOverlayComponent {
    fun dismissOverlay(context: Context): Boolean
}
