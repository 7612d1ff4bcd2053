/*
 * Exercises the issue editors by adding and editing actions, downloading and opening comment
 * attachments, and attaching picked files and camera photos. It also creates an issue from a
 * template. It then checks the local database, the attachment directories and what a sync sends to
 * the server. Most tests begin with `openKerbIssue`, which opens the first issue row and keeps the
 * signed-in `MainActivity` in `main` for a later sync. Each editor is closed with done, and
 * `returnResult` passes its result back to the opener before the database is read.
 */
package onsite.issues;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.syvivia.onsite.R;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import onsite.AppTestBase;
import onsite.common.model.Action;
import onsite.common.model.Comment;
import onsite.common.model.CommentAttachment;
import onsite.common.orm.DatabaseHelper;
import onsite.common.ui.MainActivity;
import onsite.common.util.Util;
import onsite.issues.ui.EditActivity;
import onsite.issues.ui.ViewPagerFragmentActivity;

/** Jobs 18 to 21: actions, comments with attachments, and new issues. */
public class IssueEditTest extends AppTestBase {

    /**
     * Set only by `openKerbIssue`; it stays null in tests that sign in themselves.
     */
    private MainActivity main;

    /**
     * The first row of the Issues section is issue 100, the one every test here reads back.
     */
    private ViewPagerFragmentActivity openKerbIssue() throws Exception {
        main = signedIn();
        openSection(main, "Issues");
        tap(main.findViewById(R.id.issues_list), 0);
        return started(main, ViewPagerFragmentActivity.class);
    }

    @Test
    public void addAndEditAnAction() throws Exception {
        ViewPagerFragmentActivity issue = openKerbIssue();
        DatabaseHelper db = DatabaseHelper.getDBHelper(issue);

        shadowOf(issue).clickMenuItem(R.id.issueAction);
        EditActivity add = started(issue, EditActivity.class);
        type(add.getWindow().getDecorView(), R.id.editTextAction, "Order kerb stones");
        type(add.getWindow().getDecorView(), R.id.editTextActionDueDate, "22/12/2026");
        ((Spinner) add.findViewById(R.id.spinnerActionAssignee)).setSelection(1);
        // Runs queued main-looper work, such as the spinner's selection callback, before the
        // action is saved.
        idle();
        shadowOf(add).clickMenuItem(R.id.done);
        returnResult(add, issue);

        ListView actions = issue.findViewById(R.id.actions_list);
        // The two existing actions plus the new one make three, and the new one sorts to position
        // 0. Op code 1 marks it as added. Assignee id 1 comes from spinner position 1.
        assertEquals(3, actions.getCount());
        Action added = db.getAction((int) actions.getItemIdAtPosition(0));
        assertEquals("Order kerb stones", added.getName());
        assertEquals(1, added.getOpCode());
        assertEquals(1, added.getAssignedId());
        // A later action due date moves the issue's own due date.
        assertTrue(db.getIssue(100).getDue().startsWith("2026-12-22"));

        // After the addition, row 1 holds the existing action 200. Saving it gives op code 2,
        // which marks an edited record rather than an added one.
        tap(actions, 1);
        EditActivity edit = started(issue, EditActivity.class);
        type(edit.getWindow().getDecorView(), R.id.editTextAction, "Replace two kerb stones");
        shadowOf(edit).clickMenuItem(R.id.done);
        returnResult(edit, issue);
        assertEquals("Replace two kerb stones", db.getAction(200).getName());
        assertEquals(2, db.getAction(200).getOpCode());
    }

    @Test
    public void commentAttachmentIsDownloadedAndOpened() throws Exception {
        ViewPagerFragmentActivity issue = openKerbIssue();
        ((ViewPager) issue.findViewById(R.id.pager)).setCurrentItem(2);
        // Page 2 of the pager is the comments page; `idle()` lets it build its list before rows
        // are read.
        idle();
        ListView comments = issue.findViewById(R.id.comments_list);
        LinearLayout attachments = row(comments, 0).findViewById(R.id.attachment_list);
        assertEquals("Found on the morning walk.\nGate closed off.",
                ((TextView) row(comments, 0).findViewById(R.id.textViewCommentText)).getText().toString());

        attachments.getChildAt(0).performClick();
        runServices();

        File file = new File(Util.getIssueAttachmentDirectory(issue), "100.400.kerb.png");
        assertTrue(file.exists());
        assertEquals(file.getPath(), DatabaseHelper.getDBHelper(issue).getCommentAttachment("comment_id", 300).get(0).getLocalPath());
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());

