/*
 * Downloads one issue comment attachment, or its thumbnail, for each queued intent. onHandleIntent
 * builds an issue:comment:attachment key, skips any key already in the static keys list, maps the
 * action to an Entity and calls process. On success, process stores the file path on the first
 * matching CommentAttachment row and broadcasts to listeners registered under
 * CommentsListFragment.TAG. When a login did not complete, it sets stopService, which makes this
 * instance ignore every later intent, then shows a toast and logs out. Other failures produce no
 * message.
 */
package onsite.common.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvivia.onsite.R;

import java.util.ArrayList;

import onsite.common.model.AuthResult;
import onsite.common.model.CommentAttachment;
import onsite.common.network.Entity;
import onsite.common.network.FileDownloadTaskHelper;
import onsite.common.orm.DatabaseHelper;
import onsite.common.util.ULog;
import onsite.common.util.Util;
import onsite.issues.parcel.UserContext;
import onsite.issues.ui.fragment.CommentsListFragment;

public class FileDownloaderService extends IntentService {

  public static final String TAG = "FileDownloaderService";

  private Handler threadHandler = null;
  private static ArrayList<String> keys;
  /**
   * Instance field: once set, every remaining intent for this instance returns at once; a new
   * instance starts with it false.
   */
  private boolean stopService = false;

  public FileDownloaderService() {
    super(TAG);
    ULog.log(TAG, toString());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    keys = new ArrayList<String>();
    threadHandler = new Handler();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    Intent intent = new Intent("SYNC_COMPLETE");
    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
    lbm.sendBroadcast(intent);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (stopService) {
      return;
    }

    Bundle extras = intent.getExtras();
    int attachmentId = extras.getInt("attachment_id");
    int issueId = extras.getInt("issue_id");
    int commentId = extras.getInt("comment_id");
    // For example, issue 7, comment 2 and attachment 30 give "7:2:30"; the helper's key below is
    // "7.30.", without the comment id.
    String key = issueId + ":" + commentId + ":" + attachmentId;

    if (!keys.contains(key)) {
      keys.add(key);

      String action = extras.getString("download_attachment_action");
      UserContext userContext = extras
          .getParcelable(onsite.issues.parcel.UserContext.TAG);
      Entity entity = null;
      // Any other action leaves entity null; on success neither branch in process matches, so the
      // row is saved unchanged and an empty bundle is broadcast.
      if (action.equals(Entity.DOWNLOAD_ISSUE_ATTACHMENT_THUMBNAILS.getAction())) {
        entity = Entity.DOWNLOAD_ISSUE_ATTACHMENT_THUMBNAILS;
      } else if (action.equals(Entity.DOWNLOAD_ISSUE_ATTACHMENTS.getAction())) {
        entity = Entity.DOWNLOAD_ISSUE_ATTACHMENTS;
      }
      String attachmentLocation = extras
          .getString("download_attachment_location");
      ULog.log(TAG, issueId + ":" + attachmentId + ":" + attachmentLocation);

      process(entity, userContext, attachmentId, issueId, attachmentLocation,
          issueId + "." + attachmentId + ".");
      keys.remove(key);
    }
  }

  private void process(Entity entity, UserContext userContext, int attachmentId,
      int issueId, String attachmentLocation, String key) {
    FileDownloadTaskHelper fileDownloadTaskHelper = new FileDownloadTaskHelper(
        entity, userContext, attachmentId, attachmentLocation, key);
    boolean succeeded = fileDownloadTaskHelper.downloadFile();

    if (succeeded) {
      // The broadcast action is the fragment's TAG string, so only receivers registered under that
      // tag get it.
      Intent intent = new Intent(CommentsListFragment.TAG);
      Bundle bundle = new Bundle();
      CommentAttachment ca = DatabaseHelper.getDBHelper(this)
          .getCommentAttachment("AttachmentID", attachmentId).get(0);
      // A full attachment sets the launch file and the local path, while a thumbnail sends only
      // the issue id and sets the thumbnail path.
      if (entity == Entity.DOWNLOAD_ISSUE_ATTACHMENTS) {
        String file = Util.getIssueAttachmentFile(this,
            fileDownloadTaskHelper.getFileName());
        bundle.putString("launch_file", file);
        ca.setLocalPath(file);
      } else if (entity == Entity.DOWNLOAD_ISSUE_ATTACHMENT_THUMBNAILS) {
        bundle.putInt("issue_id", issueId);
        ca.setThumbnailLocalPath(Util.getIssueAttachmentThumbnailFile(this,
            fileDownloadTaskHelper.getFileName()));
      }
      DatabaseHelper.getDBHelper(this).saveCommentAttachment(ca);
      intent.putExtras(bundle);
      LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
      lbm.sendBroadcast(intent);
    } else {
      AuthResult auth = fileDownloadTaskHelper.getLoginAuthResult();
      // A null auth result, or one whose authentication is done, is treated as a plain failure and
      // nothing is reported.
      if (auth != null && !auth.isAuthDone()) {
        stopService = true;
        threadHandler.post(new Runnable() {
          @Override
          public void run() {
            Util.showLongDurationToast(FileDownloaderService.this,
                R.string.invalid_credentials_login_again);
          }
        });
        ServiceHelper.doLogout(FileDownloaderService.this);
      }
    }
  }
}
