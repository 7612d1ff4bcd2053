/*
 * Stand-in for the Google Analytics v3 SDK class of this name, which no registry serves: there is
 * nothing to dispatch, so the dispatch period changes nothing.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager {
    private static final GAServiceManager instance = new GAServiceManager();

    public static GAServiceManager getInstance() {
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
    }
}
