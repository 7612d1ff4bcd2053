/*
 * Exercises the issue list, the issue pager and bulk edits. It covers row contents, the status
 * filter, sorting, action-mode edits, the detail, actions and comments pages, immediate saving of
 * a field change, and bulk completion of actions. Tests start from `issuesSection`, and `shown`
 * finds the fragment in `R.id.container` that action-mode helpers act on. Outcomes are read
 * through `DatabaseHelper`, where op code 2 marks a changed record waiting for upload.
 */
package onsite.issues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.syvivia.onsite.R;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;

import onsite.AppTestBase;
import onsite.common.model.Issue;
import onsite.common.orm.DatabaseHelper;
import onsite.common.service.UploadService;
import onsite.common.ui.MainActivity;
import onsite.common.ui.dialog.FilterByDialogFragment;
import onsite.common.ui.fragment.FilterByListFragment;
import onsite.issues.ui.ViewPagerFragmentActivity;

/** Jobs 11 to 17: the issue list, filter, sort, bulk edits, the issue's pages and its actions. */
public class IssuesTest extends AppTestBase {







    private MainActivity issuesSection() throws Exception {
        MainActivity activity = signedIn();
        openSection(activity, "Issues");
        return activity;
    }

    /**
     * Must be called again after the activity is recreated, because the earlier fragment belongs
     * to the destroyed one.
     */
    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void listShowsOpenIssuesWithRatingDueDateAndAssignee() throws Exception {
        MainActivity activity = issuesSection();
        ListView list = activity.findViewById(R.id.issues_list);

        View kerb = row(list, 0);
        assertEquals("Cracked kerb at gate 3", ((TextView) kerb.findViewById(R.id.textViewIssueHeader)).getText().toString());
        assertEquals("High", ((TextView) kerb.findViewById(R.id.textViewIssueRating)).getText().toString());
        // The list shows due dates as "Dec 20 2026", while the detail page shows 20/12/2026.
        assertEquals("Dec 20 2026", ((TextView) kerb.findViewById(R.id.textViewIssueDueDate)).getText().toString());
        assertEquals("Bob Chen", ((TextView) kerb.findViewById(R.id.textViewIssueAssignedTo)).getText().toString());
        assertEquals("Harbour Bridge", ((TextView) kerb.findViewById(R.id.textViewProjectName)).getText().toString());
    }

