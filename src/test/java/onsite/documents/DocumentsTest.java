/*
 * Tests the documents section through the UI. This covers listing by project, section, sort and
 * status filter, bulk edits through the grid's action mode, the HTML view fetched from the server,
 * opening attachment links, and sign-off. documentNames() reads the DocumentName column from each
 * cursor row of the grid, and position() finds a name in that order, so taps follow the list as it
 * stands after each change. open() taps a document, takes the started CreateDocumentActivity and
 * runs the services that fetch its HTML.
 */
package onsite.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.syvivia.onsite.R;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import onsite.AppTestBase;
import onsite.common.model.Document;
import onsite.common.model.DocumentStatus;
import onsite.common.orm.DatabaseHelper;
import onsite.common.ui.MainActivity;
import onsite.common.ui.dialog.FilterByDialogFragment;
import onsite.common.ui.fragment.FilterByListFragment;
import onsite.common.util.Util;
import onsite.documents.ui.CreateDocumentActivity;

/** Jobs 22 to 25 and 28: the document list, its bulk edits, the HTML view, attachments, sign-off. */
public class DocumentsTest extends AppTestBase {

    private MainActivity documentsSection() throws Exception {
        MainActivity activity = signedIn();
        openSection(activity, "Documents");
        return activity;
    }

    /**
     * Reads names from the adapter's cursor rows rather than from views, so rows not laid out on
     * screen are included.
     */
    private static List<String> documentNames(MainActivity activity) {
        GridView grid = activity.findViewById(R.id.documents_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            Cursor row = (Cursor) grid.getItemAtPosition(i);
            names.add(row.getString(row.getColumnIndex("DocumentName")));
        }
        return names;
    }

    /**
     * Returns -1 for a name not in the list, which the delete check relies on.
     */
    private static int position(MainActivity activity, String name) {
        return documentNames(activity).indexOf(name);
    }

    /** Opens the document's HTML view from the list, fetching the HTML from the server. */
    private CreateDocumentActivity open(MainActivity activity, String name) throws Exception {
        tap(activity.findViewById(R.id.documents_list), position(activity, name));
        CreateDocumentActivity view = started(activity, CreateDocumentActivity.class);
        runServices();
        return view;
    }

