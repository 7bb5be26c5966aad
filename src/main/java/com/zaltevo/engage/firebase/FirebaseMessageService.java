/*
 * Receives Firebase pushes and token refreshes and forwards them to EngageApp, dropping anything
 * that is not an Engage message or that arrives before EngageApp is initialized. When Firebase
 * delivers a push at a different priority than it was sent with, a PushThrottled event is recorded
 * and uploaded at once, provided analytics was set through FirebaseComponent.
 */
package com.zaltevo.engage.firebase;

import androidx.annotation.Keep;

import com.zaltevo.engage.core.EngageApp;
import com.zaltevo.engage.core.service.analytics.Event;
import com.zaltevo.engage.core.service.analytics.IAnalyticsManager;
import com.zaltevo.engage.core.service.analytics.TelemetryEvent;
import com.zaltevo.engage.core.util.log.L;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.UUID;

@Keep
public class FirebaseMessageService extends FirebaseMessagingService {
    //
    // override functions
    //

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        L.d("Received message");
        if ( message == null ) {
            L.e("Firebase RemoteMessage is null");
            return;
        }

        if ( EngageApp.isEngageMessage(message.getData()) ) {
            // Telemetry is sent even when EngageApp is not initialized, since it goes through the
            // analytics manager rather than EngageApp.
            if ( message.getOriginalPriority() != message.getPriority() ) {
                IAnalyticsManager analytics = AnalyticsHolder.analytics;
                if( analytics != null ) {
                    analytics.stashImmediateEvent(new TelemetryEvent(UUID.randomUUID().toString(), null, new Event.DeviceState.PushThrottled()));
                    AnalyticsHolder.analytics.uploadImmediateEvents(this);
                }
            }
            if ( EngageApp.isInitialized() ) {
                EngageApp.getInstance().handlePushMessage(message.getData());
            }
        }
    }

    @Override
    public void onNewToken(final String token) {
        L.d("Token Refreshed by firebase");
        // A refresh that arrives before initialization is dropped, not queued.
        if ((token == null) || !EngageApp.isInitialized()) {
            return;
        }
        EngageApp.getInstance().onCustomTokenRefreshed(token);
    }
}