    /** Opens the filter, sets the status rows given as row, checked pairs, and taps Filter. */
    private static void filterStatuses(MainActivity activity, Object... rowsChecked) {
        shadowOf(activity).clickMenuItem(R.id.filter_by);
        idle();
        FilterByDialogFragment filter = (FilterByDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(FilterByDialogFragment.TAG);
        // Only the child tab whose `FilterByListFragment.TAG` argument is "IssueStatus" is
        // changed. `rowsChecked` alternates an `Integer` row and a `Boolean`. An odd count
        // overruns the array, and other types fail the casts.
        for (Fragment tab : filter.getChildFragmentManager().getFragments()) {
            ListView statuses = tab.getView().findViewById(R.id.filter_by_attribute_list);
            if (tab.getArguments().getString(FilterByListFragment.TAG).equals("IssueStatus")) {
                for (int i = 0; i < rowsChecked.length; i += 2) {
                    statuses.setItemChecked((Integer) rowsChecked[i], (Boolean) rowsChecked[i + 1]);
                }
            }
        }
        // The filter is applied only when the positive button is clicked.
        filter.getView().findViewById(R.id.positive).performClick();
        idle();
    }

    @Test
    public void filterByStatusShowsTheClosedIssue() throws Exception {
        MainActivity activity = issuesSection();

        // Unchecks row 1 and checks row 3, which leaves only the closed issue in the list.
        filterStatuses(activity, 1, false, 3, true);
        assertEquals(List.of("Scaffold tag expired"), issueNames(activity));

        // Unchecking the only checked status leaves no choice, which reads as all of them.
        filterStatuses(activity, 3, false);
        // Four issues appear, one more than the three listed by default, because the closed issue
        // now counts too.
        assertEquals(4, issueNames(activity).size());
    }

    @Test
    public void sortByNameReordersTheList() throws Exception {
        MainActivity activity = issuesSection();

        shadowOf(activity).clickMenuItem(R.id.sort_by);
        // Entry 3 of the sort dialog orders the rows by name.
        chooseInDialog(activity, "SortByDialogFragment", 3);
        idle();

        assertEquals(List.of("Cracked kerb at gate 3", "Drainage blocked", "Loose handrail on deck"), issueNames(activity));
    }

    @Test
    public void bulkEditSetsDueDateAssigneeRatingProjectAndCompletes() throws Exception {
        MainActivity activity = issuesSection();
        chooseProject(activity, 10);
        ListView list = activity.findViewById(R.id.issues_list);
        Fragment issues = shown(activity);
        DatabaseHelper db = DatabaseHelper.getDBHelper(activity);

        // Each bulk edit starts from a fresh long press on row 0, issue 100.
        longPress(list, 0);
        actionModeItem(issues, R.id.dueDate);
        // Month 0 is January, as in `DatePicker`, so 2027, 0, 15 saves as 2027-01-15.
        pickDate(activity, 2027, 0, 15);
        assertTrue(db.getIssue(100).getDue().startsWith("2027-01-15"));

        longPress(list, 0);
        actionModeItem(issues, R.id.assignedTo);
        // Dialog entry 1 sets assignee id 1.
        chooseInDialog(activity, "ActionModeDialogFragment", 1);
        assertEquals(1, db.getIssue(100).getAssignedId());

        longPress(list, 0);
        actionModeItem(issues, R.id.rating);
        // Dialog entry 2 sets rating id 3, so the entry index and the stored id differ.
        chooseInDialog(activity, "ActionModeDialogFragment", 2);
        assertEquals(3, db.getIssue(100).getRatingId());

        longPress(list, 0);
        actionModeItem(issues, R.id.move);
        // Entry 1 moves the issue from project 10, chosen above, to project 11.
        chooseInDialog(activity, "ActionModeDialogFragment", 1);
        assertEquals(11, db.getIssue(100).getProjectId());

        // Alice manages the kerb issue, which closes; the handrail issue only goes to review.
        longPress(list, 0);
        // A tap while a sync runs leaves the selection as it was.
        Field syncRunning = UploadService.class.getDeclaredField("running");
        // `running` is a private static field set by reflection. It is reset before the assertion
        // so the next tap is not ignored too.
        syncRunning.setAccessible(true);
        syncRunning.set(null, true);
        tap(list, 1);
        syncRunning.set(null, false);
        // One checked row shows that the tap during the sync did not change the selection.
        assertEquals(1, list.getCheckedItemCount());
        // Now that no sync runs, this tap adds row 1, issue 101, to the selection.
        tap(list, 1);
        // Turned, the selection still holds an issue Alice cannot manage, so only complete shows.
        MainActivity turned = turn(activity);
        issues = shown(turned);
        // Rating is hidden for this mixed selection. Complete closes issue 100 but only moves
        // issue 101 to review, marked changed with op code 2.
        assertFalse(actionModeMenu(issues).findItem(R.id.rating).isVisible());
        actionModeItem(issues, R.id.complete);
        assertEquals("Closed", db.getIssue(100).getIssueStatus().getName());
        assertEquals("Awaiting Review", db.getIssue(101).getIssueStatus().getName());
        assertEquals(2, db.getIssue(101).getOpCode());
    }

    private ViewPagerFragmentActivity openKerbIssue() throws Exception {
        MainActivity activity = issuesSection();
        tap(activity.findViewById(R.id.issues_list), 0);
        return started(activity, ViewPagerFragmentActivity.class);
    }

    @Test
    public void viewAnIssueShowsItsDetailsActionsAndComments() throws Exception {
        ViewPagerFragmentActivity issue = openKerbIssue();

        assertEquals("Alice Walker", ((TextView) issue.findViewById(R.id.textViewFilerName)).getText().toString());
        // The detail page shows the due date as dd/mm/yyyy.
        assertEquals("20/12/2026", ((TextView) issue.findViewById(R.id.editTextDueDate)).getText().toString());
        assertEquals("Bob Chen", ((TextView) ((Spinner) issue.findViewById(R.id.spinnerAssignedTo)).getSelectedView()).getText().toString());
        assertEquals(2, ((ListView) issue.findViewById(R.id.actions_list)).getCount());
        ((androidx.viewpager.widget.ViewPager) issue.findViewById(R.id.pager)).setCurrentItem(2);
        idle();
        assertEquals(1, ((ListView) issue.findViewById(R.id.comments_list)).getCount());
    }

    @Test
    public void editingAFieldSavesTheIssueForUpload() throws Exception {
        ViewPagerFragmentActivity issue = openKerbIssue();

        // Picking the second rating saves at once: rating id 2, with op code 2 marking it for
        // upload.
        pick(issue.findViewById(R.id.spinnerRating), 1);

        Issue saved = DatabaseHelper.getDBHelper(issue).getIssue(100);
        assertEquals(2, saved.getRatingId());
        assertEquals(2, saved.getOpCode());
    }

    @Test
    public void bulkEditOfActionsCompletesTheCheckedOnes() throws Exception {
        // Reads alice's issues from the server, takes the first issue's first action, and saves
        // five copies so the actions list runs past one screen.
        JsonNode kerb = new ObjectMapper().readTree(callAs("alice", "alice-pw", "IssueList", "")).get("d").get(0);
        saveCopies("SaveActions", (ObjectNode) kerb.get("Actions").get(0), 5);
        ViewPagerFragmentActivity issue = openKerbIssue();
        ListView actions = issue.findViewById(R.id.actions_list);
        Fragment actionsPage = issue.getSupportFragmentManager().getFragments().get(1);
        DatabaseHelper db = DatabaseHelper.getDBHelper(issue);

        // Rows 4 and 5 lie below the first screen, so row 3 is never bound.
        longPress(actions, 4);
        tap(actions, 5);
        // Row ids are captured before completing, so each check below looks up the same action by
        // id.
        long[] rows = new long[6];
        for (int row = 0; row < 6; row++) {
            rows[row] = actions.getItemIdAtPosition(row);
        }
        actionModeItem(actionsPage, R.id.complete);

        for (int row = 0; row < 6; row++) {
            // Only rows 4 and 5 were selected, so only they get op code 2; rows 0 to 3 keep
            // theirs.
            assertEquals(row >= 4, db.getAction((int) rows[row]).getOpCode() == 2);
        }
        assertTrue(db.getAction((int) rows[4]).isComplete());
    }
}
