/*
 * Syncs server data into the local database on the IntentService worker thread. onHandleIntent
 * picks the action, defaulting to Entity.ALL, and the user context. process then either downloads
 * the HTML documents for the ids it was given or runs the full sequence. That sequence covers
 * metadata lists, projects, issues, documents, and then HTML documents and attachment files
 * according to the offline preferences. Each entity is fetched by an anonymous Task subclass:
 * execute sends the last sync time, places the response in the shared jsonParser for processResult
 * to save, then records the server's last-modified value. Any exception stops the remaining steps;
 * process shows its message as a toast and logs out on a LoginException.
 */
package onsite.common.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvivia.onsite.MainApp;
import com.syvivia.onsite.R;

import java.io.Reader;
import java.util.ArrayList;

import javax.security.auth.login.LoginException;

import onsite.common.model.JsonError;
import onsite.common.model.SyncInfo;
import onsite.common.network.DownloadTaskHelper;
import onsite.common.network.Entity;
import onsite.common.network.HttpManager;
import onsite.common.network.SyncContentTaskHelper;
import onsite.common.orm.DatabaseHelper;
import onsite.common.util.Preferences;
import onsite.common.util.ULog;
import onsite.common.util.Util;
import onsite.issues.parcel.UserContext;

public class DownloadService extends IntentService {

  public static final String DOWNLOAD_ACTION = "download_action";
  private ObjectMapper mapper;
  /**
   * Shared between Task.execute and each processResult: execute assigns the parser just before
   * processResult reads it, so tasks must run one at a time.
   */
  private JsonParser jsonParser;
  private JsonFactory factory;
  /**
   * Static, so isServiceRunning reports the state of whichever instance last ran process. It is
   * true from the start of process until its finally block.
   */
  private static boolean bServiceRunning = false;
  public static final String TAG = "DownloadService";

  private Handler threadHandler = null;
  private UserContext user;
  private DatabaseHelper dbHelper;
  private SyncInfo syncInfo;

  public DownloadService() throws Exception {
    super(TAG);
    dbHelper = DatabaseHelper.getDBHelper(this);
    syncInfo = dbHelper.getSyncInfo();
    // Bound to the thread that constructs the service, so posted toasts run there instead of on
    // the worker thread.
    threadHandler = new Handler();
    mapper = MainApp.getObjectMapper();
    factory = mapper.getFactory();
  }

  /**
   * Base for each entity download. The constructor works out the since-value, and subclasses
   * supply only processResult, which saves jsonParser through a DatabaseHelper method.
   */
  private abstract class Task {
    private String lastModifiedDate;
    private DownloadTaskHelper taskHelper;

    public Task(Entity entity) {
      taskHelper = new DownloadTaskHelper(entity, user);
      lastModifiedDate = null;

      // A null or empty last sync time leaves lastModifiedDate null, which is passed to
      // downloadEntities as is. Otherwise the time is turned into seconds since the Unix epoch and
      // then into a string; for example, 1500 becomes "1500".
      String lastSyncTime = syncInfo.getLastSyncTime(entity.getEntityURL());
      if (lastSyncTime != null && !lastSyncTime.equals("")) {
        lastModifiedDate = "" + Util.getSecondsSinceUnixEpoch(lastSyncTime);
      }
    }

    public void execute() throws Exception {
      Reader reader = taskHelper.downloadEntities(lastModifiedDate);
      // When the helper reports a JSON error, processResult is skipped and nothing is saved, but
      // the last-modified bookkeeping below still runs. A null reader skips both branches.
      if (taskHelper.hasJsonError() && reader != null) {
        jsonParser = factory.createParser(reader);
        // the error is read but otherwise ignored
        mapper.readValue(jsonParser, JsonError.class).getExceptionType()
            .equals("System.InvalidOperationException");
        jsonParser.close();
        reader.close();
      } else if (reader != null) {
        jsonParser = factory.createParser(reader);
        processResult();
        jsonParser.close();
        reader.close();
      }

      String entityUrl = taskHelper.getEntity().getEntityURL();
      // A last-modified value is saved only for entities whose URL is already a key in syncInfo; a
      // null value from the helper leaves the stored one unchanged.
      if (syncInfo.hasKey(entityUrl)) {
        String lastModified = taskHelper.getLastModified();
        if (lastModified != null) {
          dbHelper.saveLastModified(entityUrl, lastModified);
        }
      }
      // Runs after every entity, whether or not any data was saved.
      Util.copyDB();
    }

