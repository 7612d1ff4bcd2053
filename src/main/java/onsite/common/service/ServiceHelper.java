/*
 * Static entry points that start the app's background services and send local broadcasts for the
 * progress dialog and logout. The services cover login, bulk download and upload, and attachment
 * downloads. login, download, downloadHtmlDocuments and upload first run
 * canSyncOverPreferredNetwork and show a toast instead of starting a service when no allowed
 * network is up. When offline, login can instead accept a password matching the stored user.
 * Callers pass a Bundle that gets keys such as the action and current user written into it before
 * it is copied into the service intent, so the caller's Bundle is changed.
 */
package onsite.common.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvivia.onsite.R;

import java.net.HttpURLConnection;
import java.util.List;

import onsite.common.model.AbstractAttachment;
import onsite.common.model.CommentAttachment;
import onsite.common.model.DocumentAttachment;
import onsite.common.network.Entity;
import onsite.common.orm.LoginUsersDbHelper;
import onsite.common.util.Constants;
import onsite.common.util.Preferences;
import onsite.common.util.Util;
import onsite.issues.parcel.UserContext;

public class ServiceHelper {

    public static final String TAG = ServiceHelper.class.getSimpleName();
    public static final String EXTRA_MESSAGE = "extra_message";
    public static final String BROADCAST_RECEIVER_TAG = "broadcast_receiver_tag";

    public static final String LAUNCH_FILE = "launch_file";

    public static final String DOWNLOAD_ATTACHMENT_ACTION = "download_attachment_action";
    public static final String DOWNLOAD_ATTACHMENT_LOCATION = "download_attachment_location";
    public static final String SAVE_ATTACHMENT_ACTION = "save_attachment_action";
    public static final String SAVE_ATTACHMENT_LOCATION = "save_attachment_location";

    public static final String DOCUMENT_ID = "document_id";
    public static final String STEP_NUMBER = "step_number";
    public static final String DOCUMENT_ATTACHMENT_IDS = "document_attachment_ids";
    public static final String DOCUMENT_IDS = "document_ids";
    public static final String ISSUE_ID = "issue_id";
    public static final String COMMENT_ID = "comment_id";
    public static final String ATTACHMENT_ID = "attachment_id";

    /**
     * Wi-Fi is checked first; mobile is only tried when the sync preference equals
     * wifi_and_or_mobile. Example: Wi-Fi down, that preference, mobile up gives (true, null).
     * Wi-Fi down with any other preference gives (false, wifi_down).
     */
    public static NetworkContainer canSyncOverPreferredNetwork(Context context) {
        String sync = Preferences.getUserPreferences(context).getProperty(context.getString(R.string.tag_sync));

        boolean canConnect = true;
        String msg = null;
        if (!Util.hasNetwork(context, ConnectivityManager.TYPE_WIFI)) {
            canConnect = false;
            msg = context.getString(R.string.wifi_down);
        }

        // fall back to mobile data when the user allows it
        if ( !canConnect && context.getString(R.string.wifi_and_or_mobile).equals(sync) ) {
            canConnect = Util.hasNetwork(context, ConnectivityManager.TYPE_MOBILE);
            msg = canConnect ? null : context.getString(R.string.no_network_detected);
        }
        return new NetworkContainer(canConnect, msg);
    }

    /**
     * Result of the network check; by how canSyncOverPreferredNetwork builds it, errorMessage is
     * null whenever canConnect is true.
     */
    public static class NetworkContainer {
        private boolean canConnect;
        private String errorMessage;

        public NetworkContainer(boolean canConnect, String errorMessage) {
            this.canConnect = canConnect;
            this.errorMessage = errorMessage;
        }

        public boolean getCanConnect() {
            return canConnect;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

    }

