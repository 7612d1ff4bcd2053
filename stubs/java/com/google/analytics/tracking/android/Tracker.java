/*
 * Stand-in for the Google Analytics v3 SDK class of this name, which no registry serves. It sends
 * nothing anywhere: each hit is written to the log.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {

    public void send(Map<String, String> params) {
        Log.d("Tracker", String.valueOf(params));
    }
}
