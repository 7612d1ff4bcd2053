/*
 * Downloads one document or issue attachment for each queued intent, on the IntentService worker
 * thread. onHandleIntent builds a document.step.attachment key and skips any request whose key is
 * already in the static keys list. Otherwise it maps the action string to an Entity and calls
 * process. process runs FileDownloadTaskHelper. On success it either broadcasts to the caller's
 * receiver tag or, when no tag was given, records the file path on the DocumentAttachment row. On
 * failure it either reports an HTTP 500 or, for a login that did not complete, shows a toast and
 * logs out. onDestroy broadcasts SYNC_COMPLETE.
 */
package onsite.common.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvivia.onsite.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import onsite.common.model.AuthResult;
import onsite.common.model.DocumentAttachment;
import onsite.common.network.Entity;
import onsite.common.network.FileDownloadTaskHelper;
import onsite.common.orm.DatabaseHelper;
import onsite.common.util.ULog;
import onsite.common.util.Util;
import onsite.issues.parcel.UserContext;

public class DocumentFileDownloadService extends IntentService {

  public static final String TAG = "DocumentFileDownloadService";

  private Handler threadHandler = null;
  /**
   * Static list of keys being processed; it is replaced with a new empty list whenever a service
   * instance is created.
   */
  private static ArrayList<String> keys;

  public DocumentFileDownloadService() {
    super(TAG);
    ULog.log(TAG, toString());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    keys = new ArrayList<String>();
    // onCreate runs on the main thread, so runnables posted to this Handler run there, which is
    // what lets the toast be shown from the worker thread.
    threadHandler = new Handler();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // An IntentService is destroyed after its queue of intents is handled, so SYNC_COMPLETE is
    // sent once for the whole batch, not once for each file.
    Intent intent = new Intent("SYNC_COMPLETE");
    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
    lbm.sendBroadcast(intent);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    String receiverTag = extras.getString("broadcast_receiver_tag");
    int attachmentId = extras.getInt("attachment_id");
    int documentId = extras.getInt("document_id");
    int stepNum = extras.getInt("step_number");
    // For example, document 12, step 3 and attachment 45 give the key "12.3.45".
    String key = documentId + "." + stepNum + "." + attachmentId;

    // The key stays in the list only while process runs, so a request with the same key is ignored
    // during that time.
    if (!keys.contains(key)) {
      keys.add(key);

      String action = extras.getString("download_attachment_action");
      Entity entity = null;
      // Any other action string leaves entity null, and that null is passed to process unchanged.
      if (action.equals(Entity.DOWNLOAD_ISSUE_ATTACHMENT_THUMBNAILS
          .getAction())) {
        entity = Entity.DOWNLOAD_ISSUE_ATTACHMENT_THUMBNAILS;
      } else if (action
          .equals(Entity.DOWNLOAD_ISSUE_ATTACHMENTS.getAction())) {
        entity = Entity.DOWNLOAD_ISSUE_ATTACHMENTS;
      } else if (action.equals(Entity.DOWNLOAD_DOCUMENT_ATTACHMENTS
          .getAction())) {
        entity = Entity.DOWNLOAD_DOCUMENT_ATTACHMENTS;
      }
      UserContext userContext = extras
          .getParcelable(onsite.issues.parcel.UserContext.TAG);
      String attachmentLocation = extras
          .getString("download_attachment_location");
      ULog.log(TAG, key + "." + attachmentLocation);

      // The helper gets only the document and step prefix, for example "12.3.", without the
      // attachment id.
      process(entity, userContext, attachmentId, attachmentLocation, receiverTag,
          documentId + "." + stepNum + ".");
      keys.remove(key);
    }
  }

  private void process(Entity entity, UserContext userContext, int attachmentId,
      String attachmentLocation, String receiverTag, String key) {
    FileDownloadTaskHelper fileDownloadTaskHelper = new FileDownloadTaskHelper(
        entity, userContext, attachmentId, attachmentLocation, key);
    boolean succeeded = fileDownloadTaskHelper.downloadFile();

    if (succeeded) {
      // A null receiver tag means no caller is waiting, so the result is stored in the database
      // and nothing is broadcast.
      if (receiverTag != null) {
        Intent intent = new Intent(receiverTag);
        Bundle bundle = new Bundle();
        // Only document attachments put the file name and id in the bundle; the other entities
        // broadcast an empty bundle.
        if (entity.equals(Entity.DOWNLOAD_DOCUMENT_ATTACHMENTS)) {
          bundle.putString("launch_file", fileDownloadTaskHelper.getFileName());
          bundle.putInt("attachment_id", attachmentId);
        }
        intent.putExtras(bundle);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(intent);
      } else {
        DatabaseHelper dbHelper = DatabaseHelper.getDBHelper(this);
        // Uses the first row matching the attachment id.
        DocumentAttachment dc = dbHelper.getDocumentAttachment("AttachmentID",
            attachmentId).get(0);
        dc.setLocalPath(Util.getDocumentAttachmentFile(this,
            fileDownloadTaskHelper.getFileName()));
        dbHelper.saveDocumentAttachment(dc);
        // Called after the save so the copied database includes the new local path.
        Util.copyDB();
      }
    } else {
      AuthResult auth = fileDownloadTaskHelper.getLoginAuthResult();
      // A null auth result, or one whose authentication is done, counts as a plain failure. Only
      // HTTP 500 with a receiver tag is reported; any other code produces no message.
      if (auth == null || auth.isAuthDone()) {
        int iResponseCode = fileDownloadTaskHelper.getResponseCode();
        if (receiverTag != null
            && iResponseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
          Intent intent = new Intent(receiverTag);
          Bundle bundle = new Bundle();
          if (entity.equals(Entity.DOWNLOAD_DOCUMENT_ATTACHMENTS)) {
            bundle.putString("launch_file", fileDownloadTaskHelper.getFileName());
            bundle.putInt("attachment_id", attachmentId);
            bundle.putString("extra_message",
                "The server encountered an error trying to download the attachment");
          }
          intent.putExtras(bundle);
          LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
          lbm.sendBroadcast(intent);
        }
      } else {
        threadHandler.post(new Runnable() {
          @Override
          public void run() {
            Util.showLongDurationToast(DocumentFileDownloadService.this,
                R.string.invalid_credentials_login_again);
          }
        });
        // Runs on the worker thread right after the toast is posted, without waiting for the
        // toast.
        ServiceHelper.doLogout(DocumentFileDownloadService.this);
      }
    }
  }
}
