/*
 * Stand-in for the analytics service's tracker: send() writes the hit to the log under the tag
 * "Analytics" instead of sending it anywhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Log.i("Analytics", trackingId + " hit " + hit);
    }
}
