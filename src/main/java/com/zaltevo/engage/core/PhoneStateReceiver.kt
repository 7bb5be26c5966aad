/*
 * Turns phone-state broadcasts into call lifecycle events by comparing the new telephony state
 * with the last one saved in the cyd_storage preferences. Each handled broadcast maps both states
 * to CallStateMonitor.State, saves the new state, and stops when nothing changed. A change is
 * dispatched on the previous and current pair: a first or second incoming call goes to
 * handleIncomingCall, answer and ignore are tracked as events, the end of an active call goes to
 * onCallEnded, and the one remaining pair is tracked as Unknown.
 */
package com.zaltevo.engage.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import com.zaltevo.engage.core.service.analytics.CallEvent
import com.zaltevo.engage.core.util.log.L

class PhoneStateReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context?,
        intent: Intent?,
    ) {
        // Before the SDK is initialized nothing is tracked, and the saved state is not updated
        // either.
        if (context == null || intent == null || !EngageApp.isInitialized()) {
            return
        }

        // Only broadcasts carrying the incoming-number extra are handled; others return before the
        // saved state is read or written, so they never form a transition.
        val state: String?
        if (intent.hasExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)) {
            state = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
        } else {
            return
        }

        // A missing saved value maps to Idle, matching how Idle is stored as null below; any other
        // unexpected string also maps to Idle.
        val previousState: CallStateMonitor.State?
        when (context.applicationContext.getSharedPreferences(
            "cyd_storage",
            Context.MODE_PRIVATE,
        )
            .getString("engage_phone_state", null)) {
            TelephonyManager.EXTRA_STATE_RINGING -> previousState =
                CallStateMonitor.State.Ringing
            TelephonyManager.EXTRA_STATE_OFFHOOK -> previousState =
                CallStateMonitor.State.OffHook
            else -> previousState = CallStateMonitor.State.Idle
        }

        val currentState: CallStateMonitor.State
        when (state) {
            TelephonyManager.EXTRA_STATE_RINGING -> currentState = CallStateMonitor.State.Ringing
            TelephonyManager.EXTRA_STATE_OFFHOOK -> currentState = CallStateMonitor.State.OffHook
            else -> currentState = CallStateMonitor.State.Idle
        }

        // Saving before the change check makes a repeated broadcast with the same state a no-op.
        // Example: RINGING then OFFHOOK saves RINGING, then the second broadcast reads Ringing,
        // sees OffHook and tracks CallAnswered.
        context.applicationContext.getSharedPreferences(
            "cyd_storage",
            Context.MODE_PRIVATE,
        )
            .edit()
            .putString(
                "engage_phone_state",
                if (currentState == CallStateMonitor.State.Idle) {
                    null
                } else {
                    state
                },
            )
            .apply()

        // Only proceed if state changed
        if (previousState == currentState) {
            return
        }

        // We now know state has changed

        if (previousState == CallStateMonitor.State.Idle && currentState == CallStateMonitor.State.Ringing) {
            L.i("new call started")
            // false marks a first incoming call; the OffHook-to-Ringing branch passes true for a
            // call arriving during an active one.
            CallStateMonitor.handleIncomingCall(context, intent, false)
        } else if (previousState == CallStateMonitor.State.Ringing && currentState == CallStateMonitor.State.OffHook) {
            L.i("call answered")
            CallStateMonitor.trackEvent(context, CallEvent.CallAnswered)
        } else if (previousState == CallStateMonitor.State.Ringing && currentState == CallStateMonitor.State.Idle) {
            L.i("call ignored")
            CallStateMonitor.trackEvent(context, CallEvent.CallIgnored)
        } else if (previousState == CallStateMonitor.State.OffHook && currentState == CallStateMonitor.State.Ringing) {
            L.i("multi call started")
            CallStateMonitor.handleIncomingCall(context, intent, true)
        } else if (previousState == CallStateMonitor.State.OffHook && currentState == CallStateMonitor.State.Idle) {
            L.i("call ended")
            CallStateMonitor.onCallEnded(context.applicationContext)
        } else {
            // Of the six possible changes, only Idle to OffHook reaches here, and it is tracked as
            // Unknown.
            L.i("hiding overlay")
            CallStateMonitor.trackEvent(context, CallEvent.Unknown)
        }
    }
}
