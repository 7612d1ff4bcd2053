/*
 * Exercises the app's login and download helpers over HTTP with no UI. LoginTaskHelper stores the
 * auth and staff id cookies in Preferences, and DownloadTaskHelper returns a reader over an entity
 * list. The before method builds a UserContext for alice at serverUrl. Tests then plant expired,
 * expiry-less or unknown cookies to check when a download signs in again first or repeats its
 * request. signedInDatabase() registers and logs in the user so DatabaseHelper opens that user's
 * store.
 */
package onsite.common.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvivia.onsite.MainApp;

import org.junit.Before;
import org.junit.Test;

import java.io.Reader;

import onsite.AppTestBase;
import onsite.common.model.AuthResult;
import onsite.common.orm.DatabaseHelper;
import onsite.common.orm.LoginUsersDbHelper;
import onsite.common.util.Preferences;
import onsite.issues.parcel.UserContext;

/** The app's own HTTP helpers against the stand-in server. */
public class NetworkTest extends AppTestBase {

    private UserContext user;

    @Before
    public void user() {
        user = new UserContext();
        user.setUserName("alice");
        user.setPassword("alice-pw");
        user.setServerUrl(serverUrl);
    }

    /**
     * Sets staff id 1, saves the user in the login users store and logs it in before asking for
     * DatabaseHelper, so the helper works on that user's data.
     */
    private DatabaseHelper signedInDatabase() {
        user.setStaffID(1);
        LoginUsersDbHelper users = LoginUsersDbHelper.getDBHelper(app);
        users.updateOrInsertUser(user);
        users.loginUser(user);
        return DatabaseHelper.getDBHelper(app);
    }

    @Test
    public void loginStoresBothCookiesAndAWrongPasswordIsRefused() {
        AuthResult good = LoginTaskHelper.getLoginTaskHelper(user).authenticateUser();
        assertTrue(good.isAuthDone());
        // The staff id cookie is stored with its expires attribute, and the auth cookie under the
        // .ASPXAUTH name.
        assertTrue(Preferences.getStaffIdCookieAsString(app, user).startsWith("staffID=1; expires="));
        assertTrue(Preferences.getAuthCookieAsString(app, user).startsWith(".ASPXAUTH="));

        user.setPassword("wrong");
        AuthResult wrong = LoginTaskHelper.getLoginTaskHelper(user).authenticateUser();
        assertFalse(wrong.isAuthDone());
        // A refused login is reported in the result with the HTTP status rather than by an
        // exception.
        assertEquals(401, wrong.getErrorCode());
    }

    @Test
    public void downloadedListIsStoredByItsSaver() throws Exception {
        DatabaseHelper db = signedInDatabase();
        ObjectMapper mapper = MainApp.getObjectMapper();

        Reader projects = new DownloadTaskHelper(Entity.PROJECT, user).downloadEntities(null);
        // The download reader is given to the saver as a streaming Jackson parser; the server's
        // list holds three projects, and project 10 has sub-projects.
        db.saveProjects(mapper, mapper.getFactory().createParser(projects));

        Cursor all = db.getAllProjects(DatabaseHelper.NONE_OR_ALL_LABEL.IGNORE);
        assertEquals(3, all.getCount());
        assertTrue(db.hasSubProjects(10));
    }

    @Test
    public void expiredCookieSignsInAgainBeforeTheDownload() throws Exception {
        LoginTaskHelper.getLoginTaskHelper(user).authenticateUser();
        // An auth cookie whose expiry is in the past must make the helper sign in again before
        // requesting roles, so the stored cookie changes and the roles still arrive.
        String expired = ".ASPXAUTH=old; expires=Thu, 01 Jan 2015 00:00:00 GMT; path=/";
        Preferences.setAuthCookieAsString(app, user, expired);

        Reader roles = new DownloadTaskHelper(Entity.ROLE, user).downloadEntities(null);

        assertNotEquals(expired, Preferences.getAuthCookieAsString(app, user));
        assertTrue(new java.io.BufferedReader(roles).readLine().contains("Project Manager"));
    }

    @Test
    public void cookieWithoutExpiryIsUsedAsItIs() throws Exception {
        LoginTaskHelper.getLoginTaskHelper(user).authenticateUser();
        // Keeps only the name=value part, dropping expires and path; a cookie without an expiry is
        // sent as it is and not replaced.
        String session = Preferences.getAuthCookieAsString(app, user).split(";")[0];
        Preferences.setAuthCookieAsString(app, user, session);
        Preferences.setStaffIdCookieAsString(app, user, "staffID=1");

        new DownloadTaskHelper(Entity.ROLE, user).downloadEntities(null);

        assertEquals(session, Preferences.getAuthCookieAsString(app, user));
    }

    @Test
    public void refusedCookieSignsInAgainAndRetries() throws Exception {
        LoginTaskHelper.getLoginTaskHelper(user).authenticateUser();
        // This cookie has not expired but the server does not know it, so the helper must sign in
        // again and repeat the request to get the roles.
        Preferences.setAuthCookieAsString(app, user, ".ASPXAUTH=unknown; expires=Thu, 31 Dec 2099 23:59:59 GMT; path=/");

        Reader roles = new DownloadTaskHelper(Entity.ROLE, user).downloadEntities(null);

        assertTrue(new java.io.BufferedReader(roles).readLine().contains("Project Manager"));
    }
}
