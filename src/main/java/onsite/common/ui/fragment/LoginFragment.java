/*
 * Runs the login screen, which fills its form from cached user details or from a stored login
 * picked in a sites dialog, checks the fields and sends the credentials to ServiceHelper.login.
 * The views are found in onCreateView before onActivityCreated attaches listeners and loads data
 * into them. Tapping login disables the button until a local "INVALID_LOGIN" broadcast, received
 * only between onResume and onPause, restores it and shows the error. The user field holds the
 * details currently shown in the form.
 */
package onsite.common.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvivia.onsite.MainApp;
import com.syvivia.onsite.R;

import onsite.common.orm.LoginUsersDbHelper;
import onsite.common.service.ServiceHelper;
import onsite.common.ui.dialog.SitesSelectionDialogFragment;
import onsite.common.util.Constants;
import onsite.common.util.Preferences;
import onsite.issues.parcel.UserContext;
import onsite.issues.ui.dialog.CustomDialogFragment;

public class LoginFragment extends BaseFragment {
    public static final String TAG = "LoginFragment";
    /**
     * Extra keys that loginBroadcastReceiver reads from an "INVALID_LOGIN" broadcast: an int code,
     * where 0 means none, and a message string.
     */
    public static final String LOGIN_ERROR_CODE = "LOGIN_ERROR_CODE";
    public static final String LOGIN_ERROR_MESSAGE = "LOGIN_ERROR_MESSAGE";
    /**
     * Given to the sites dialog as its target request code and matched in process(), so a picked
     * site loads that stored login into the form.
     */
    public static final int REQUEST_CODE_EXISTING_LOGIN = 1;

    private FragmentActivity fragmentActivity;
    private LoginUsersDbHelper loginUserDbHelper;

    private Button login;
    private Button sites;

    private EditText password;
    private CheckBox savePassword;
    private EditText url;
    private EditText username;
    /**
     * Replaced by the cached preferences in onActivityCreated, by the stored login picked in the
     * dialog, or by a new UserContext built from the fields on each login tap.
     */
    private UserContext user;

    public LoginFragment() {
    }

    /**
     * Retaining the instance keeps fields such as user across configuration changes, while the
     * views are inflated again and looked up afresh.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Retain this fragment across config changes
        setRetainInstance(true);

        //Initialize the login basic layout
        View view = inflater.inflate(R.layout.login, container, false);

        //Fetch the various views associated with the login form
        url = view.findViewById(R.id.editTextServerURL);
        username = view.findViewById(R.id.editTextUserName);
        password = view.findViewById(R.id.editTextPassword);
        savePassword = view.findViewById(R.id.checkBoxSavePassword);
        login = view.findViewById(R.id.buttonLogin);
        sites = view.findViewById(R.id.sites);
        // The dialog targets this fragment, so its result reaches process() with
        // REQUEST_CODE_EXISTING_LOGIN rather than going to the activity.
        sites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SitesSelectionDialogFragment dialog = SitesSelectionDialogFragment.newInstance();
                dialog.setTargetFragment(LoginFragment.this, REQUEST_CODE_EXISTING_LOGIN);
                dialog.show(getFragmentManager(), TAG);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Fetch the activity reference
        fragmentActivity = getActivity();

        //Initialize the DB class to perform login user operations
        loginUserDbHelper = LoginUsersDbHelper.getDBHelper(fragmentActivity);

        //Fetch the list of the available logins from db, and hide the sites button if empty else show it
        Cursor cursor = loginUserDbHelper.getAvailableLogins();
        // With no stored logins the sites button is hidden, since the dialog would have nothing to
        // offer.
        if (cursor.getCount() == 0) {
            sites.setVisibility(View.GONE);
        } else {
            sites.setVisibility(View.VISIBLE);
        }

        //Set the click listener for the login button
        login.setOnClickListener(loginAction);

        //Append https:// to the url on focus change
        url.setOnFocusChangeListener(urlAction);

        //Read the cached details from the preferences
        user = Preferences.getCurrentUserDetails(MainApp.getAppContext());

        //Push it to the UI
        loadUI(user);
    }

    /**
     * Hides the soft keyboard when leaving the screen; it returns early when nothing has focus or
     * the focused view has no window token, because hideSoftInputFromWindow needs that token.
     */
    @Override
    public void onStop() {
        super.onStop();
        InputMethodManager inputManager = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        View view = fragmentActivity.getCurrentFocus();
        if (view == null) {
            return;
        }

        // hide the keyboard from this input field
        IBinder binder = view.getWindowToken();
        if (binder == null) {
            return;
        }
        inputManager.hideSoftInputFromWindow(binder, 0);
    }

    /**
     * A null user leaves every field as it is, and an empty username or URL does not overwrite
     * what is already shown. The password is filled only when savePassword is set and is cleared
     * otherwise.
     */
    private void loadUI(UserContext user) {
        if (user != null) {
            if (!TextUtils.isEmpty(user.getUserName())) {
                username.setText(user.getUserName());
            }
            if (!TextUtils.isEmpty(user.getServerUrl())) {
                url.setText(user.getServerUrl());
            }

            savePassword.setChecked(user.isSavePassword());

            if(savePassword.isChecked()) {
                password.setText(user.getPassword());
            } else {
                password.setText(null);
            }
        }

    }

