/*
 * Drives the settings screen of a signed-in app under Robolectric and checks that each chosen
 * option is stored in the user preferences and then changes later behaviour. The options checked
 * are the section opened after sign-in, whether sign-in goes to the login service with Wi-Fi off,
 * and what a sync stores for offline use. Each test starts from signedIn() and openSection(), then
 * uses choose() to click a settings row and pick a dialog option by position. The last test sends
 * broadcasts to the debug receiver with wrong and matching token bytes, and checks that only the
 * matching token clears the auth cookie or offers the database for sending.
 */
package onsite.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.syvivia.onsite.R;

import org.junit.Test;

import onsite.AppTestBase;
import onsite.common.orm.DatabaseHelper;
import onsite.common.ui.MainActivity;
import onsite.common.util.Preferences;

/** Jobs 29 and 30: the settings, each acted on, and the debug receiver. */
public class SettingsTest extends AppTestBase {

    /**
     * Clicks the settings row with the given view id, which opens a choice dialog tagged
     * AllSettingsFragment, and picks the entry at position option. Tests depend on the dialog's
     * order, so a reordered option list changes which value each test stores.
     */
    private static void choose(MainActivity activity, int row, int option) {
        activity.findViewById(row).performClick();
        chooseInDialog(activity, "AllSettingsFragment", option);
    }

    /**
     * Reads the stored preference keyed by the string resource, so tests check the saved value and
     * not only the label on screen.
     */
    private static String value(MainActivity activity, int tag) {
        return Preferences.getUserPreferences(activity).getProperty(activity.getString(tag));
    }

    @Test
    public void defaultViewDecidesTheSectionAfterSignIn() throws Exception {
        MainActivity activity = signedIn();
        openSection(activity, "Settings");

        // Option 3 of the default-view dialog is Documents, and both the stored value and the
        // row's value label must read so.
        choose(activity, R.id.viewType, 3);
        assertEquals("Documents", value(activity, R.string.tag_default_screen));
        assertEquals("Documents", ((TextView) activity.findViewById(R.id.viewType).findViewById(R.id.textViewValue)).getText().toString());

        // Logging out and signing in again shows that the stored default decides the first screen,
        // since the documents grid exists only in the Documents section.
        shadowOf(activity).clickMenuItem(R.id.logout);
        idle();
        signIn(activity, "alice", "alice-pw");
        assertNotNull(activity.findViewById(R.id.documents_list));
    }

    @Test
    public void syncNetworkDecidesBetweenOnlineAndOfflineSignIn() throws Exception {
        MainActivity activity = signedIn();
        openSection(activity, "Settings");
        // Option 1 allows sync over mobile data as well, so switching Wi-Fi off after logout still
        // leaves a network for sign-in.
        choose(activity, R.id.sync, 1);
        assertEquals("Wi-Fi and mobile data", value(activity, R.string.tag_sync));
        shadowOf(activity).clickMenuItem(R.id.logout);
        idle();
        setWifi(false);

        type(activity.getWindow().getDecorView(), R.id.editTextServerURL, serverUrl);
        type(activity.getWindow().getDecorView(), R.id.editTextUserName, "alice");
        type(activity.getWindow().getDecorView(), R.id.editTextPassword, "alice-pw");
        activity.findViewById(R.id.buttonLogin).performClick();
        idle();

        // With Wi-Fi off and mobile data allowed, pressing sign in starts the login service, so an
        // online sign-in is attempted.
        assertEquals("onsite.common.service.LoginService", shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void offlineSettingsDecideWhatASyncDownloads() throws Exception {
        MainActivity activity = signedIn();
        DatabaseHelper db = DatabaseHelper.getDBHelper(activity);
        // Before the offline settings change, the sync done at sign-in has stored no HTML for
        // document 500.
        assertNull(db.getHtmlDocument(500).getHtmlContent());
        openSection(activity, "Settings");

        choose(activity, R.id.offline_documents, 2);
        choose(activity, R.id.offline_issues, 1);
        assertEquals("Documents, their view and attachments", value(activity, R.string.tag_documents_offline));
        assertEquals("Issues and attachments", value(activity, R.string.tag_issues_offline));
        // A manual sync from the menu, driven by runServices(), now also fetches the document
        // view, its attachment, and the comment attachment with its thumbnail.
        shadowOf(activity).clickMenuItem(R.id.sync);
        runServices();

        assertTrue(db.getHtmlDocument(500).getHtmlContent().contains("Deck inspection 1"));
        assertNotNull(db.getDocumentAttachment("AttachmentID", 600).get(0).getLocalPath());
        assertNotNull(db.getCommentAttachment("comment_id", 300).get(0).getLocalPath());
        assertNotNull(db.getCommentAttachment("comment_id", 300).get(0).getThumbnailLocalPath());
    }

    @Test
    public void aboutRowsShowTheVersionAndLicence() throws Exception {
        MainActivity activity = signedIn();
        openSection(activity, "Settings");

        // The version row shows the version name followed by the version code in brackets.
        assertEquals("1.0 (1)", ((TextView) activity.findViewById(R.id.version).findViewById(R.id.textViewValue)).getText().toString());
        assertEquals(activity.getString(R.string.open_source_license_details),
                ((TextView) activity.findViewById(R.id.oslicense).findViewById(R.id.textViewValue)).getText().toString());
    }

    /**
     * Sends a broadcast limited to the app's own package with the token under the extra key
     * onsite.dev.utils, then calls idle() so the receiver has acted before the caller asserts.
     */
    private void sendDebugBroadcast(String action, byte[] token) {
        Intent intent = new Intent(action).setPackage(app.getPackageName()).putExtra("onsite.dev.utils", token);
        app.sendBroadcast(intent);
        idle();
    }

    @Test
    public void debugReceiverActsOnlyWithTheToken() throws Exception {
        MainActivity activity = signedIn();
        byte[] token = "621b45b1-761e-40d1-b3eb-d30c80ee40a8".getBytes();
        // Registers an app that answers ACTION_SEND of type message/rfc822, so the send intent
        // that SEND_DB builds can be resolved.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Send";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mail);

        // With the wrong token bytes neither action may act: the auth cookie keeps its .ASPXAUTH
        // value and no activity is started.
        sendDebugBroadcast("onsite.dev.utils.INVALIDATE_AUTH_COOKIE", "wrong".getBytes());
        sendDebugBroadcast("onsite.dev.utils.SEND_DB", "wrong".getBytes());
        assertTrue(Preferences.getAuthCookieAsString(activity, Preferences.getCurrentUserDetails(activity)).startsWith(".ASPXAUTH="));
        assertNull(shadowOf(app).getNextStartedActivity());

        // With the matching token the auth cookie is cleared to an empty string.
        sendDebugBroadcast("onsite.dev.utils.INVALIDATE_AUTH_COOKIE", token);
        assertEquals("", Preferences.getAuthCookieAsString(activity, Preferences.getCurrentUserDetails(activity)));

        // SEND_DB wraps a send intent in a chooser, and its stream URI ends with the database
        // name, so the database file is what gets shared.
        sendDebugBroadcast("onsite.dev.utils.SEND_DB", token);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith(DatabaseHelper.getDBHelper(activity).getDatabaseName()));
    }
}
