/*
 * Stores the known logins, one per server and user name pair, in a separate user.db database and
 * flags which login is active. getDBHelper builds one shared static instance; the instance methods
 * all go through that static SELF rather than this, so getDBHelper must be called before any of
 * them. Writes for an existing server and name pair replace the whole row. Each row also holds the
 * name of the per-user database file, built from getUserId.
 */
package onsite.common.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import onsite.common.util.Constants;
import onsite.common.util.ULog;
import onsite.issues.parcel.UserContext;

public class LoginUsersDbHelper extends SQLiteOpenHelper implements OnSiteDatabase
{
    public static final String TAG = "LoginUsersDbHelper";
    private static final String DATABASE_NAME = "user.db";
    /**
     * Set by the first getDBHelper call and never reset.
     */
    private static LoginUsersDbHelper SELF = null;

    /**
     * Opens the database writable at once, so onCreate or onUpgrade and any SQLiteException they
     * throw happen here rather than on the first query.
     */
    public static LoginUsersDbHelper getDBHelper(Context context) throws SQLiteException {
        if(SELF == null) {
            SELF = new LoginUsersDbHelper(context);
            SELF.getWritableDatabase();
        }

        return SELF;
    }

    /**
     * ON CONFLICT REPLACE makes an insert for an existing server and name pair delete the old row
     * and write a new one. The row gets a new _id unless the _id is supplied in the values.
     */
    private String CREATE_LOGIN_USER_TABLE = "CREATE TABLE " + "users" + " (" +
                                            "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                                            "server" + " TEXT NOT NULL," +
                                            "name" + " TEXT NOT NULL," +
                                            "password" + " TEXT NOT NULL," +
                                            "savePassword" + " INTEGER DEFAULT 0," +
                                            "staffId" + " INTEGER DEFAULT -1," +
                                            "loggedIn" + " INTEGER DEFAULT 0," +
                                            "dbName" + " TEXT NOT NULL," +
                                            "UNIQUE (" + "server" + "," + "name" + ") ON CONFLICT REPLACE" +
                                            ")";

    public LoginUsersDbHelper(Context context) {
        // Constants.DEVELOPMENT chooses between the two version constants from OnSiteDatabase.
        super(context, DATABASE_NAME, null, Constants.DEVELOPMENT ? DEVELOPMENT_DATABASE_VERSION : PLAYSTORE_DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ULog.log(TAG, "onCreate");
        db.execSQL(CREATE_LOGIN_USER_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 2) {
            //logout all users before update
            ContentValues cv = new ContentValues();
            cv.put("loggedIn", 0);
            db.update("users", cv, "loggedIn = 1", null);
        }
    }

    /**
     * Loads the existing row for the name and server first, so _id and loggedIn carry over through
     * the replace; a new pair starts with only name and server. Returns the row id from replace,
     * or -1 on error.
     */
    public long updateOrInsertUser(UserContext user) {
        final SQLiteDatabase DB = SELF.getWritableDatabase();
        ContentValues cv = new ContentValues();
        Cursor cursor = DB.query("users", null, "name = ? AND server = ?", new String[] { user.getUserName(), user.getServerUrl() }, null, null, null);
        if (cursor.moveToFirst()) {
            DatabaseUtils.cursorRowToContentValues(cursor, cv);
        } else {
            cv.put("name", user.getUserName());
            cv.put("server", user.getServerUrl());
        }
        cursor.close();

        cv.put("password", user.getPassword());
        // SQLite stores a Boolean as 1 or 0, which the readers below compare against 1.
        cv.put("savePassword", user.isSavePassword());
        cv.put("staffId", user.getStaffID());
        // The name depends only on the lower-cased user name and server, so the same account
        // always maps to the same file, e.g. uniphi_<getUserId>.db.
        String dbName = "uniphi_" + getUserId(user) + ".db";
        cv.put("dbName", dbName);
        return DB.replace("users", null, cv);
    }

    /**
     * Returns a cursor over every row and column; the caller must close it.
     */
    public Cursor getAvailableLogins() {
        return SELF.getReadableDatabase().query("users", null, null, null, null, null, null);
    }

    /**
     * Looks up the row by _id, passed as a string argument, and returns null when no row matches.
     */
    public UserContext getUser(int userId) {
        final SQLiteDatabase DB = SELF.getReadableDatabase();
        Cursor cursor = DB.query("users", null, "_id = ?", new String[] {
                userId
        + ""
        }, null, null, null);
        UserContext user = null;
        if (cursor.moveToFirst()) {
            user = new UserContext();
            ContentValues cv = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, cv);
            user.setServerUrl(cv.getAsString("server"));
            user.setUserName(cv.getAsString("name"));
            user.setPassword(cv.getAsString("password"));
            user.setSavePassword(cv.getAsInteger("savePassword") == 1);
            user.setStaffID(cv.getAsInteger("staffId"));
            user.setDatabaseName(cv.getAsString("dbName"));
        }
        cursor.close();
        return user;
    }

