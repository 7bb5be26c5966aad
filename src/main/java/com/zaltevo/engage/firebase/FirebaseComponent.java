/*
 * Registers a Firebase app for push messaging and fetches its messaging token, using either the
 * default app or one named "libcyd" depending on whether another Firebase app already exists.
 * initialize must run before getToken, because getToken reads the "libcyd" app whenever more than
 * one app is registered. setAnalytics passes the analytics manager to FirebaseMessageService
 * through a shared static field.
 */
package com.zaltevo.engage.firebase;

import android.content.Context;

import androidx.annotation.Keep;

import com.zaltevo.engage.core.component.IFirebaseComponent;
import com.zaltevo.engage.core.service.analytics.IAnalyticsManager;
import com.zaltevo.engage.core.util.log.L;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

@Keep
public class FirebaseComponent implements IFirebaseComponent {

    @Override
    public String getToken() {
        String value = null;

        // Tasks.await blocks until the token task finishes; any failure, such as no default app
        // existing or a call made on the main thread, is caught and leaves null.
        try {
            // use the secondary "libcyd" app when the host app already has its own Firebase app
            value = Tasks.await((FirebaseApp.getApps(FirebaseApp.getInstance().getApplicationContext()).size() > 1 ? FirebaseApp.getInstance("libcyd").get(FirebaseMessaging.class) : FirebaseMessaging.getInstance()).getToken());
            L.v("Token from engage-firebase is: " + value, true);
        } catch (Throwable t) {
            L.e("Couldn't get new token. " + t.getMessage());
            t.printStackTrace();
        }

        return value;
    }

    @Override
    public void initialize(Context context) {
        if ( context == null ) {
            L.e("Cannot initalize firebase. Context is null");
            return;
        }

        L.d("Setting up internal firebase.");


        ConfigStrings.decode("Njc0MTE5MzMwNjE5");

        Context applicationContext = context.getApplicationContext();
        // Example: with no app yet the count is 0, so this becomes the default app and getToken
        // later sees one app; if the host already has one, this is named "libcyd" and getToken
        // sees two.
        FirebaseApp.initializeApp(applicationContext, new FirebaseOptions.Builder()
                .setApiKey(ConfigStrings.decode("QUb8OIF8Cgb8MhynTPYxNV5NF5g2OaRBweYcg8K0NbKbS2gzYoBP"))
                .setApplicationId(ConfigStrings.decode("MTo2NzQxMTkzMzA2MTk6YW5kcm9pZDo4MzdlZTVmYmIxMjY4NWZl"))
                .setDatabaseUrl(ConfigStrings.decode("aHR0cHM6Ly9jYWxsZXJ5ZC1iZWM3ZC5maXJlYmFzZWlvLm9t"))
                .setGcmSenderId(ConfigStrings.decode("Njc0MTE5MzMwNjE5"))
                .setStorageBucket(ConfigStrings.decode("Y2FsbGVyeWQtYmVjN2QuYXBwc3BvdC5jb20="))
                .setProjectId(ConfigStrings.decode("Y2FsbGVyeWQtYmVjN2Q="))
                .build(), FirebaseApp.getApps(applicationContext).size() == 0 ? "[DEFAULT]" : "libcyd");

        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    }

    @Override
    public void setAnalytics(IAnalyticsManager analytics) {
        // Static field read by FirebaseMessageService; until this runs, throttled pushes record no
        // telemetry.
        AnalyticsHolder.analytics = analytics;
    }
}
