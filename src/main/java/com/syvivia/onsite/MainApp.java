/*
 * Android Application subclass that, at process start, stores the application context and a table
 * of default settings in static fields so any code can reach them through static getters. It also
 * keeps the app's shared date patterns and formatters, and lazily builds one Jackson ObjectMapper
 * that reads and writes dates with the database pattern. The context and the default properties
 * are only filled in onCreate, so callers must run after the Application has been created.
 */
package com.syvivia.onsite;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.Tracker;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Properties;

import onsite.common.analytics.UniPhiAnalyticsTracker;
import onsite.common.util.Constants;

public class MainApp extends Application {

    /**
     * Built on the first getObjectMapper call from jsonFactory, then shared by every later caller.
     */
    private static ObjectMapper objectMapper;
    private static Tracker tracker;
    private static GoogleAnalytics googleAnalytics;
    private static Context appContext;
    private static JsonFactory jsonFactory = new JsonFactory();

    /**
     * "kk" is SimpleDateFormat's 1-24 hour of day, so half past midnight prints as "24:30" here,
     * while "HH" in the database pattern gives "00:30".
     */
    public static final String DOCUMENT_EDIT_DATE_FORMAT = "MMM dd yyyy, kk:mm";
    public static final String DB_APP_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String UI_APP_DATE_FORMAT = "MMM dd yyyy";
    public static final String USER_INPUT_DATE_FORMAT = "dd/MM/yyyy";

    public static Properties defaultAppProperties;

    /**
     * One formatter per pattern above, created once; dbSDF is also the date format handed to the
     * shared ObjectMapper.
     */
    public static final SimpleDateFormat docSDF = new SimpleDateFormat(DOCUMENT_EDIT_DATE_FORMAT);
    public static final SimpleDateFormat dbSDF = new SimpleDateFormat(DB_APP_DATE_FORMAT);
    public static final SimpleDateFormat uiSDF = new SimpleDateFormat(UI_APP_DATE_FORMAT);
    public static final SimpleDateFormat userInputSDF = new SimpleDateFormat(USER_INPUT_DATE_FORMAT);
    public static String TRACKING_ID_IN_USE = "";

    /**
     * Creates the mapper only while the field is null and returns that same instance afterwards.
     * Dates are written and parsed as yyyy-MM-dd HH:mm:ss, and JSON fields with no matching Java
     * property are skipped instead of failing deserialization.
     */
    public static ObjectMapper getObjectMapper() {
        if (objectMapper == null) {
            objectMapper = new ObjectMapper(jsonFactory);
            objectMapper.setDateFormat(dbSDF);
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }

        return objectMapper;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored statically so code without its own Context can reach it through getAppContext.
        appContext = getApplicationContext();
        defaultAppProperties = loadDefaultProperties();
    }

    /**
     * Initialize Google Analytics and get a tracker instance.
     */
    private void initGA() {

        googleAnalytics = GoogleAnalytics.getInstance(this);

        if (Constants.DEVELOPMENT) {
            googleAnalytics.setDryRun(true);
            googleAnalytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
        }

        tracker = googleAnalytics.getTracker(TRACKING_ID_IN_USE);

        // Set GA dispatch period at 60 seconds.
        GAServiceManager.getInstance().setLocalDispatchPeriod(UniPhiAnalyticsTracker.GA_DISPATCH_PERIOD);
    }

    /**
     * Return GA tracker instance.
     */
    public static Tracker getGaTracker() {
        return tracker;
    }

    /**
     * Return GA instance.
     */
    public static GoogleAnalytics getGAInstance() {
        return googleAnalytics;
    }

    /**
     * Reads the raw resource default_app as a properties file and resolves each key name and value
     * name to the string resource of that name in this package. For example, an entry a=b is
     * stored as getString(R.string.a) mapped to getString(R.string.b). If two keys resolve to the
     * same text, the later put replaces the earlier one. On an IOException the stack trace is
     * printed and the entries resolved so far are returned. A name with no matching string makes
     * getIdentifier return 0, and getString then throws Resources.NotFoundException, which is not
     * caught here.
     */
    private Properties loadDefaultProperties() {

        Resources retResources = getResources();
        String packageName = getPackageName();

        InputStream in = null;
        Properties defaultProps = new Properties();
        try {
            in = retResources.openRawResource(R.raw.default_app);
            Properties propertiesRef = new Properties();
            propertiesRef.load(in);

            // Keys and values in the raw file are string resource names; resolve both
            Enumeration<?> props = propertiesRef.propertyNames();
            while (props.hasMoreElements()) {
                String inQuestion = (String) props.nextElement();
                defaultProps.put(
                        retResources.getString(retResources.getIdentifier(inQuestion, "string", packageName)),
                        retResources.getString(retResources.getIdentifier(propertiesRef.getProperty(inQuestion), "string", packageName))
                );
            }
            System.out.println("properties: " + defaultProps);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not loading succeeded, so the raw resource stream is released on
            // every path.
            if (in != null) try {
                in.close();
            } catch (Exception e) {
            }
        }

        return defaultProps;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Properties getDefaultAppProperties() {
        return defaultAppProperties;
    }
}
