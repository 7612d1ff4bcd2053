/*
 * Checks that the issue, action and document editors refuse bad input and stay open. It also
 * checks that an assignee who cannot manage an issue may change only its status. Each test starts
 * from `signedIn()` and drives the screens through menu clicks and typed text. Results are read
 * back from the error set on each `EditText` and from `DatabaseHelper`.
 */
package onsite.issues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;

import com.syvivia.onsite.R;

import org.junit.Test;

import onsite.AppTestBase;
import onsite.common.orm.DatabaseHelper;
import onsite.common.ui.MainActivity;
import onsite.documents.ui.CreateDocumentActivity;
import onsite.issues.ui.EditActivity;
import onsite.issues.ui.ViewPagerFragmentActivity;

/** The rules the editors keep: required fields, formats, and who may change what. */
public class EditRulesTest extends AppTestBase {

    /**
     * Casts the view to `EditText`, so an id naming any other kind of view throws
     * `ClassCastException`. It returns null when no error is set, so a missing error fails
     * `assertEquals` against the expected text.
     */
    private static String error(android.app.Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void editorsRefuseAMissingNameABadDateAndAnInvalidFileName() throws Exception {
        MainActivity activity = signedIn();
        chooseProject(activity, 10);
        DatabaseHelper db = DatabaseHelper.getDBHelper(activity);

        // Clicking done with empty issue text must set "Required" on the text field.
        // `isFinishing()` being false shows the editor was not closed.
        shadowOf(activity).clickMenuItem(R.id.new_content);
        EditActivity newIssue = started(activity, EditActivity.class);
        shadowOf(newIssue).clickMenuItem(R.id.done);
        assertEquals("Required", error(newIssue, R.id.editTextIssueText));
        assertFalse(newIssue.isFinishing());

        openSection(activity, "Issues");
        tap(activity.findViewById(R.id.issues_list), 0);
        ViewPagerFragmentActivity issue = started(activity, ViewPagerFragmentActivity.class);
        shadowOf(issue).clickMenuItem(R.id.issueAction);
        EditActivity action = started(issue, EditActivity.class);
        type(action.getWindow().getDecorView(), R.id.editTextAction, "Check drains");
        // 31/02/2027 has the dd/mm/yyyy shape but names a day February lacks. The editor is
        // expected to reject it with the format message and stay open.
        type(action.getWindow().getDecorView(), R.id.editTextActionDueDate, "31/02/2027");
        shadowOf(action).clickMenuItem(R.id.done);
        assertEquals("Use the format dd/mm/yyyy", error(action, R.id.editTextActionDueDate));
        assertFalse(action.isFinishing());

        openSection(activity, "Documents");
        shadowOf(activity).clickMenuItem(R.id.new_content);
        CreateDocumentActivity document = started(activity, CreateDocumentActivity.class);
        // The colon is what makes this name invalid. The empty edited-documents list confirms
        // nothing was saved.
        type(document.getWindow().getDecorView(), R.id.editTextDocumentName, "Deck: north");
        shadowOf(document).clickMenuItem(R.id.done);
        assertEquals(document.getString(R.string.file_name_contains_invalid_characters), error(document, R.id.editTextDocumentName));
        assertTrue(db.getAllEditedDocuments().isEmpty());
    }

    @Test
    public void assigneeWhoCannotManageMayOnlyChangeTheStatus() throws Exception {
        MainActivity activity = signedIn();
        tap(activity.findViewById(R.id.issues_list), 0);
        ViewPagerFragmentActivity issue = started(activity, ViewPagerFragmentActivity.class);

        // Category and assignee spinners are not clickable for this user, but status is, and it
        // offers exactly two entries.
        assertFalse(issue.findViewById(R.id.spinnerCategory).isClickable());
        assertFalse(issue.findViewById(R.id.spinnerAssignedTo).isClickable());
        Spinner status = issue.findViewById(R.id.spinnerStatus);
        assertTrue(status.isClickable());
        assertEquals(2, status.getCount());

        // Picking the status saves at once without any done click. Here the first row after
        // sign-in is issue 101.
        pick(status, 1);
        assertEquals("Awaiting Review", DatabaseHelper.getDBHelper(issue).getIssue(101).getIssueStatus().getName());
    }
}
