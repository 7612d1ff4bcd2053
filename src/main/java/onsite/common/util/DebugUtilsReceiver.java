/*
 * Handles developer broadcasts that carry a byte token. When the token matches the stored key and
 * a user is signed in, the receiver either clears that user's auth cookie through Preferences or
 * exports the app database. The export copies the database into the external cache directory,
 * wraps it in a FileProvider URI and opens a share chooser for it.
 */
package onsite.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.syvivia.onsite.MainApp;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import onsite.common.orm.DatabaseHelper;
import onsite.issues.parcel.UserContext;

public class DebugUtilsReceiver extends BroadcastReceiver {

    public static final String TAG = DebugUtilsReceiver.class.getSimpleName();

    // key the sender must pass along to have its broadcast accepted
    private final byte[] sharedDevUtilKey = "621b45b1-761e-40d1-b3eb-d30c80ee40a8".getBytes();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        byte[] tokenBytes = intent.getByteArrayExtra("onsite.dev.utils");

        // The key is never null, so Arrays.equals is false when the extra is missing, and the
        // broadcast is dropped.
        if (!Arrays.equals(sharedDevUtilKey, tokenBytes)) {
            return;
        }

        // Nothing runs without a signed-in user, not even the database export, which does not use
        // the user.
        UserContext userContext = Preferences.getCurrentUserDetails(context);
        if (userContext == null) {
            return;
        }

        if ("onsite.dev.utils.INVALIDATE_AUTH_COOKIE".equals(action)) {
            // clear the auth cookie
            Preferences.setAuthCookieAsString(context, userContext, null);
        } else if ("onsite.dev.utils.SEND_DB".equals(action)) {
            String packageName = MainApp.getAppContext().getPackageName();
            String dbName = DatabaseHelper.getDBHelper(context).getDatabaseName();

            //core db location
            File dataDirectory = Environment.getDataDirectory();
            // Rebuilds the app's private database path under the data directory, for example
            // /data/data/<package>/databases/<dbName>.
            File coreDB = new File(dataDirectory, "/data/" + packageName + "/databases/" + dbName);

            // copy core db to external storage
            File userDB = new File(context.getExternalCacheDir(), dbName);
            Util.copyFileTo(coreDB.getAbsolutePath(), userDB.getAbsolutePath(), false);

            // The authority must match a FileProvider declared for the app; otherwise
            // getUriForFile throws instead of returning a URI.
            Uri uri = FileProvider.getUriForFile(
                    context,
                    "com.syvivia.onsite.MainApp.provider",
                    userDB);

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            emailIntent.setType("message/rfc822");

            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> resInfo =
                    packageManager.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);

            // The chooser starts only when at least one activity accepts the send intent, so
            // nothing is launched when no mail-type handler exists.
            if (resInfo.size() > 0) {
                Intent chooserIntent = Intent.createChooser(emailIntent, "Share database with...");
                // NEW_TASK is required because the receiver's context is not an Activity.
                chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chooserIntent);
            }
        }
    }
}