    public static void login(Context context, Bundle data) {
        NetworkContainer container = canSyncOverPreferredNetwork(context);
        boolean canConnect = container.getCanConnect();
        Log.w("Network Connected?", Boolean.toString(canConnect));
        if (!canConnect) {

            LoginUsersDbHelper dbHelper = LoginUsersDbHelper.getDBHelper(context);
            UserContext loginUser = data.getParcelable(UserContext.TAG);
            UserContext dbUser = dbHelper.getUser(loginUser);
            // Offline login needs a stored user for these details whose saved password equals the
            // entered one exactly.
            boolean validCredentials = (dbUser != null && loginUser.getPassword().equals(dbUser.getPassword()));

            Intent intent;
            if (validCredentials) {
                String sync = Preferences.getUserPreferences(context).getProperty(context.getString(R.string.tag_sync));
                intent = new Intent("OFFLINE_ACCESS");
                // The extra is a string resource id (an int), not text; the Wi-Fi-specific offline
                // notice is chosen when sync is wifi_only.
                if (sync.equals(context.getString(R.string.wifi_only))) {
                    intent.putExtra("LOGIN_ERROR_MESSAGE", R.string.wifi_offline_mode);
                } else {
                    intent.putExtra("LOGIN_ERROR_MESSAGE", R.string.offline_mode);
                }
                dbHelper.loginUser(dbUser);

            } else if (dbUser != null && dbUser.getStaffID() == -1) {
                Util.showLongDurationToast(context, container.getErrorMessage());
                return;
            } else {
                // Every remaining offline case is reported as HTTP 401, so receivers treat it like
                // rejected credentials.
                intent = new Intent("INVALID_LOGIN");
                intent.putExtra("LOGIN_ERROR_CODE", HttpURLConnection.HTTP_UNAUTHORIZED);
                intent.putExtra("LOGIN_ERROR_MESSAGE", Constants.getResourceStringId(HttpURLConnection.HTTP_UNAUTHORIZED));
            }

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        } else {

            // With a usable network, the whole bundle, including the UserContext under
            // UserContext.TAG, is forwarded to LoginService.
            Intent loginIntent = new Intent(context, LoginService.class);
            loginIntent.putExtras(data);
            context.startService(loginIntent);
            Util.showLongDurationToast(context, "Login");
        }
    }

    /**
     * download and downloadHtmlDocuments differ only in the download_action value, ALL versus
     * HTML_DOCUMENT.
     */
    public static void download(Context context, Bundle data) {
        NetworkContainer container = canSyncOverPreferredNetwork(context);
        if (!container.getCanConnect()) {
            Util.showLongDurationToast(context, container.getErrorMessage());
        } else {
            Intent downloadIntent = new Intent(context, DownloadService.class);
            data.putString("download_action", Entity.ALL.getAction());
            downloadIntent.putExtras(data);
            context.startService(downloadIntent);
        }
    }

    public static void downloadHtmlDocuments(Context context, Bundle data) {
        NetworkContainer container = canSyncOverPreferredNetwork(context);
        if (!container.getCanConnect()) {
            Util.showLongDurationToast(context, container.getErrorMessage());
        } else {
            Intent downloadIntent = new Intent(context, DownloadService.class);
            data.putString("download_action", Entity.HTML_DOCUMENT.getAction());
            downloadIntent.putExtras(data);
            context.startService(downloadIntent);
        }
    }

    /**
     * No network check here; the current user is added only if the caller did not supply one, and
     * the action is always the issue-attachment thumbnail one.
     */
    public static void downloadThumbnail(Context context, Bundle data) {
        Intent downloadIntent = new Intent(context, FileDownloaderService.class);

        if (!data.containsKey(UserContext.TAG)) {
            data.putParcelable(UserContext.TAG, Preferences.getCurrentUserDetails(context));
        }

        data.putString(DOWNLOAD_ATTACHMENT_ACTION, Entity.DOWNLOAD_ISSUE_ATTACHMENT_THUMBNAILS.getAction());
        downloadIntent.putExtras(data);
        context.startService(downloadIntent);
    }