    /**
     * Returns the first row the query yields with loggedIn = 1, or null when none is flagged.
     * loginUser does not clear other flags, so more than one row can match.
     */
    public UserContext getCurrentUser() {
        final SQLiteDatabase DB = SELF.getReadableDatabase();
        Cursor cursor = DB.query("users", null, "loggedIn = 1", null, null, null, null);
        UserContext user = null;
        if (cursor.moveToFirst()) {
            user = new UserContext();
            ContentValues cv = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, cv);
            user.setServerUrl(cv.getAsString("server"));
            user.setUserName(cv.getAsString("name"));
            user.setPassword(cv.getAsString("password"));
            user.setSavePassword(cv.getAsInteger("savePassword") == 1);
            user.setStaffID(cv.getAsInteger("staffId"));
            user.setDatabaseName(cv.getAsString("dbName"));
            cursor.close();
        }

        return user;
    }

    /**
     * Uses only the name and server of the argument to find the stored row. Returns a new
     * UserContext built from that row, or null.
     */
    public UserContext getUser(UserContext user) {
        final SQLiteDatabase DB = SELF.getReadableDatabase();
        Cursor cursor = DB.query("users", null, "name = ? AND server = ?", new String[] {
                user.getUserName(), user.getServerUrl()
        }, null, null, null);

        UserContext storedUser = null;
        if (cursor.moveToFirst()) {
            storedUser = new UserContext();
            ContentValues cv = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, cv);
            storedUser.setServerUrl(cv.getAsString("server"));
            storedUser.setUserName(cv.getAsString("name"));
            storedUser.setPassword(cv.getAsString("password"));
            storedUser.setSavePassword(cv.getAsInteger("savePassword") == 1);
            storedUser.setStaffID(cv.getAsInteger("staffId"));
            storedUser.setDatabaseName(cv.getAsString("dbName"));
            cursor.close();
        }

        return storedUser;
    }

    /**
     * Sets the flag on the matching row only; other rows keep theirs. Returns true only when
     * exactly one row changed.
     */
    public boolean loginUser(UserContext user) {
        final SQLiteDatabase DB = SELF.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("loggedIn", 1);
        int result = DB.update("users", cv, "name = ? AND server = ?", new String[] { user.getUserName(), user.getServerUrl() });
        return result == 1;
    }

    /**
     * Clears every flagged row but returns true only when exactly one was flagged, so with no
     * logged-in user it returns false.
     */
    public boolean logoutUser() {
        final SQLiteDatabase DB = SELF.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("loggedIn", 0);
        int result = DB.update("users", cv, "loggedIn = 1", null);
        return result == 1;
    }

    /**
     * Logs this user out and overwrites password, savePassword and staffId with the values passed
     * in.
     */
    public boolean clearUserCredentials(UserContext user) {
        final SQLiteDatabase DB = SELF.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("loggedIn", 0);
        cv.put("savePassword", user.isSavePassword() ? 1 : 0);
        cv.put("password", user.getPassword());
        cv.put("staffId", user.getStaffID());
        int result = DB.update("users", cv, "name = ? AND server = ?", new String[] { user.getUserName(), user.getServerUrl() });
        return result == 1;
    }

    /**
     * Takes the String hash of the lower-cased user name joined to the lower-cased server URL,
     * passes it through Math.abs and returns it as decimal text.
     */
    public static String getUserId(UserContext userContext) {
        int id = Math.abs((userContext.getUserName().toLowerCase() + userContext.getServerUrl().toLowerCase()).hashCode());
        return id + "";
    }
}