    public abstract void processResult() throws Exception;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Bundle bundle = intent.getExtras();
    String action = bundle.getString(DOWNLOAD_ACTION);
    if (action == null) {
      action = Entity.ALL.getAction();
    }

    user = bundle.getParcelable(onsite.issues.parcel.UserContext.TAG);
    // A parcelled user without a server URL is replaced by the user details stored in preferences.
    if (user.getServerUrl() == null) {
      user = Preferences.getCurrentUserDetails(this);
    }
    process(action, bundle);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Intent intent = new Intent("SYNC_COMPLETE");
    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
    lbm.sendBroadcast(intent);
  }

  public static boolean isServiceRunning() {
    return bServiceRunning;
  }

  /**
   * Runs the download for the action and turns any exception into a toast, a logout or both. The
   * progress dialog and the running flag are reset on every outcome.
   */
  private void process(String action, Bundle bundle) {
    boolean show = false;
    String msg = "";
    boolean logout = false;
    try {
      bServiceRunning = true;
      if (Entity.HTML_DOCUMENT.getAction().equals(action)) {
        downloadHtmlDocuments(bundle, false);
      } else if (Entity.ALL.getAction().equals(action)) {
        // Steps run in this order one after another; an exception in any of them skips all later
        // steps, including the document and attachment downloads.
        downloadDeploymentSettings();
        downloadRoles();
        downloadProjects();
        downloadIssueEscalationList();
        downloadIssueRatingList();
        downloadIssueCategoryList();
        downloadIssueStatusList();
        downloadIssueTemplateList();
        downloadResources();
        downloadDocumentStatusList();
        downloadDropDownLists();
        downloadCheckList();
        downloadTemplates();
        downloadIssues();
        downloadDocuments();
        // refresh the html documents that are already stored locally
        downloadHtmlDocuments(null, true);
        // The combined documents-and-attachments preference is checked first; the documents-only
        // preference applies only when the combined one is off.
        if (Preferences.downloadDocumentsAndAttachmentsForOfflineAccess(this)) {
          downloadHtmlDocuments(null, false);
          downloadDocumentAttachments(null);
        } else if (Preferences.downloadDocumentsForOfflineAccess(this)) {
          downloadHtmlDocuments(null, false);
        }
        if (Preferences.downloadIssueAttachmentsForOfflineAccess(this)) {
          downloadIssueAttachments(null);
        }
      }
    } catch (Exception ex) {
      // An exception with a null message shows no toast and is not logged, unless it is a
      // LoginException, which always gets the credentials message.
      msg = ex.getMessage();
      if (ex instanceof LoginException) {
        msg = getString(R.string.invalid_credentials_login_again);
        logout = true;
      }
      if (msg != null) {
        show = true;
        ULog.log(TAG, msg);
        ex.printStackTrace();
      }
    } finally {
      // Clears the flag and hides the dialog even when a step threw.
      bServiceRunning = false;
      ServiceHelper.showProgressDialog(this, false, null);
    }

    // These run after every call, on success and on failure alike.
    Util.copyDB();
    HttpManager.clearWindowsLoginDetails();
    if (show) {
      final String toastMessage = msg;
      threadHandler.post(new Runnable() {
        @Override
        public void run() {
          Util.showLongDurationToast(DownloadService.this, toastMessage);
        }
      });
    }
    // Logout runs after the toast is posted, on the worker thread.
    if (logout) {
      ServiceHelper.doLogout(this);
    }
  }

