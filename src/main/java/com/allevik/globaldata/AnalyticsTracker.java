/*
 * Sends Google Analytics screen views and events through a lazily created singleton that keeps
 * only the application context. Each send asks getTracker for a new tracker from the shared
 * GoogleAnalytics instance and sends one hit on it.
 */
package com.allevik.globaldata;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {

    private static AnalyticsTracker instance = null;

    private Context context;

    private AnalyticsTracker(Context context) {
        // Keeping the application context instead of the caller's stops the long-lived singleton
        // from holding an activity.
        this.context = context.getApplicationContext();
    }

    private synchronized Tracker getTracker() {
        return GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-X");
    }

    public void sendScreenView(String screenName) {
        Tracker t = getTracker();
        t.setScreenName(screenName);

        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static AnalyticsTracker getInstance(Context context) {
        // Only the first caller's context is used, and later context arguments are ignored.
        if (instance == null) {
            instance = new AnalyticsTracker(context);
        }
        return instance;
    }

    public void sendEvent(String category, String label) {
        Tracker t = getTracker();
        // The label is sent as the event action, and no separate event label is set.
        t.send(new HitBuilders.EventBuilder().setCategory(category)
                .setAction(label)
                .build());
    }

}
