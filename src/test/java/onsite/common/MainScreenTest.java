package onsite.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;

import com.syvivia.onsite.R;

import org.junit.Test;

import java.util.List;

import onsite.AppTestBase;
import onsite.common.model.Issue;
import onsite.common.orm.DatabaseHelper;
import onsite.common.ui.MainActivity;
import onsite.common.util.Preferences;
import onsite.issues.ui.EditActivity;

/** Jobs 7 to 10: sections, the project choice, sync and upload. */
public class MainScreenTest extends AppTestBase {




    @Test
    public void switchingSectionChangesTheList() throws Exception {
        MainActivity activity = signedIn();
        assertEquals(List.of("Loose handrail on deck"), issueNames(activity));

        openSection(activity, "Issues");
        assertEquals("Issues", Preferences.getCurrentSection(activity));
        assertEquals(3, issueNames(activity).size());

        openSection(activity, "Documents");
        GridView documents = activity.findViewById(R.id.documents_list);
        assertEquals(3, documents.getCount());

        openSection(activity, "Settings");
        assertNotNull(activity.findViewById(R.id.viewType));
        assertEquals("Documents", Preferences.getCurrentSection(activity));
    }

    @Test
    public void choosingAProjectNarrowsTheList() throws Exception {
        MainActivity activity = signedIn();
        openSection(activity, "Issues");

        chooseProject(activity, 20);
        assertEquals(List.of("Drainage blocked"), issueNames(activity));

        chooseProject(activity, 10);
        assertEquals(List.of("Cracked kerb at gate 3", "Loose handrail on deck"), issueNames(activity));
    }

    @Test
    public void syncFetchesWhatChangedOnTheServer() throws Exception {
        MainActivity activity = signedIn();
        openSection(activity, "Issues");
        callAs("bob", "bob-pw", "SaveIssues", "{\"d\":[{\"ID\":-1,\"Name\":\"Gate sensor offline\",\"Created\":\"2026-12-05 10:00:00\","
                + "\"CanManage\":true,\"ProjectID\":20,\"RatingID\":2,\"CreatorID\":2,\"AssignedID\":2,\"StatusID\":1}]}");

        shadowOf(activity).clickMenuItem(R.id.sync);
        runServices();

        assertTrue(issueNames(activity).contains("Gate sensor offline"));
    }

    @Test
    public void issueCreatedOfflineIsUploadedUnderTheServersId() throws Exception {
        MainActivity activity = signedIn();
        chooseProject(activity, 20);
        setWifi(false);
        shadowOf(activity).clickMenuItem(R.id.new_content);
        EditActivity edit = started(activity, EditActivity.class);
        type(edit.getWindow().getDecorView(), R.id.editTextIssueText, "Fence down");
        shadowOf(edit).clickMenuItem(R.id.done);
        returnResult(edit, activity);
        DatabaseHelper db = DatabaseHelper.getDBHelper(activity);
        assertTrue(db.getAllEditedIssues().get(0).getId() < 0);

        setWifi(true);
        shadowOf(activity).clickMenuItem(R.id.sync);
        runServices();

        assertTrue(db.getAllEditedIssues().isEmpty());
        openSection(activity, "Issues");
        chooseProject(activity, 20);
        assertEquals(List.of("Fence down", "Drainage blocked"), issueNames(activity));
        Issue uploaded = db.getIssue(1000);
        assertEquals("Fence down", uploaded.getName());
        assertTrue(callAs("bob", "bob-pw", "IssueList", "").contains("\"ID\":1000,\"Name\":\"Fence down\""));
    }
}
