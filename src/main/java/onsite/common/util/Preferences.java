/*
 * Stores settings in three SharedPreferences files. A per-user file, named from UNIPHI_STORE plus
 * the user id, holds the auth and staff id cookies and the Windows login flag. The shared
 * UNIPHI_STORE file holds filter and sort choices, the first-run flag and the current section, so
 * these are common to every user on the device. USER_PREFERENCE_FILE holds string settings, which
 * getUserPreferences layers over MainApp.defaultAppProperties; the offline-download checks read
 * their values from there. logoutUser fetches the current user before logging out in the login
 * database, because that user names the per-user file it clears.
 */
package onsite.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.syvivia.onsite.MainApp;
import com.syvivia.onsite.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import onsite.common.model.DocumentStatus;
import onsite.common.model.IssueCategory;
import onsite.common.model.IssueEscalation;
import onsite.common.model.IssueStatus;
import onsite.common.model.Template;
import onsite.common.network.HttpManager;
import onsite.common.orm.DatabaseHelper;
import onsite.common.orm.LoginUsersDbHelper;
import onsite.common.service.DownloadService;
import onsite.common.service.UploadService;
import onsite.issues.parcel.UserContext;

/**
 * Utility class to store important Uniphi settings.
 * These settings uniquely identify any user.
 * And any preferences for the application.
 *
 */
public class Preferences {

    public static final String FIRST_RUN = "firstRun";
    public final static String TAG = Preferences.class.getSimpleName();
    public final static String IS_WINDOWS_LOGIN = "isWindowsLogin";
    public static final String AUTH_COOKIE = ".ASPXAUTH";
    public static final String STAFF_ID_COOKIE = "staffID";
    /**
     * Used both as the shared file name and as the prefix of each per-user file, for example
     * "UNIPHI.STORE.42" for user id 42.
     */
    private static final String UNIPHI_STORE = "UNIPHI.STORE";
    public static final String LOOKING_AT = "currentlyLookingAt";
    private final static String USER_PREFERENCE_FILE = "USER_PREFERENCE_FILE";

    public static void logoutUser(Context context) {
        LoginUsersDbHelper dbHelper = LoginUsersDbHelper.getDBHelper(context);
        UserContext usercontext = dbHelper.getCurrentUser();

        // Passing null to putString removes the entry, so after logout both cookie getters return
        // "" for this user.
        Preferences.setStaffIdCookieAsString(context, usercontext, null);
        Preferences.setAuthCookieAsString(context, usercontext, null);
        Preferences.setWindowsLoginForServer(context, usercontext, null);
        dbHelper.logoutUser();

        Util.copyUsersDB();

        //stop the upload and download services
        Intent uploadService = new Intent(context, UploadService.class);
        context.stopService(uploadService);

        Intent downloadService = new Intent(context, DownloadService.class);
        context.stopService(downloadService);

        DatabaseHelper.reset();

        ULog.log(TAG, "Logged out user");

        HttpManager.clearWindowsLoginDetails();
    }

    public static UserContext getCurrentUserDetails(Context context) {
        LoginUsersDbHelper dbHelper = LoginUsersDbHelper.getDBHelper(context);
        return dbHelper.getCurrentUser();
    }

    /**
     * A user must be signed in, because the result of getCurrentUser is dereferenced without a
     * null check.
     */
    public static int getCurrentStaffId(Context context) {
        return getCurrentUserDetails(context).getStaffID();
    }

    private static String getUniphiStoreForUser(Context context, UserContext user) {
        return UNIPHI_STORE + "." + LoginUsersDbHelper.getUserId(user);
    }

