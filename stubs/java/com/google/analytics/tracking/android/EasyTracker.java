/*
 * Stand-in for the Google Analytics v3 SDK class of this name, which no registry serves: one
 * tracker per process that logs activity starts and stops as hits and sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class EasyTracker extends Tracker {
    private static EasyTracker instance;

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        send(screen(activity, "start"));
    }

    public void activityStop(Activity activity) {
        send(screen(activity, "stop"));
    }

    private static Map<String, String> screen(Activity activity, String state) {
        Map<String, String> hit = new HashMap<>();
        hit.put("screen", activity.getClass().getName());
        hit.put("state", state);
        return hit;
    }
}