  /**
   * Ids come from the bundle's document_ids list when a bundle is given; for example, [4, 9]
   * becomes {4, 9}. Without a bundle, onlyAttachments selects the ids of documents already stored;
   * otherwise all document ids are selected. An empty id array or a null reader returns without a
   * broadcast.
   */
  private void downloadHtmlDocuments(Bundle bundle, boolean onlyAttachments)
      throws Exception {
    ServiceHelper.showProgressDialog(this, true, "Downloading documents...");
    int ids[];
    if (bundle != null) {
      ArrayList<Integer> list = bundle
          .getIntegerArrayList("document_ids");
      int size = list.size();
      ids = new int[size];
      for (int i = 0; i < size; i++) {
        ids[i] = list.get(i).intValue();
      }
    } else {
      if (onlyAttachments) {
        ids = dbHelper.getExistingHtmlDocumentIdsForDownload();
      } else {
        ids = dbHelper.getAllHtmlDocumentIdsForDownload();
      }
    }

    if (ids.length > 0) {
      SyncContentTaskHelper entityTaskHelper = new SyncContentTaskHelper(
          Entity.HTML_DOCUMENT, user);
      Reader r = entityTaskHelper.downloadEntities(ids);
      if (r == null) {
        return;
      }

      JsonParser parser = factory.createParser(r);
      dbHelper.saveHtmlDocuments(mapper, parser);
      parser.close();
      r.close();

      // Sent only after the documents were saved, so the HTML view can reload them.
      Intent intent = new Intent("UPDATE_HTML_VIEW");
      LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
      lbm.sendBroadcast(intent);
    }
  }

  /**
   * Fetches comment attachments twice, with the first flag true and then false, and passes that
   * same flag as the last argument to downloadAttachmentFiles.
   */
  private void downloadIssueAttachments(Bundle bundle) throws Exception {
    ServiceHelper.showProgressDialog(this, true, "Downloading issue attachments...");

    ServiceHelper.downloadAttachmentFiles(this,
        dbHelper.getAllCommentAttachmentsForDownload(true, false), true);
    ServiceHelper.downloadAttachmentFiles(this,
        dbHelper.getAllCommentAttachmentsForDownload(false, false), false);
  }

  private void downloadDocumentAttachments(Bundle bundle) throws Exception {
    ServiceHelper.showProgressDialog(this, true, "Downloading document attachments...");

    ServiceHelper.downloadAttachmentFiles(this,
        dbHelper.getAllDocumentAttachmentForDownload(), false);
  }

  /**
   * Each download method follows this pattern: it shows a progress message, then runs a Task for
   * one Entity whose processResult hands the shared mapper and jsonParser to the matching save
   * method.
   */
  private void downloadDeploymentSettings() throws Exception {
    ServiceHelper.showProgressDialog(this, true, "Downloading metadata...");
    new Task(Entity.DEPLOYMENT_SETTINGS) {
      @Override
      public void processResult() throws Exception {
        dbHelper.saveDeploymentSettings(mapper, jsonParser);
      }
    }.execute();
  }

  private void downloadIssues() throws Exception {
    ServiceHelper.showProgressDialog(this, true, "Downloading issues...");
    new Task(Entity.ISSUE) {
      @Override
      public void processResult() throws Exception {
        dbHelper.saveIssues(mapper, jsonParser);
      }
    }.execute();

    // Reached only when execute did not throw, so the list update is sent only after a completed
    // issue download.
    Intent intent = new Intent("UPDATE_ISSUES_LIST");
    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
    lbm.sendBroadcast(intent);
  }

  private void downloadIssueTemplateList() throws Exception {
    ServiceHelper.showProgressDialog(this, true, "Downloading metadata...");
    new Task(Entity.ISSUE_TEMPLATE) {
      @Override
      public void processResult() throws Exception {
        dbHelper.saveIssueTemplates(mapper, jsonParser);
      }
    }.execute();
  }

  private void downloadResources() throws Exception {
    ServiceHelper.showProgressDialog(this, true, "Downloading metadata...");
    new Task(Entity.RESOURCE) {
      @Override
      public void processResult() throws Exception {
        dbHelper.saveResources(mapper, jsonParser);
      }
    }.execute();
  }

