/*
 * Tests DatabaseHelper directly. Each saver takes a Jackson parser over a JSON object whose d
 * array holds the downloaded rows, and results are read back through the helper's queries or raw
 * SQL. The before method registers and logs in alice so the helper opens her store. The cases
 * cover the order of lookups, empty lists, a Deleted document status added on the device, and
 * merging and deleting templates. They also cover keeping the old list when a new one is bad or
 * cut short, creating a document from a template, project name labels, business-day due dates, and
 * moving negative local ids to server ids.
 */
package onsite.common.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvivia.onsite.MainApp;

import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import onsite.AppTestBase;
import onsite.common.model.Document;
import onsite.common.model.Issue;
import onsite.issues.parcel.UserContext;

/** The storage core: its schema, the savers of downloaded lists and the rules they keep. */
public class DatabaseHelperTest extends AppTestBase {

    /**
     * Set in the before method after the login, so every test works on alice's database.
     */
    private DatabaseHelper db;
    private final ObjectMapper mapper = MainApp.getObjectMapper();

    @Before
    public void signedInUser() {
        UserContext user = new UserContext();
        user.setUserName("alice");
        user.setPassword("alice-pw");
        user.setServerUrl(serverUrl);
        user.setStaffID(1);
        LoginUsersDbHelper users = LoginUsersDbHelper.getDBHelper(app);
        users.updateOrInsertUser(user);
        users.loginUser(user);
        db = DatabaseHelper.getDBHelper(app);
    }

    /**
     * Wraps literal JSON in a parser from the app's own mapper, as the savers receive downloads.
     */
    private JsonParser json(String text) throws Exception {
        return mapper.getFactory().createParser(text);
    }

    /**
     * Returns the row count and closes the cursor, so call it only after any reads from that
     * cursor.
     */
    private static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void downloadedListIsStoredAndQueriedBack() throws Exception {
        // The rows arrive out of order, but the query returns them by Order, so High (1) comes
        // before Med (2), with the name in column 0.
        db.saveIssueRating(mapper, json("{\"d\":[{\"ID\":2,\"Name\":\"Med\",\"Order\":2,\"Icon\":\"med\"},"
                + "{\"ID\":1,\"Name\":\"High\",\"Order\":1,\"Icon\":\"high\"}]}"));

        Cursor ratings = db.getAllIssueRating();
        ratings.moveToFirst();
        assertEquals("High", ratings.getString(0));
        ratings.moveToNext();
        assertEquals("Med", ratings.getString(0));
        assertEquals(2, count(ratings));
    }

    @Test
    public void anEmptyListKeepsWhatWasStored() throws Exception {
        db.saveIssueStatus(mapper, json("{\"d\":[{\"ID\":1,\"Name\":\"Open\",\"Order\":1}]}"));
        // An empty d array leaves the table alone, so the Open status saved first is still found.
        db.saveIssueStatus(mapper, json("{\"d\":[]}"));

        assertEquals(1, db.getIssueStatus("Open").getId());
    }

    @Test
    public void documentStatusesGetALocalDeletedStatus() throws Exception {
        // With server statuses 1 and 2, the saver adds a Deleted status whose id and order are
        // both 3.
        db.saveDocumentStatusList(mapper, json("{\"d\":[{\"ID\":1,\"Name\":\"Private\",\"Order\":1},{\"ID\":2,\"Name\":\"Draft\",\"Order\":2}]}"));

        assertEquals(3, db.getDocumentStatus("Deleted").getId());
        assertEquals(3, db.getDocumentStatus("Deleted").getOrder());
    }

