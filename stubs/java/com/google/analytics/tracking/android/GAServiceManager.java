/*
 * Stand-in for the Google Analytics v3 SDK class of this name, which no registry serves: it keeps
 * the dispatch period it is given; there is nothing to dispatch.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager {
    private static final GAServiceManager instance = new GAServiceManager();
    private int dispatchPeriod;

    public static GAServiceManager getInstance() {
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        dispatchPeriod = seconds;
    }
}