    @Test
    public void listShowsTheDocumentsOfTheChosenProjectAndSection() throws Exception {
        MainActivity activity = documentsSection();
        // The signed-in user sees three documents over all projects.
        assertEquals(3, documentNames(activity).size());

        // Project 20 holds only Depot checklist. With project -1 chosen, My Documents lists Gate
        // survey and Deck inspection 1 but not Depot checklist.
        chooseProject(activity, 20);
        assertEquals(List.of("Depot checklist"), documentNames(activity));

        openSection(activity, "My Documents");
        chooseProject(activity, -1);
        assertEquals(List.of("Gate survey", "Deck inspection 1"), documentNames(activity));

        openSection(activity, "Documents");
        shadowOf(activity).clickMenuItem(R.id.sort_by);
        // Sort option 3 gives alphabetical order by name here.
        chooseInDialog(activity, "SortByDialogFragment", 3);
        assertEquals(List.of("Deck inspection 1", "Depot checklist", "Gate survey"), documentNames(activity));

        shadowOf(activity).clickMenuItem(R.id.filter_by);
        idle();
        FilterByDialogFragment filter = (FilterByDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(FilterByDialogFragment.TAG);
        // Only the status tab is changed: unchecking row 0 and checking row 4 leaves a single
        // status, which only Depot checklist has.
        for (Fragment tab : filter.getChildFragmentManager().getFragments()) {
            if (tab.getArguments().getString(FilterByListFragment.TAG).equals(DocumentStatus.TAG)) {
                ListView statuses = tab.getView().findViewById(R.id.filter_by_attribute_list);
                statuses.setItemChecked(0, false);
                statuses.setItemChecked(4, true);
            }
        }
        filter.getView().findViewById(R.id.positive).performClick();
        idle();
        assertEquals(List.of("Depot checklist"), documentNames(activity));
    }

    @Test
    public void bulkEditMovesDatesChangesStatusAndDeletes() throws Exception {
        // Two copies of Gate survey with ChainID set to 0 are added through SaveDocuments before
        // sign-in, giving the grid five rows.
        saveCopies("SaveDocuments", ((ObjectNode) serverDocument("Gate survey")).put("ChainID", 0), 2);
        MainActivity activity = documentsSection();
        GridView grid = activity.findViewById(R.id.documents_list);
        Fragment documents = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        DatabaseHelper db = DatabaseHelper.getDBHelper(activity);

        // Rows 3 and 4 lie below the first screen, so row 2 is never bound.
        longPress(grid, 3);
        tap(grid, 4);
        // Row ids are read before the move because moving may reorder the grid; each id is a
        // document id.
        long[] rows = new long[5];
        for (int row = 0; row < 5; row++) {
            rows[row] = grid.getItemIdAtPosition(row);
        }
        actionModeItem(documents, R.id.move);
        // Option 2 of the move dialog is project 20. Rows 3 and 4 must move there, Depot checklist
        // is already there, and the other rows stay where they were.
        chooseInDialog(activity, "ActionModeDialogFragment", 2);
        for (int row = 0; row < 5; row++) {
            Document document = db.getDocument((int) rows[row]);
            assertEquals(row >= 3 || document.getName().equals("Depot checklist"), document.getProjectId() == 20);
        }

        longPress(grid, position(activity, "Gate survey"));
        actionModeItem(documents, R.id.dueDate);
        // The month is zero-based as in Calendar, so 2027, 1, 1 stores a due date starting
        // 2027-02-01.
        pickDate(activity, 2027, 1, 1);
        assertTrue(db.getDocument(501).getDue().startsWith("2027-02-01"));

        longPress(grid, position(activity, "Gate survey"));
        actionModeItem(documents, R.id.status);
        // Status option 4 is Closed.
        chooseInDialog(activity, "ActionModeDialogFragment", 4);
        assertEquals("Closed", db.getDocument(501).getDocumentStatus().getName());

        longPress(grid, position(activity, "Deck inspection 1"));
        actionModeItem(documents, R.id.delete);
        // Delete marks the document as deleted, and it counts among the 3 edited documents while
        // dropping out of the grid.
        Document deleted = db.getDocument(500);
        assertTrue(deleted.isDeleted());
        assertEquals(3, db.getAllEditedDocuments().size());
        assertEquals(-1, position(activity, "Deck inspection 1"));
    }

    @Test
    public void documentOpensAsHtmlFetchedFromTheServer() throws Exception {
        MainActivity activity = documentsSection();
        // No HTML is stored for document 500 until its view is opened.
        assertEquals(null, DatabaseHelper.getDBHelper(activity).getHtmlDocument(500).getHtmlContent());

        CreateDocumentActivity view = open(activity, "Deck inspection 1");

        WebView webView = view.findViewById(R.id.webView);
        // The page is loaded with the server URL as its base, so relative links in the HTML
        // resolve against the server.
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1>Deck inspection 1</h1>"));
        assertTrue(html.contains("[x] Barriers in place"));
        assertEquals(serverUrl, shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void attachmentLinkDownloadsAndOpensTheFile() throws Exception {
        CreateDocumentActivity view = open(documentsSection(), "Deck inspection 1");
        WebView webView = view.findViewById(R.id.webView);

        // Calls the view's WebViewClient with a download link as if tapped, and the services then
        // fetch file 600.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, serverUrl + "/documents/DownloadFile.aspx?fileID=600");
        runServices();

        // The saved file name joins document id 500, 0 and deck-notes.txt, and that path is stored
        // on the attachment row.
        File file = new File(Util.getDocumentAttachmentDirectory(view), "500.0.deck-notes.txt");
        assertTrue(file.exists());
        assertEquals(file.getPath(), DatabaseHelper.getDBHelper(view).getDocumentAttachment("AttachmentID", 600).get(0).getLocalPath());
        // The file opens with ACTION_VIEW, type text/plain, and read permission granted on its
        // URI.
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void signOffFromTheHtmlViewIsUploaded() throws Exception {
        MainActivity activity = documentsSection();
        CreateDocumentActivity view = open(activity, "Gate survey");

        // Signing off stores one signature with the role Project Manager, waiting for upload.
        shadowOf(view).clickMenuItem(R.id.sign_off);
        DatabaseHelper db = DatabaseHelper.getDBHelper(view);
        assertEquals(1, db.getAllDocumentSignaturesForUpload().size());
        assertEquals("Project Manager", db.getAllDocumentSignaturesForUpload().get(0).getRole());

        // Back closes the view and its result is passed to the list before the sync is started
        // from the menu.
        view.onBackPressed();
        returnResult(view, activity);
        shadowOf(activity).clickMenuItem(R.id.sync);
        runServices();

        // After the sync no signature is waiting, the status is Signed Off, and bob's view of the
        // server's list shows staff 1's signature on document 501.
        assertTrue(db.getAllDocumentSignaturesForUpload().isEmpty());
        assertEquals("Signed Off", db.getDocument(501).getDocumentStatus().getName());
        assertTrue(callAs("bob", "bob-pw", "DocumentList", "").contains("\"DocumentID\":501,\"StaffID\":1"));
    }
}
