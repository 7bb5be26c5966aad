/*
 * Analytics contract used by the push code: events are stashed from ids, an Event and an optional
 * summary, or passed as TelemetryEvent objects.
 */
package com.zaltevo.engage.core.service.analytics;

import android.content.Context;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public interface IAnalyticsManager {

    void stashEvent(String subjectId, String eventId, Event event, String summary);

    void  stashEvent(String subjectId, String eventId, Event event);

    void stashEvent(TelemetryEvent event);

    /**
     * FirebaseMessageService calls this and then uploadImmediateEvents for each throttled push.
     */
    void stashImmediateEvent(TelemetryEvent event);

    void uploadImmediateEvents(Context context);

    void storeStashedEvents();

    void uploadOpenEvent(Context context, List<TelemetryEvent> offlineEvents);
}