    @Override
    public void process(int requestCode, Bundle data) {
        switch (requestCode) {
            // The bundle must carry the "_id" of the chosen stored login; that row's user replaces
            // the current one and is pushed into the form.
            case REQUEST_CODE_EXISTING_LOGIN:
                //Retrieve the id and fetch the details from the db for the selected site
                int id = data.getInt("_id");

                //Fetch the user for the selected ID
                user = loginUserDbHelper.getUser(id);

                //Update the view
                loadUI(user);
        }
    }

    /**
     * Only a resumed fragment handles login results; the receiver is removed in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        //Register to receive any login failure or validation broadcasts
        LocalBroadcastManager.getInstance(fragmentActivity).registerReceiver(loginBroadcastReceiver, new IntentFilter("INVALID_LOGIN"));
    }

    @Override
    public void onPause() {
        super.onPause();
        //Unregister to stop receiving login failure or validation broadcasts
        LocalBroadcastManager.getInstance(fragmentActivity).unregisterReceiver(loginBroadcastReceiver);
    }

    private boolean validateInputFields() {
        boolean valid = true;
        String urlText = url.getText().toString().trim();
        if (urlText.isEmpty() || urlText.endsWith("://")) {
            url.setError("URL required");
            valid = false;
        } else {
            url.setError(null);
        }

        String usernameText = username.getText().toString().trim();
        if (usernameText.isEmpty()) {
            username.setError("Username required");
            valid = false;
        } else {
            username.setError(null);
        }

        String passwordText = password.getText().toString().trim();
        if (passwordText.isEmpty()) {
            password.setError("Password required");
            valid = false;
        } else {
            password.setError(null);
        }

        return valid;
    }

    private View.OnFocusChangeListener urlAction = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            String text = url.getText().toString().trim();
            if (text.isEmpty()) {
                url.setText("https://");
                url.setError(null);
            } else {
                url.setText(text);
            }
        }
    };


    /**
     * Once validation passes, the button is relabelled and its listener removed, so further taps
     * cannot start a second login. loginBroadcastReceiver puts both back.
     */
    private View.OnClickListener loginAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!validateInputFields()) {
                return;
            } else {
                login.setText(R.string.signing_in);
                login.setOnClickListener(null);
            }

            // Launches the service for login operations
            Bundle data = new Bundle();

            //Build the user details for the login request
            user = new UserContext();
            user.setUserName(username.getText().toString());
            user.setPassword(password.getText().toString());
            user.setServerUrl(url.getText().toString());
            user.setSavePassword(savePassword.isChecked());

            data.putParcelable(UserContext.TAG, user);
            ServiceHelper.login(getActivity(), data);
        }
    };

    /**
     * The button label and listener are restored first for any received action, so the user can
     * retry whatever the outcome.
     */
    private BroadcastReceiver loginBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            login.setText(R.string.sign_in);
            login.setOnClickListener(loginAction);
            if (action.equals("INVALID_LOGIN")) {
                int errorCode = intent.getIntExtra(LOGIN_ERROR_CODE, 0);
                String errorMessage = intent.getStringExtra(LOGIN_ERROR_MESSAGE);

                // A nonzero code gives the resource text for that code plus ". " and the formatted
                // code. A zero code with a null or empty message falls back to the resource for 0;
                // otherwise the message from the broadcast is shown as sent.
                if (errorCode != 0) {
                    errorMessage = getResources().getString(Constants.getResourceStringId(errorCode)) + ". " + getResources().getString(R.string.error_code, errorCode);
                } else if (errorMessage == null || errorMessage.isEmpty()) {
                    errorMessage = getResources().getString(Constants.getResourceStringId(errorCode));
                }

                CustomDialogFragment dialogFragment = CustomDialogFragment.newInstance(errorMessage);
                FragmentManager manager = getFragmentManager();
                dialogFragment.show(manager, TAG);

            } else if (action.equals("OFFLINE_ACCESS")) {
                // For an "OFFLINE_ACCESS" action, a device that has run before passes a fresh
                // "OFFLINE_ACCESS" broadcast on to other receivers. On the first run, a no-network
                // dialog is shown instead.
                if (!Preferences.isFirstRun(context)) {
                    //Send intent broadcast to all other fragments to do their stuff if required
                    Intent loginIntent = new Intent("OFFLINE_ACCESS");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(loginIntent);
                } else {
                    //Error scenario otherwise when the app is just created for the first time on the device and you try to access it without being online
                    CustomDialogFragment dialogFragment = CustomDialogFragment.newInstance(context.getResources().getString(R.string.no_network_detected));
                    FragmentManager manager = getFragmentManager();
                    dialogFragment.show(manager, TAG);
                }
            }

        }
    };
}