    public static void setWindowsLoginForServer(Context context, UserContext user, Boolean isWindowsLogin) {
        SharedPreferences sp = context.getSharedPreferences(getUniphiStoreForUser(context, user), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        // Null removes the flag rather than storing false, and isWindowsLoginForServer then reads
        // its default of false.
        if (isWindowsLogin == null) {
            edit.remove(IS_WINDOWS_LOGIN);
        } else {
            edit.putBoolean(IS_WINDOWS_LOGIN, isWindowsLogin);
        }

        edit.apply();
        // The user must be non-null here, because its server URL is read for the log line.
        ULog.log(TAG, "Set Windows login " + (isWindowsLogin == null ? "null" : isWindowsLogin.toString()) + " for " + user.getServerUrl());
    }

    public static boolean isWindowsLoginForServer(Context context, UserContext user) {
        SharedPreferences sp = context.getSharedPreferences(getUniphiStoreForUser(context, user), Context.MODE_PRIVATE);
        return sp.getBoolean(IS_WINDOWS_LOGIN, false);
    }

    public static void setAuthCookieAsString(Context context, UserContext user, String cookie) {
        SharedPreferences sp = context.getSharedPreferences(getUniphiStoreForUser(context, user), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        // A null cookie removes the key, so getAuthCookieAsString falls back to "".
        edit.putString(AUTH_COOKIE, cookie);
        edit.apply();
        ULog.log(TAG, "Refreshed auth cookie");
    }

    public static void setStaffIdCookieAsString(Context context, UserContext user, String cookie) {
        SharedPreferences sp = context.getSharedPreferences(getUniphiStoreForUser(context, user), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        edit.putString(STAFF_ID_COOKIE, cookie);
        edit.apply();
        ULog.log(TAG, "Refreshed staff id cookie");
    }

    public static String getAuthCookieAsString(Context context, UserContext user) {
        SharedPreferences sp = context.getSharedPreferences(getUniphiStoreForUser(context, user), Context.MODE_PRIVATE);
        // Returns "" when no cookie was ever stored or it was cleared, never null.
        return sp.getString(AUTH_COOKIE, "");
    }

    public static String getStaffIdCookieAsString(Context context, UserContext user) {
        SharedPreferences sp = context.getSharedPreferences(getUniphiStoreForUser(context, user), Context.MODE_PRIVATE);
        return sp.getString(STAFF_ID_COOKIE, "");
    }

    /**
     * Manages filter selections.
     *
     * @param context
     * @param filterKey - This can be one of the static TAGs from the ModelObjects
     * @param filters   - Current state of selected filters.
     */
    //Note - make sure to add enum based default filter through getFilterPreference
    public static void setFilterPreference(Context context, String filterKey, Set<String> filters) {
        // Filters go to the shared file, not the per-user one, so one set per filterKey serves
        // every account on the device.
        SharedPreferences sp = context.getSharedPreferences(UNIPHI_STORE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        // Replaces any earlier set stored for this key as a whole.
        edit.putStringSet(filterKey, filters);
        edit.apply();
        ULog.log(TAG, "Filter preference set for " + filterKey + " = " + filters);
    }

    public static Set<String> getFilterPreference(Context context, String filterCriteria) {
        SharedPreferences sp = context.getSharedPreferences(UNIPHI_STORE, Context.MODE_PRIVATE);

        // A null default lets the missing case and the empty-set case share one branch below.
        Set<String> filter = sp.getStringSet(filterCriteria, null);

        //This should set the default NONE_OR_ALL filter
        if (filter == null || filter.isEmpty()) {

            filter = new HashSet<>();
            String allString = DatabaseHelper.NONE_OR_ALL_LABEL.ALL.toString();

            if (filterCriteria.equals(IssueStatus.TAG)) {
                filter.add("Open");
            } else if (filterCriteria.equals(IssueCategory.TAG)) {
                filter.add(allString);
            } else if (filterCriteria.equals(IssueEscalation.TAG)) {
                filter.add(allString);
            } else if (filterCriteria.equals(DocumentStatus.TAG)) {
                filter.add(allString);
            } else if (filterCriteria.equals(Template.TAG)) {
                filter.add(allString);
            }
        }

        // A key outside the five listed tags with nothing stored comes back as a new empty set.
        return filter;
    }

    /**
     * Manages sort selections.
     *
     * @param context
     * @param sortKey - This can be one of the static TAGs from the ModelObjects
     * @param sort    - A user can have only one sort order active for an object type.
     */
    public static void setSortPreference(Context context, String sortKey, String sort) {
        SharedPreferences sp = context.getSharedPreferences(UNIPHI_STORE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        // One sort string per key; a new value overwrites the previous one.
        edit.putString(sortKey, sort);
        edit.apply();
        ULog.log(TAG, "Sort preference set for " + sortKey);
    }

    //Null state must be handled in the frontend.
    public static String getSortPreference(Context context, String sortKey) {
        SharedPreferences sp = context.getSharedPreferences(UNIPHI_STORE, Context.MODE_PRIVATE);
        return sp.getString(sortKey, null);
    }

    public static boolean isFirstRun(Context context) {
        SharedPreferences sp = context.getSharedPreferences(UNIPHI_STORE, Context.MODE_PRIVATE);
        //defaults to true, meaning first run if not set.
        return sp.getBoolean(FIRST_RUN, true);
    }

    public static void setFirstRunComplete(Context c) {
        SharedPreferences sp = c.getSharedPreferences(UNIPHI_STORE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // The only write to FIRST_RUN in this class; once false, isFirstRun returns false from
        // then on.
        edit.putBoolean(FIRST_RUN, false);
        edit.apply();
        ULog.log(TAG, "First run complete");
    }

    public static String getCurrentSection(Context context) {
        SharedPreferences sp = context.getSharedPreferences(UNIPHI_STORE, Context.MODE_PRIVATE);
        String[] appSections = context.getResources().getStringArray(R.array.app_sections);

        // Falls back to the default_section string resource when no section has been stored.
        return sp.getString(Preferences.LOOKING_AT, context.getResources().getString(R.string.default_section));
    }

    public static void setCurrentSection(Context context, String section) {
        SharedPreferences sp = context.getSharedPreferences(UNIPHI_STORE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        edit.putString(Preferences.LOOKING_AT, section);
        edit.apply();

        ULog.log(TAG, "Current app section is at " + section);
    }

    public static void setUserPreferences(Context context, Bundle info) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_PREFERENCE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Keys already in the file but absent from the Bundle are kept, because the editor only
        // overwrites the keys it is given.
        for (String key : info.keySet()) {
            // Each Bundle value is cast to String, so a value of any other type throws
            // ClassCastException before apply runs.
            editor.putString(key, (String) info.get(key));
        }

        editor.apply();
        ULog.log(TAG, "setUserPreferences");
    }

    public static Properties getUserPreferences(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_PREFERENCE_FILE, Context.MODE_PRIVATE);
        HashMap<String, ?> keyAndVals = (HashMap) sharedPreferences.getAll();

        // Passing the app defaults as the backing Properties means getProperty returns a stored
        // value when there is one and the default otherwise.
        Properties userPrefProp = new Properties(MainApp.defaultAppProperties);

        for (String key : keyAndVals.keySet()) {
            // Stored values go in with put, so getProperty sees them only if they are Strings, as
            // setUserPreferences writes them.
            userPrefProp.put(key, keyAndVals.get(key));
        }

        return userPrefProp;
    }

    /**
     * The tag_documents_offline key must have a stored or default value, since the result of
     * getProperty is dereferenced directly.
     */
    public static boolean downloadDocumentsForOfflineAccess(Context context) {
        return getUserPreferences(context).getProperty(context.getResources().getString(R.string.tag_documents_offline)).equals(context.getResources().getString(R.string.documents_and_view));
    }

    public static boolean downloadDocumentsAndAttachmentsForOfflineAccess(Context context) {
        // Reads the same key as downloadDocumentsForOfflineAccess but compares it with a different
        // value, so at most one of the two is true.
        return getUserPreferences(context).getProperty(context.getResources().getString(R.string.tag_documents_offline)).equals(context.getResources().getString(R.string.documents_and_everything));
    }

    public static boolean downloadIssueAttachmentsForOfflineAccess(Context context) {
        // Uses its own issues key, independent of the documents setting.
        return getUserPreferences(context).getProperty(context.getResources().getString(R.string.tag_issues_offline)).equals(context.getResources().getString(R.string.issues_and_everything));
    }
}