    /**
     * Starts one service per attachment, each with the current user and a null receiver tag.
     * Document attachments go to DocumentFileDownloadService with document id and step number.
     * Comment attachments go to FileDownloaderService with issue and comment ids;
     * downloadThumbnails picks the thumbnail or full-file action and matching directory.
     */
    public static <T extends AbstractAttachment> void downloadAttachmentFiles(Context context, List<T> attachments, boolean downloadThumbnails) {

        UserContext user = Preferences.getCurrentUserDetails(context);

        for (T attachment : attachments) {
            Intent attachmentIntent = null;
            Bundle data = new Bundle();

            data.putString(BROADCAST_RECEIVER_TAG, null);
            data.putInt(ATTACHMENT_ID, attachment.getId());
            data.putParcelable(UserContext.TAG, user);

            if (attachment instanceof DocumentAttachment) {
                attachmentIntent = new Intent(context, DocumentFileDownloadService.class);
                data.putString(DOWNLOAD_ATTACHMENT_LOCATION, Util.getDocumentAttachmentDirectory(context));
                data.putString(DOWNLOAD_ATTACHMENT_ACTION, Entity.DOWNLOAD_DOCUMENT_ATTACHMENTS.getAction());
                DocumentAttachment docAttachment = (DocumentAttachment) attachment;
                data.putInt(DOCUMENT_ID, docAttachment.getDocumentId());
                data.putInt(STEP_NUMBER, docAttachment.getStepNo());

            } else if (attachment instanceof CommentAttachment) {
                attachmentIntent = new Intent(context, FileDownloaderService.class);
                if (downloadThumbnails) {
                    data.putString(DOWNLOAD_ATTACHMENT_ACTION, Entity.DOWNLOAD_ISSUE_ATTACHMENT_THUMBNAILS.getAction());
                    data.putString(DOWNLOAD_ATTACHMENT_LOCATION, Util.getIssueAttachmentThumbnailDirectory(context));
                } else {
                    data.putString(DOWNLOAD_ATTACHMENT_ACTION, Entity.DOWNLOAD_ISSUE_ATTACHMENTS.getAction());
                    data.putString(DOWNLOAD_ATTACHMENT_LOCATION, Util.getIssueAttachmentDirectory(context));
                }
                CommentAttachment commAttachment = (CommentAttachment) attachment;
                data.putInt(ISSUE_ID, commAttachment.getIssueId());
                data.putInt(COMMENT_ID, commAttachment.getCommentId());
            }
            attachmentIntent.putExtras(data);
            context.startService(attachmentIntent);
        }
    }

    /**
     * Routing uses the action already in the bundle, so DOWNLOAD_ATTACHMENT_ACTION must be
     * present. Only DOWNLOAD_DOCUMENT_ATTACHMENTS goes to DocumentFileDownloadService; every other
     * action, thumbnails included, goes to FileDownloaderService.
     */
    public static void downloadFile(Context context, Bundle data) {
        Intent attachmentIntent;

        String downloadLocnActn = data.getString(DOWNLOAD_ATTACHMENT_ACTION);

        if (downloadLocnActn.equals(Entity.DOWNLOAD_DOCUMENT_ATTACHMENTS.getAction())) {
            attachmentIntent = new Intent(context, DocumentFileDownloadService.class);
        }
        else  {
            attachmentIntent = new Intent(context, FileDownloaderService.class);
        }

        if (!data.containsKey(UserContext.TAG)) {
            data.putParcelable(UserContext.TAG, Preferences.getCurrentUserDetails(context));
        }
        attachmentIntent.putExtras(data);

        context.startService(attachmentIntent);
    }

    /**
     * Mirrors download, but sets upload_action to ALL and starts UploadService.
     */
    public static void upload(Context context, Bundle data) {
        NetworkContainer container = canSyncOverPreferredNetwork(context);
        if (!container.getCanConnect()) {
            Util.showLongDurationToast(context, container.getErrorMessage());
        } else {
            Intent uploadIntent = new Intent(context, UploadService.class);
            data.putString("upload_action", Entity.ALL.getAction());
            uploadIntent.putExtras(data);
            context.startService(uploadIntent);
        }
    }

    /**
     * True while either sync service reports itself running; the state is read from those service
     * classes.
     */
    public static boolean isSyncServiceRunning() {
        return UploadService.isServiceRunning() || DownloadService.isServiceRunning();
    }

    /**
     * The flag and message travel as a nested Bundle under an extra named like the action itself,
     * so receivers must read that extra as a Bundle.
     */
    public static void showProgressDialog(Context context, boolean show, String msg) {
        Bundle args = new Bundle();
        args.putBoolean("SHOW_PROGRESS_DIALOG", show);
        args.putString("PROGRESS_DIALOG_MSG", msg);
        Intent intent = new Intent("SHOW_PROGRESS_DIALOG");
        intent.putExtra("SHOW_PROGRESS_DIALOG", args);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Only broadcasts the logout request; no stored login state is changed here.
     */
    public static void doLogout(Context context) {
        Intent intent = new Intent("INVALID_CREDENTIALS_LOGOUT");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
