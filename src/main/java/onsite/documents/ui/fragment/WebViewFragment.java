/*
 * Shows a document's stored HTML in a WebView and asks a background service to download it when no
 * HTML is stored locally. An UPDATE_HTML_VIEW local broadcast re-reads the HTML from the database
 * and loads it again. Links in the page are intercepted: attachment links open the local file or
 * request its download, and issue links open the issue screen. A second receiver, listening on
 * TAG, records a downloaded attachment's local path and opens the file. onPrepareOptionsMenu shows
 * edit and sign-off only when the document's state allows them; choosing sign-off stores a
 * signature for the current staff member and refreshes the menu. dbHelper, documentId and
 * fragmentActivity are set in onActivityCreated and used by everything else, and both receivers
 * are active only between onResume and onPause.
 */
package onsite.documents.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvivia.onsite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import onsite.common.model.Document;
import onsite.common.model.DocumentAttachment;
import onsite.common.model.DocumentSignature;
import onsite.common.model.DocumentStatus;
import onsite.common.model.HtmlDocument;
import onsite.common.model.Issue;
import onsite.common.model.Resource;
import onsite.common.model.Template;
import onsite.common.network.Entity;
import onsite.common.orm.DatabaseHelper;
import onsite.common.service.ServiceHelper;
import onsite.common.util.Preferences;
import onsite.common.util.Util;
import onsite.issues.parcel.UserContext;
import onsite.issues.ui.fragment.GenericEditFragment;
import onsite.issues.ui.fragment.IssuesListFragment;

public class WebViewFragment extends GenericEditFragment {

    public static final String TAG = WebViewFragment.class.getSimpleName();
    /**
     * Action of the local broadcast that makes this fragment reload the HTML from the database.
     */
    public static final String UPDATE_HTML_VIEW = "UPDATE_HTML_VIEW";
    private ActionBar actionBar;
    private WebView webView;
    private WebSettings webSettings;
    private DatabaseHelper dbHelper;
    private int documentId;
    private FragmentActivity fragmentActivity;
    private MenuItem done;
    private MenuItem cancel;
    private MenuItem prev;
    private MenuItem next;
    private MenuItem edit;
    private MenuItem signoff;
    private HtmlDocument htmlDocument;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.sign_off:
                // The signature is an insert row for the current staff resource on this document,
                // dated now in database date format.
                Resource staff = dbHelper.getCurrentStaffResource();
                DocumentSignature sign = new DocumentSignature();

                sign.setOpCode(DatabaseHelper.OP_CODE_INSERT);
                sign.setResourceId(staff.getId());
                sign.setDocumentId(documentId);

                String date = Util.getDBFormatDateString(new Date()).toString();

                sign.setDate(date);

                dbHelper.saveDocumentSignature(sign);

