/*
 * Names the table and columns for stored logins, one row per user with server, database name,
 * staff id, credentials and flags; it holds no data itself.
 */
package onsite.common.model;

public class LoginUser {

	public static final String TAG = "LoginUser";
	// Database
	public static final String TABLE_NAME = "users";
	public static final String ID = "_id";
	public static final String SERVER = "server";
	public static final String DATABASE_NAME = "dbName";
	public static final String STAFF_ID = "staffId";
	public static final String NAME = "name";
	public static final String PASSWORD = "password";
	public static final String SAVE_PASSWORD = "savePassword";
	public static final String LOGGED_IN = "loggedIn";
}
