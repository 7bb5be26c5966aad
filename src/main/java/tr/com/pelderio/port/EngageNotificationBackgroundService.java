/*
 * Receives Firebase Cloud Messaging callbacks and relays them to the EngageApp singleton: data
 * messages the Engage SDK recognizes are handed over for handling, and each refreshed token is
 * reported to it.
 */
package tr.com.pelderio.port;

import com.zaltevo.engage.core.EngageApp;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public final class EngageNotificationBackgroundService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Throws immediately on a null message, before the base class runs.
        Intrinsics.checkNotNullParameter(message, "message");
        super.onMessageReceived(message);
        System.out.println("Inside Native Service Handler");
        EngageApp.Companion companion = EngageApp.Companion;
        // Messages that are not Engage messages get only the base handling and the log line.
        if (companion.isEngageMessage(message.getData())) {
            EngageApp instance = companion.getInstance();
            Map<String, String> data = message.getData();
            Intrinsics.checkNotNullExpressionValue(data, "message.data");
            instance.handlePushMessage(data);
        }
    }

    @Override
    public void onNewToken(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        super.onNewToken(token);
        // Engage is notified on every token refresh, after the base class.
        EngageApp.Companion.getInstance().onCustomTokenRefreshed(token);
    }
}
