/*
 * Runs one login attempt on the IntentService worker thread and reports the outcome as a local
 * broadcast. It reads the user from the intent and authenticates through LoginTaskHelper. On
 * success it stores the staff id, saves the user and marks them logged in, then sends
 * "AUTH_COMPLETE". On failure it clears stored credentials and sends "INVALID_LOGIN" with an error
 * code and message. The user field is shared between onHandleIntent and process, so it must be set
 * before process runs.
 */
package onsite.common.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvivia.onsite.R;

import onsite.common.model.AuthResult;
import onsite.common.network.LoginTaskHelper;
import onsite.common.orm.LoginUsersDbHelper;
import onsite.common.util.Preferences;
import onsite.issues.parcel.UserContext;

public class LoginService extends IntentService {

    public static final String TAG = LoginService.class.getSimpleName();

    private UserContext user;

    public LoginService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        user = intent.getParcelableExtra(UserContext.TAG);
        process(null);
    }

    private void process(String msg) {
    	Log.w("Login Service", "Logging in user");
    	LoginTaskHelper loginTaskHelper = LoginTaskHelper.getLoginTaskHelper(user); 
    	AuthResult result = loginTaskHelper.authenticateUser();

    	// If authentication ended on a different base URL, the user takes that URL, so the saved
    	// record on success and the server_not_found message on failure both name it.
    	if (loginTaskHelper.hasServerUrlChanged()) {
    		user.setServerUrl(loginTaskHelper.getBaseUrl());
    	}
    	
        LoginUsersDbHelper dbHelper = LoginUsersDbHelper.getDBHelper(this);
        Intent intent;
        if (result.isAuthDone()) {
            // first cookie part, without its 8-character name prefix
            String staffIdCookie = TextUtils.split(Preferences.getStaffIdCookieAsString(this, user), "; ")[0].substring(8);
            user.setStaffID(Integer.parseInt(staffIdCookie));
            dbHelper.updateOrInsertUser(user);
            dbHelper.loginUser(user);

            intent = new Intent("AUTH_COMPLETE");
        } else {

            // A failed login drops the saved password and sets the staff id to -1 before clearing
            // stored credentials; ServiceHelper.login checks for a stored staff id of -1.
            user.setSavePassword(false);
            user.setPassword("");
            user.setStaffID(-1);      

            dbHelper.clearUserCredentials(user);
            
            intent = new Intent("INVALID_LOGIN");
            
            String errorMsg = result.getErrorMessage();
            // Only messages with error code 0 are rewritten: an empty one becomes "Unknown error".
            // Host-resolution, SSL-protocol or refused-connection text becomes server_not_found
            // with the URL, but only when a URL is set.
            if (result.getErrorCode() == 0) {
            	if (TextUtils.isEmpty(errorMsg)) {
            		result.setErrorMessage("Unknown error");
            	} else if (errorMsg.startsWith("Unable to resolve host")
            			|| errorMsg.contains("SSL routines:SSL23_GET_SERVER_HELLO:unknown protocol")
            			|| (errorMsg.startsWith("Connection to") && errorMsg.endsWith("refused"))) {
            		if (!TextUtils.isEmpty(user.getServerUrl())) {
            			result.setErrorMessage(getString(R.string.server_not_found, user.getServerUrl()));
            		}
            	}
            } 
            
            intent.putExtra("LOGIN_ERROR_CODE", result.getErrorCode());
            intent.putExtra("LOGIN_ERROR_MESSAGE", result.getErrorMessage());
        }
        
        user = dbHelper.getCurrentUser();
        
        LocalBroadcastManager.getInstance(LoginService.this).sendBroadcast(intent);
    }
}
