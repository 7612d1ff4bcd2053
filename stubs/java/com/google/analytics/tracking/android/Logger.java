/*
 * Stand-in for the Google Analytics v3 SDK interface of this name, which no registry serves.
 */
package com.google.analytics.tracking.android;

public interface Logger {
    enum LogLevel { VERBOSE, INFO, WARNING, ERROR }

    void setLogLevel(LogLevel level);
}
