package onsite.common.analytics;

/**
 * Constants only: the analytics property ids and the dispatch period used for setup.
 */
public final class UniPhiAnalyticsTracker {
    public static final String TAG = "UniPhiAnalyticsTracker";


    /**
     * Tracker ids of the Google Analytics properties.
     */
    public static final String GA_PROPERTY_ID_DEVELOPMENT = "UA-XXXXXXXX-X";
    public static final String GA_PROPERTY_ID_PRODUCTION = "";

    /**
     * The dispatch period in seconds.
     */
    public static final int GA_DISPATCH_PERIOD = 60;
}