    @Test
    public void issueTemplatesAreMergedAndADeletedOneIsRemoved() throws Exception {
        db.saveIssueTemplates(mapper, json("{\"d\":[{\"ID\":1,\"Name\":\"Defect\",\"DueDays\":3,\"DueType\":\"Days\",\"IsDeleted\":false,"
                + "\"Actions\":[]},{\"ID\":2,\"Name\":\"Hazard\",\"DueDays\":1,\"DueType\":\"Days\",\"IsDeleted\":false,\"Actions\":[]}]}"));
        // A later list holding only Hazard with IsDeleted true removes Hazard and keeps Defect, so
        // each list merges into what is stored.
        db.saveIssueTemplates(mapper, json("{\"d\":[{\"ID\":2,\"Name\":\"Hazard\",\"IsDeleted\":true}]}"));
        // Deleting a template never stored here does not undo the one that comes with it.
        db.saveIssueTemplates(mapper, json("{\"d\":[{\"ID\":9,\"Name\":\"Old\",\"IsDeleted\":true},"
                + "{\"ID\":3,\"Name\":\"Spill\",\"DueDays\":1,\"DueType\":\"Days\",\"IsDeleted\":false,\"Actions\":[]}]}"));

        // The NONE label adds a first row to the cursor, so the templates sit at positions 1 and 2
        // and the count is 3.
        Cursor templates = db.getAllIssueTemplates(DatabaseHelper.NONE_OR_ALL_LABEL.NONE);
        templates.moveToPosition(1);
        assertEquals("Defect", templates.getString(0));
        templates.moveToPosition(2);
        assertEquals("Spill", templates.getString(0));
        assertEquals(3, count(templates));
    }

    @Test
    public void aListThatCannotBeStoredWholeKeepsTheOldOne() throws Exception {
        // Harbour Bridge is the one project stored before the two failing saves.
        db.saveProjects(mapper, json("{\"d\":[{\"ID\":10,\"Name\":\"Harbour Bridge\",\"Team\":[]}]}"));

        // The second project has no name, which its table refuses.
        db.saveProjects(mapper, json("{\"d\":[{\"ID\":11,\"Name\":\"Depot\",\"Team\":[]},{\"ID\":12,\"Team\":[]},"
                + "{\"ID\":13,\"Name\":\"Quay\",\"Team\":[]}]}"));
        // JSON cut off inside an object makes the saver throw IOException, and by then its
        // transaction must be ended and not left open on the connection.
        try {
            db.saveProjects(mapper, json("{\"d\":[{\"ID\":11,\"Name\":\"Depot\",\"Team\":[]},{\"ID\":"));
            fail();
        } catch (IOException cutShort) {
            assertFalse(db.getWritableDatabase().inTransaction());
        }

        // Neither the refused list nor the truncated one replaced the first, so only Harbour
        // Bridge remains, read through the name column.
        Cursor projects = db.getAllProjects(DatabaseHelper.NONE_OR_ALL_LABEL.IGNORE);
        projects.moveToFirst();
        assertEquals("Harbour Bridge", projects.getString(projects.getColumnIndex("name")));
        assertEquals(1, count(projects));
    }

    @Test
    public void documentIsCreatedFromATemplateWhoseChecklistHasNoItems() throws Exception {
        // The template's single step is a custom checklist pointing at checklist 7, for which no
        // items are stored.
        db.saveTemplates(mapper, json("{\"d\":[{\"ID\":3,\"Name\":\"Walk\",\"Description\":\"\",\"Version\":1,\"IsDisabled\":false,\"IsOnSite\":true,"
                + "\"CanUseOnProjects\":[10],\"CanSignoffOnProjects\":[],\"Steps\":[{\"TemplateID\":3,\"StepNo\":1,\"Name\":\"Checks\",\"Description\":\"\","
                + "\"InputType\":\"customChecklist\",\"HideStep\":false,\"HeadingStyle\":\"Heading 2\",\"PageBreak\":\"None\",\"PageOrientation\":\"Portrait\","
                + "\"StepOptions\":[{\"Name\":\"CheckListID\",\"Value\":7}]}]}]}"));
        Document document = new Document();
        // A negative id is used as for records made on the device, like the issues below that the
        // server later gives real ids.
        document.setId(-3);
        document.setName("Walk 1");
        document.setTemplateId(3);
        document.setProjectId(10);
        document.setOpCode(1);

        // Saving succeeds and builds step 1 from the template, with an empty checklist selection
        // instead of a failure.
        assertTrue(db.saveDocument(document));
        assertEquals("Checks", db.getDocumentStep(-3, 1).getStepTitle());
        assertEquals(0, count(db.getSelectedCheckListItemsCursor(-3, 1)));
    }