                // Rebuilds the menu; a signature for this staff member now exists, so
                // onPrepareOptionsMenu hides sign-off and edit while the document awaits sign-off.
                fragmentActivity.invalidateOptionsMenu();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private BroadcastReceiver updateViewBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(UPDATE_HTML_VIEW)) {

                // Re-reads from the database rather than using intent extras; if the HTML is still
                // missing, load() requests another download.
                htmlDocument = dbHelper.getHtmlDocument(documentId);

                load(htmlDocument);
            }
        }
    };

    private BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered for the TAG action, the same value passed as broadcast_receiver_tag when
            // an attachment download is requested.
            Bundle extras = intent.getExtras();

            if (extras.containsKey("launch_file")) {

                // A message in the extras is shown as a toast, and handling stops without opening
                // any file.
                String message = extras.getString("extra_message");
                if (message != null) {
                    Util.showLongDurationToast(fragmentActivity, message);
                    return;
                }

                int attachmentId = extras.getInt("attachment_id");
                String filePath = extras.getString("launch_file");

                // The resolved path is stored on the matching attachment row, so the next click on
                // the same link opens the file directly without downloading again.
                String file = Util.getDocumentAttachmentFile(context, filePath);

                List<DocumentAttachment> attachments = dbHelper.getDocumentAttachment("AttachmentID", attachmentId);
                if (!attachments.isEmpty()) {
                    DocumentAttachment entity = attachments.get(0);
                    entity.setLocalPath(file);
                    dbHelper.saveDocumentAttachment(entity);
                }

                // The file is opened even when no attachment row matched the id.
                Util.openFile(context, new File(file));

                Util.copyDB();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retained across configuration changes, so fields such as htmlDocument and documentId
        // stay set.
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.document_webview, container, false);

        webView = (WebView) view.findViewById(R.id.webView);
        webSettings = webView.getSettings();
        // JavaScript is on; a wide viewport with overview mode fits the page to the screen, and
        // text is scaled to 160 percent.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setBuiltInZoomControls(true);
        webSettings.setTextZoom(160);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // Redirects link clicks
        webView.setWebViewClient(new CustomWebViewClient());

        return view;
    }

    private class CustomWebViewClient extends WebViewClient {

        /**
         * Path fragments matched inside clicked URLs; everything after a fragment is parsed as an
         * integer id, so ".../DownloadFile.aspx?fileID=42" yields 42, and any trailing text makes
         * parseInt throw.
         */
        private static final String ISSUE_NAVIGATE_URL = "/issues/viewissue.aspx?issue=";
        private static final String ATTACHMENT_NAVIGATE_URL = "/documents/DownloadFile.aspx?fileID=";

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Matched links return true so the WebView does not navigate itself; other URLs get
            // the default WebViewClient handling.
            boolean override = true;

            int start = url.indexOf(ATTACHMENT_NAVIGATE_URL);
            if (start != -1) {
                start += ATTACHMENT_NAVIGATE_URL.length();

                String id = url.substring(start);

                List<DocumentAttachment> attachments = dbHelper.getDocumentAttachment("AttachmentID", Integer.parseInt(id));

                DocumentAttachment att = null;

                if (!attachments.isEmpty()) {
                    att = attachments.get(0);
                }

                // Opens directly only when a row exists and has a local path; otherwise the
                // attachment is downloaded first.
                if (att != null && att.getLocalPath() != null) {
                    Util.openFile(fragmentActivity, new File(att.getLocalPath()));
                } else { // We need to download it 1st.
                    Bundle args = new Bundle();
                    args.putString("download_attachment_location", Util.getDocumentAttachmentDirectory(fragmentActivity));
                    args.putString("download_attachment_action", Entity.DOWNLOAD_DOCUMENT_ATTACHMENTS.getAction());
                    // Passing TAG here pairs the download with the action localBroadcastReceiver
                    // is registered for in onResume.
                    args.putString("broadcast_receiver_tag", TAG);

                    args.putInt("document_id", documentId);
                    args.putInt("step_number", 0);
                    args.putInt("attachment_id", Integer.parseInt(id));
                    args.putString("launch_file", null);

                    ServiceHelper.downloadFile(fragmentActivity, args);

                }
                return override;
            }

            start = url.indexOf(ISSUE_NAVIGATE_URL);
            if (start != -1) {
                start += ISSUE_NAVIGATE_URL.length();

                String id = url.substring(start);

                // Issues are looked up only in the local database; an unknown id shows a toast
                // instead of opening anything.
                Issue issue = dbHelper.getIssue(Integer.parseInt(id));

                if (issue != null) {
                    IssuesListFragment.startActivity(fragmentActivity, issue.getId(), issue.getProject().getId());
                } else {
                    Util.showLongDurationToast(fragmentActivity, R.string.issue_not_found_locally);
                }
                return override;
            }
            return super.shouldOverrideUrlLoading(webView, url);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fragmentActivity = getActivity();

        actionBar = ((AppCompatActivity) fragmentActivity).getSupportActionBar();
        dbHelper = DatabaseHelper.getDBHelper(fragmentActivity);
        // The argument is read as a plain Object and cast, so "document_number" must hold an
        // Integer.
        documentId = (Integer) getArguments().get("document_number");

        Document document = dbHelper.getDocument(documentId);

        actionBar.setTitle(document.getName());
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        // Initial load; a later UPDATE_HTML_VIEW broadcast repeats this read and load.
        htmlDocument = dbHelper.getHtmlDocument(documentId);

        load(htmlDocument);
    }


    private void load(HtmlDocument document) {
        // A missing document and a document without HTML content are treated alike: both trigger a
        // download request.
        String html = (document != null) ? document.getHtmlContent() : null;

        if ((document != null) && (html != null)) {
            loadHtmlInWebView(html);
        } else {
            UserContext user = Preferences.getCurrentUserDetails(fragmentActivity);
            Bundle bundle = new Bundle();
            ArrayList<Integer> documentIds = new ArrayList<>();

            documentIds.add(documentId);
            bundle.putIntegerArrayList("document_ids", documentIds);
            bundle.putParcelable(UserContext.TAG, user);

            // Requests just this one document, carrying the current user's context in the bundle.
            ServiceHelper.downloadHtmlDocuments(fragmentActivity, bundle);
        }
    }

    private void loadHtmlInWebView(String html) {
        UserContext user = Preferences.getCurrentUserDetails(fragmentActivity);
        // The server URL is used as the base, so relative links such as
        // "/issues/viewissue.aspx?issue=7" resolve to full URLs that still contain the fragments
        // the WebViewClient matches.
        String url = user.getServerUrl();

        webView.loadDataWithBaseURL(url, html, null, "UTF-8", null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so broadcasts are handled only while the
        // fragment is resumed.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(fragmentActivity);
        manager.registerReceiver(updateViewBroadcastReceiver, new IntentFilter(UPDATE_HTML_VIEW));
        manager.registerReceiver(localBroadcastReceiver, new IntentFilter(TAG));

        fragmentActivity.invalidateOptionsMenu();
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(fragmentActivity);
        manager.unregisterReceiver(updateViewBroadcastReceiver);
        manager.unregisterReceiver(localBroadcastReceiver);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // All six ids must be present in the menu; otherwise the setVisible calls below act on
        // null.
        done = menu.findItem(R.id.done);
        cancel = menu.findItem(R.id.cancel);
        prev = menu.findItem(R.id.previous);
        next = menu.findItem(R.id.next);
        edit = menu.findItem(R.id.edit);
        signoff = menu.findItem(R.id.sign_off);

        done.setVisible(false);
        cancel.setVisible(false);
        prev.setVisible(false);
        next.setVisible(false);
        signoff.setVisible(false);

        // Before onActivityCreated sets dbHelper, only the navigation items are hidden and edit
        // keeps its current visibility.
        if (dbHelper != null) {
            Document doc = dbHelper.getDocument(documentId);

            boolean apply = doc.isOnSite();

            DocumentStatus status = doc.getDocumentStatus();

            boolean noMapping = dbHelper.getTemplateProjectMapping(doc.getProjectId(), doc.getTemplateId()) == null;

            // Edit shows only for an onsite document that is not deleted, closed or signed off and
            // that has a template-project mapping; for example, an onsite open document with a
            // mapping shows edit.
            boolean editOn = (doc.isDeleted() || status.isClosed() || status.isSignedOff() || noMapping) ? false : apply;
            edit.setVisible(editOn);

            Template template = doc.getTemplate();
            Resource creator = dbHelper.getCurrentStaffResource();
            List<DocumentSignature> signatureList = dbHelper.getDocumentSignatures(documentId, creator.getId());

            // Sign-off is considered only while awaiting sign-off, and only if the current staff
            // member has not signed yet.
            if (status.isAwaitingSignOff()) {
                if (signatureList.isEmpty()) {
                    boolean signOffOn = doc.getCanSignOff();

                    // A negative id marks a new document; its sign-off right then comes from the
                    // template's role or creator flags instead of the document's own flag.
                    if (documentId < 0) { // is a new document
                        signOffOn = template.getRoleCanSignoff() || template.getCreatorCanSignoff();
                    }

                    signoff.setVisible(signOffOn);
                } else {
                    // Once the current staff member has signed, editing is hidden while the
                    // document awaits sign-off.
                    edit.setVisible(false);
                }
            }
        }
    }

    /**
     * The viewer has no editable fields, so these overrides report false, discard nothing and
     * return no modified entity.
     */
    @Override
    public boolean validateRequiredFields() {
        return false;
    }

    @Override
    public void discardContent() {
    }

    @Override
    public Object getModifiedEntity() {
        return null;
    }

}