        // Now that the file exists locally, a second tap starts no service and opens the viewer
        // directly.
        attachments.getChildAt(0).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void commentWithAPickedFileAndACameraPhotoIsUploaded() throws Exception {
        ViewPagerFragmentActivity issue = openKerbIssue();
        DatabaseHelper db = DatabaseHelper.getDBHelper(issue);
        // The file is written under the external cache so `FileProvider` can hand out a content
        // Uri for it.
        File picked = new File(issue.getExternalCacheDir(), "survey.txt");
        Files.write(picked.toPath(), "kerb survey".getBytes());

        shadowOf(issue).clickMenuItem(R.id.issueComment);
        EditActivity edit = started(issue, EditActivity.class);
        type(edit.getWindow().getDecorView(), R.id.editTextComment, "Survey attached");
        // A picked file that can no longer be read is not added.
        for (File file : new File[] {new File(issue.getExternalCacheDir(), "gone.txt"), picked}) {
            // Each pass opens the chooser and returns a Uri. gone.txt was never written and cannot
            // be read, so only survey.txt is kept, as the single stored attachment below confirms.
            edit.findViewById(R.id.imageButtonNewAttachment).performClick();
            Intent chooser = shadowOf(edit).getNextStartedActivity();
            shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(issue, "com.syvivia.onsite.MainApp.provider", file)));
            idle();
        }
        ((LinearLayout) edit.findViewById(R.id.attachment_list)).getChildAt(0).performClick();
        // Tapping an attachment still in the editor opens a viewer for it.
        assertEquals(Intent.ACTION_VIEW, shadowOf(edit).getNextStartedActivity().getAction());
        shadowOf(edit).clickMenuItem(R.id.done);
        returnResult(edit, issue);

        // The new comment's local id is unknown, so it is found through the edited comments. The
        // stored attachment's local path must hold the picked file's bytes.
        Comment comment = db.getComment(db.getAllEditedComments().get(0).getId());
        assertEquals("Survey attached", comment.getComment());
        List<CommentAttachment> stored = db.getCommentAttachment("comment_id", comment.getId());
        assertEquals(1, stored.size());
        assertEquals("survey.txt", stored.get(0).getFileName());
        assertArrayEquals("kerb survey".getBytes(), Files.readAllBytes(new File(stored.get(0).getLocalPath()).toPath()));

        // The camera menu opens an editor that immediately starts an image-capture intent with
        // `EXTRA_OUTPUT`. The test writes the photo bytes itself to the upload directory under the
        // Uri's last path segment. The result carries null data because the photo is already at
        // that location.
        shadowOf(issue).clickMenuItem(R.id.camera);
        EditActivity camera = started(issue, EditActivity.class);
        Intent capture = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(Util.getIssueAttachmentUploadDirectory(camera), photo.getLastPathSegment()).toPath(), new byte[]{1, 2, 3});
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        shadowOf(camera).clickMenuItem(R.id.done);
        returnResult(camera, issue);

        List<Comment> edited = db.getAllEditedComments();
        assertEquals(2, edited.size());
        // The test does not rely on the order of edited comments, so the camera comment is
        // whichever id differs from the first.
        int cameraComment = edited.get(0).getId() == comment.getId() ? edited.get(1).getId() : edited.get(0).getId();
        assertEquals(photo.getLastPathSegment(), db.getCommentAttachment("comment_id", cameraComment).get(0).getFileName());

        // Sync runs from the main screen kept in `main`. `serverFile` must then return the picked
        // file's text, showing it was uploaded.
        shadowOf(main).clickMenuItem(R.id.sync);
        runServices();
        assertEquals("kerb survey", serverFile("IssueList", "survey.txt", "IssueAttachment", "attachmentID"));
    }

    @Test
    public void issueCreatedFromATemplateIsUploadedWithItsActions() throws Exception {
        MainActivity activity = signedIn();
        chooseProject(activity, 10);
        shadowOf(activity).clickMenuItem(R.id.new_content);
        EditActivity edit = started(activity, EditActivity.class);
        type(edit.getWindow().getDecorView(), R.id.editTextIssueText, "Kerb at gate 4");
        ((Spinner) edit.findViewById(R.id.spinnerIssueTemplate)).setSelection(1);
        // Lets the template selection apply, which adds the template's actions to the new issue
        // before files are attached.
        idle();
        // Each pass writes a small file, picks it through the chooser and returns its content Uri,
        // giving the first comment two attachments.
        for (String name : new String[] {"gate.txt", "kerb.txt"}) {
            File file = new File(edit.getExternalCacheDir(), name);
            Files.write(file.toPath(), name.getBytes());
            edit.findViewById(R.id.imageButtonNewAttachment).performClick();
            shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(FileProvider.getUriForFile(edit, "com.syvivia.onsite.MainApp.provider", file)));
            idle();
        }
        shadowOf(edit).clickMenuItem(R.id.done);
        returnResult(edit, activity);

        DatabaseHelper db = DatabaseHelper.getDBHelper(activity);
        // The new issue is the only edited one, so `get(0)` gives its local id. It then holds
        // three actions from the template.
        int localId = db.getAllEditedIssues().get(0).getId();
        assertEquals(3, countActions(db, localId));

        // After sync the issue takes server id 1000. Its three actions are counted again under
        // 1000, and its attachment files are renamed to start with "1000.".
        shadowOf(activity).clickMenuItem(R.id.sync);
        runServices();

        String issues = callAs("bob", "bob-pw", "IssueList", "");
        assertTrue(issues.contains("\"Name\":\"Kerb at gate 4\""));
        assertEquals(3, countActions(db, 1000));
        assertTrue(issues.contains("\"Name\":\"Approve the repair\""));
        // Both files of its first comment are named after the server's issue id.
        List<String> files = List.of(new File(Util.getIssueAttachmentDirectory(activity)).list());
        assertTrue(files.stream().anyMatch(name -> name.startsWith("1000.") && name.endsWith(".gate.txt")));
        assertTrue(files.stream().anyMatch(name -> name.startsWith("1000.") && name.endsWith(".kerb.txt")));
    }

    /**
     * Counts rows of the actions cursor filtered on issue_id.
     */
    private static int countActions(DatabaseHelper db, int issueId) {
        return db.getActionsCursor("issue_id", issueId).getCount();
    }
}