    @Test
    public void projectNamesCarryTheProjectIdWhenTheDeploymentSaysSo() throws Exception {
        db.saveProjects(mapper, json("{\"d\":[{\"ID\":10,\"ProjID\":\"HB-01\",\"ParentID\":0,\"Name\":\"Harbour Bridge\",\"Priority\":1,\"Team\":[]}]}"));
        // Before any deployment settings are saved, project names carry no project id.
        assertFalse(db.appendIdToProjectName());

        // After ProjectFilterIncludeProjID is true, names read ProjID, a spaced dash, then the
        // name, as HB-01 - Harbour Bridge. With the ALL label, the first row is All projects.
        db.saveDeploymentSettings(mapper, json("{\"d\":[{\"__type\":\"Settings\",\"ProjectFilterIncludeProjID\":true}]}"));
        assertTrue(db.appendIdToProjectName());
        Cursor projects = db.getAllProjects(DatabaseHelper.NONE_OR_ALL_LABEL.ALL);
        projects.moveToFirst();
        assertEquals("All projects", projects.getString(projects.getColumnIndex("name")));
        projects.moveToNext();
        assertEquals("HB-01 - Harbour Bridge", projects.getString(projects.getColumnIndex("name")));
    }

    @Test
    public void issueFromATemplateIsDueAfterItsLongestActionInBusinessDays() throws Exception {
        // The template gives 3 business days but its Repair action needs 5, and the issue's due
        // date follows the longer, 5.
        db.saveIssueTemplates(mapper, json("{\"d\":[{\"ID\":1,\"Name\":\"Defect\",\"DueDays\":3,\"DueType\":\"Business Days\",\"IsDeleted\":false,"
                + "\"Actions\":[{\"ID\":1,\"RoleID\":0,\"DueDays\":5,\"Desc\":\"Repair\"}]}]}"));
        Issue issue = new Issue(-5);
        issue.setIssueTemplateId(1);

        db.saveIssue(issue);

        // Counts the weekdays after today up to the due date, one day at a time. For example,
        // starting on a Friday, next Monday to Friday gives 5, and the due day itself must be a
        // weekday.
        Calendar due = Calendar.getInstance();
        due.setTime(issue.getDueDate());
        int weekdays = 0;
        Calendar day = Calendar.getInstance();
        while (day.before(due)) {
            day.add(Calendar.DAY_OF_MONTH, 1);
            int weekday = day.get(Calendar.DAY_OF_WEEK);
            if (weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY) {
                weekdays++;
            }
        }
        assertEquals(5, weekdays);
        assertTrue(due.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && due.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
    }

    /**
     * Builds an issue with project 10, rating, creator and status 1, a created date, template id
     * -1 and opCode 1.
     */
    private static Issue newIssue(int id) {
        Issue issue = new Issue(id);
        issue.setName("Issue " + id);
        issue.setProjectId(10);
        issue.setRatingId(1);
        issue.setCreatorId(1);
        issue.setStatusId(1);
        issue.setCreatedDate(new Date());
        issue.setIssueTemplateId(-1);
        issue.setOpCode(1);
        return issue;
    }

    @Test
    public void savedIssueTakesTheServersIdWithItsChildrenAndARefusedOneIsDropped() throws Exception {
        // Two local issues and a comment on issue -7 are saved before the server's answers are
        // applied.
        db.saveIssue(newIssue(-7));
        db.saveIssue(newIssue(-8));
        onsite.common.model.Comment comment = new onsite.common.model.Comment(-9);
        comment.setIssueId(-7);
        comment.setCreatedDate(new Date());
        db.saveComment(comment);

        // The last answer is for an issue no longer here, and changes nothing.
        db.saveIssueResponse(mapper, json("{\"d\":[{\"ID\":1042,\"YourID\":-7,\"Success\":true},"
                + "{\"ID\":-8,\"YourID\":-8,\"Success\":false,\"DontRetry\":true},{\"ID\":1043,\"YourID\":-6,\"Success\":true}]}"));

        // Issue -7 became 1042 with opCode 0, and -8, refused with DontRetry, was removed, leaving
        // one row. The comment now points at 1042.
        Cursor issues = db.getReadableDatabase().rawQuery("SELECT _id, opCode FROM OnSite$Issues", null);
        issues.moveToFirst();
        assertEquals(1042, issues.getInt(0));
        assertEquals(0, issues.getInt(1));
        assertEquals(1, count(issues));
        assertEquals(1042, db.getComment(-9).getIssueId());
    }
}
