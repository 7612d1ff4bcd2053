/*
 * Static helper that returns the Google Analytics EasyTracker instance the library provides for
 * the given Android context.
 */
package onsite.common.analytics;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;

public final class UniPhiAnalytics {

    public static final String TAG = "UniPhiAnalytics";

    private static EasyTracker easyTracker;

    public static EasyTracker getTracker(Context context) {
        return EasyTracker.getInstance(context);
    }
}