  private void downloadIssueRatingList() throws Exception {
    ServiceHelper.showProgressDialog(this, true, "Downloading metadata...");
    new Task(Entity.ISSUE_RATING) {
      @Override
      public void processResult() throws Exception {
        dbHelper.saveIssueRating(mapper, jsonParser);
      }
    }.execute();
  }

  private void downloadIssueCategoryList() throws Exception {
    ServiceHelper.showProgressDialog(this, true, "Downloading metadata...");
    new Task(Entity.ISSUE_CATEGORY) {
      @Override
      public void processResult() throws Exception {
        dbHelper.saveIssueCategory(mapper, jsonParser);
      }
    }.execute();
  }

  private void downloadIssueStatusList() throws Exception {
    ServiceHelper.showProgressDialog(this, true, "Downloading metadata...");
    new Task(Entity.ISSUE_STATUS) {
      @Override
      public void processResult() throws Exception {
        dbHelper.saveIssueStatus(mapper, jsonParser);
      }
    }.execute();
  }

  private void downloadIssueEscalationList() throws Exception {
    ServiceHelper.showProgressDialog(this, true, "Downloading metadata...");
    new Task(Entity.ISSUE_ESCALATION) {
      @Override
      public void processResult() throws Exception {
        dbHelper.saveIssueEscalation(mapper, jsonParser);
      }
    }.execute();
  }

  private void downloadProjects() throws Exception {
    ServiceHelper.showProgressDialog(this, true, "Downloading metadata...");
    new Task(Entity.PROJECT) {
      @Override
      public void processResult() throws Exception {
        dbHelper.saveProjects(mapper, jsonParser);
      }
    }.execute();

    // Sent right after the project data is saved and before the remaining downloads, so listeners
    // can refresh projects early.
    Intent intent = new Intent("UPDATE_PROJECTS");
    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
    lbm.sendBroadcast(intent);
  }

  private void downloadRoles() throws Exception {
    ServiceHelper.showProgressDialog(this, true, "Downloading metadata...");
    new Task(Entity.ROLE) {
      @Override
      public void processResult() throws Exception {
        dbHelper.saveRoles(mapper, jsonParser);
      }
    }.execute();
  }

  private void downloadDocumentStatusList() throws Exception {
    ServiceHelper.showProgressDialog(this, true, "Downloading metadata...");
    new Task(Entity.DOCUMENT_STATUS) {
      @Override
      public void processResult() throws Exception {
        dbHelper.saveDocumentStatusList(mapper, jsonParser);
      }
    }.execute();
  }

  private void downloadDropDownLists() throws Exception {
    ServiceHelper.showProgressDialog(this, true, "Downloading metadata...");
    new Task(Entity.DROPDOWNLISTS) {
      @Override
      public void processResult() throws Exception {
        dbHelper.saveDropDownList(mapper, jsonParser);
      }
    }.execute();
  }

  private void downloadCheckList() throws Exception {
    ServiceHelper.showProgressDialog(this, true, "Downloading metadata...");
    new Task(Entity.CHECKLISTS) {
      @Override
      public void processResult() throws Exception {
        dbHelper.saveCheckList(mapper, jsonParser);
      }
    }.execute();
  }

  private void downloadTemplates() throws Exception {
    ServiceHelper.showProgressDialog(this, true, "Downloading metadata...");
    new Task(Entity.TEMPLATE) {
      @Override
      public void processResult() throws Exception {
        dbHelper.saveTemplates(mapper, jsonParser);
      }
    }.execute();
  }

  private void downloadDocuments() throws Exception {
    ServiceHelper.showProgressDialog(this, true, "Downloading documents...");
    new Task(Entity.DOCUMENT) {
      @Override
      public void processResult() throws Exception {
        dbHelper.saveDocuments(mapper, jsonParser);
      }
    }.execute();

    // Sent after documents are saved; the HTML document and attachment downloads in process follow
    // this broadcast.
    Intent intent = new Intent("UPDATE_DOCUMENTS_LIST");
    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
    lbm.sendBroadcast(intent);
  }
}
