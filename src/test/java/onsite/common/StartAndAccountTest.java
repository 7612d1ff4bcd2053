/*
 * Checks starting the app and every sign-in path covered here. These are the default properties
 * and login screen on first launch, and online sign-in against the test server. They also include
 * the error texts for refused or failed sign-ins, the empty-field check, Windows sign-in for a
 * domain user, offline sign-in from a stored login, the saved-logins picker and logout. Tests
 * begin from launch() or signedIn() and read login errors from the message view of the dialog
 * tagged LoginFragment. One test points serverUrl at a local HttpServer that answers 503 to reach
 * the generic error text.
 */
package onsite.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.syvivia.onsite.MainApp;
import com.syvivia.onsite.R;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

import onsite.AppTestBase;
import onsite.common.ui.MainActivity;
import onsite.common.util.Preferences;

/** Jobs 1 to 6: start, signing in online, with Windows and offline, saved logins, logging out. */
public class StartAndAccountTest extends AppTestBase {

    /**
     * Finds the login dialog by its tag and returns its message text; if no dialog was shown the
     * lookup is null and the test fails there.
     */
    private static String errorShown(MainActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LoginFragment");
        TextView message = dialog.getDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    @Test
    public void startLoadsTheDefaultSettingsAndOpensOnTheLoginScreen() {
        MainActivity activity = launch();

        // A fresh start syncs over Wi-Fi only by default.
        assertEquals("Wi-Fi only", MainApp.getDefaultAppProperties().getProperty(activity.getString(R.string.tag_sync)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLogin).getVisibility());
        // The saved-sites button is hidden on first launch, while after a sign-in and logout it is
        // shown, as the logout test checks.
        assertEquals(View.GONE, activity.findViewById(R.id.sites).getVisibility());
    }

    @Test
    public void signInShowsTheSectionsList() throws Exception {
        MainActivity activity = signedIn();

        ListView issues = activity.findViewById(R.id.issues_list);
        // The server's data gives alice one issue and staff id 1, and a completed sign-in clears
        // the first-run flag.
        assertEquals(1, issues.getCount());
        assertEquals(1, Preferences.getCurrentStaffId(activity));
        assertFalse(Preferences.isFirstRun(activity));
    }

    @Test
    public void wrongPasswordShowsTheMappedMessage() throws Exception {
        MainActivity activity = launch();
        signIn(activity, "alice", "wrong");

        // A 401 maps to the invalid credentials text, no user is stored, and the button shows its
        // sign-in label again so the form can be reused.
        assertEquals("Invalid user name or password. Error code 401", errorShown(activity));
        assertNull(Preferences.getCurrentUserDetails(activity));
        assertEquals(activity.getString(R.string.sign_in), ((TextView) activity.findViewById(R.id.buttonLogin)).getText().toString());

        // A server that is down answers with a code the app has no message of its own for.
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 takes any free port, and the handler answers 503 with no body (length -1) and
        // closes each exchange.
        down.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        down.start();
        // The test relies on signIn() taking the server address from serverUrl, so this sign-in
        // goes to the failing server.
        serverUrl = "http://127.0.0.1:" + down.getAddress().getPort();
        signIn(activity, "alice", "alice-pw");
        // The server is stopped once signIn() returns, and the message shown by then is what gets
        // checked.
        down.stop(0);
        assertEquals("Unknown error. Error code 503", errorShown(activity));
    }

    @Test
    public void emptyFieldIsRefusedWithoutCallingTheServer() throws Exception {
        MainActivity activity = launch();
        // An empty password is refused by field validation, so the field shows an error and no
        // service starts, which means no request is made.
        signIn(activity, "alice", "");

        assertEquals("Password required", ((EditText) activity.findViewById(R.id.editTextPassword)).getError().toString());
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(activity.findViewById(R.id.buttonLogin));
    }

    @Test
    public void windowsUserSignsInThroughNtlm() throws Exception {
        MainActivity activity = launch();
        // A name in SITE\wendy form signs in through Windows authentication, giving staff id 3,
        // and is recorded as a Windows login for this server.
        signIn(activity, "SITE\\wendy", "wendy-pw");

        assertNotNull(activity.findViewById(R.id.issues_list));
        assertEquals(3, Preferences.getCurrentStaffId(activity));
        assertTrue(Preferences.isWindowsLoginForServer(activity, Preferences.getCurrentUserDetails(activity)));
    }

    @Test
    public void storedLoginSignsInOfflineAndAWrongPasswordDoesNot() throws Exception {
        MainActivity activity = signedIn();
        shadowOf(activity).clickMenuItem(R.id.logout);
        idle();
        // With Wi-Fi off the stored login is checked on the device, so a wrong password still gets
        // the 401 text.
        setWifi(false);

        signIn(activity, "alice", "wrong");
        assertEquals("Invalid user name or password. Error code 401", errorShown(activity));

        // The right password signs in offline with a toast about offline mode, and the issue
        // stored by the earlier sync is listed.
        signIn(activity, "alice", "alice-pw");
        assertEquals(activity.getString(R.string.wifi_offline_mode), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((ListView) activity.findViewById(R.id.issues_list)).getCount());
    }

    @Test
    public void savedLoginFillsTheForm() throws Exception {
        MainActivity activity = signedIn();
        shadowOf(activity).clickMenuItem(R.id.logout);
        idle();
        // Clearing both fields first means the later checks prove the picker filled them.
        type(activity.getWindow().getDecorView(), R.id.editTextServerURL, "");
        type(activity.getWindow().getDecorView(), R.id.editTextUserName, "");

        activity.findViewById(R.id.sites).performClick();
        idle();
        AlertDialog sites = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is the login saved by signedIn() above.
        shadowOf(sites).clickOnItem(0);
        idle();

        assertEquals(serverUrl, ((EditText) activity.findViewById(R.id.editTextServerURL)).getText().toString());
        assertEquals("alice", ((EditText) activity.findViewById(R.id.editTextUserName)).getText().toString());
    }

    @Test
    public void logoutFromTheDocumentsReturnsToTheLoginScreen() throws Exception {
        MainActivity activity = signedIn();
        openSection(activity, "Documents");

        // Logging out from the Documents section still clears the current user and returns to the
        // login form with the sites button shown.
        shadowOf(activity).clickMenuItem(R.id.logout);
        idle();

        assertNull(Preferences.getCurrentUserDetails(activity));
        assertNotNull(activity.findViewById(R.id.buttonLogin));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sites).getVisibility());
    }
}
