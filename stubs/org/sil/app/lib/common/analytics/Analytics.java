package org.sil.app.lib.common.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the analytics service the app sends its events to: logs each event and keeps the ones sent.
 */
public class Analytics {

    private final List<AnalyticsEventShareApp> events = new ArrayList<>();

    public void trackEvent(AnalyticsEventShareApp event) {
        Log.i("AB-Analytics", event.getName() + " " + event.getAttributes());
        events.add(event);
    }

    // The events sent, oldest first
    public List<AnalyticsEventShareApp> getEvents() {
        return events;
    }
}
