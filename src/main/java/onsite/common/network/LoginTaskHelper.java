/*
 * Logs the user in to the server by posting their credentials as JSON to the login URL chosen by
 * `loginMode`, using the request state inherited from `BaseHttpTaskHelper` (`user`, `response`,
 * `responseCode`, `httpHost`). If the first answer is a 401, it may switch to Windows login by
 * registering NTLM and NT credentials on the shared `HttpManager` client, then posts once more. A
 * 200 answer is parsed into an `AuthResult`; a successful Windows login is remembered per server
 * in `Preferences`.
 */
package onsite.common.network;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvivia.onsite.MainApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import onsite.common.custom.auth.NTLMSchemeFactory;
import onsite.common.model.AuthResult;
import onsite.common.util.Preferences;
import onsite.common.util.ULog;
import onsite.issues.parcel.UserContext;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;

/**
 * This class is used to login to the UniPhi server.
 * 
 * 
 */
public class LoginTaskHelper extends BaseHttpTaskHelper {

    public static final String NTLM = "NTLM";
    public static final String TAG = "LoginTaskHelper";
    public static final String NEGOTIATE = "Negotiate";

    private AuthResult authResult;
    /**
     * Starts from the stored preference but `authenticate` can change it to `WINDOWS_LOGIN`, which
     * decides the retry URL and whether the preference is saved.
     */
    private Entity loginMode;

    /**
     * Generates a helper object based off the users login preferences.
     * 
     * @param user UserContext for the server and other important settings.
     * @return Login helper for the logging in procedure.
     */
    public static LoginTaskHelper getLoginTaskHelper(UserContext user) {

        Entity loginMode;

        if (Preferences.isWindowsLoginForServer(MainApp.getAppContext(), user)) {
            loginMode = Entity.WINDOWS_LOGIN;
        } else {
            loginMode = Entity.LOGIN;
        }
        return new LoginTaskHelper(user, loginMode);
    }

    private LoginTaskHelper(UserContext user, Entity loginMode) {
        super(user);
        this.loginMode = loginMode;
    }

    /**
     * Authenticates the user using their windows or web login method.
     * 
     * @return AuthResult objects containing the results of the login operation.
     */
    public AuthResult authenticateUser() {
        Log.w("Login", "User is being authenticated");
        authResult = authenticate();
        Log.w("Login", "User has had a response");
        return authResult;
    }

    /*
     * Internal method to handle the login process to the UniPhi server.
     */
    private AuthResult authenticate() {
        InputStream result = null;
        AuthResult auth = new AuthResult();
        ObjectMapper objectMapper = MainApp.getObjectMapper();

        String login = user.getUserName();
        // Stays -1 without a backslash; for "CORP\jsmith" the domain becomes "CORP" and the login
        // "jsmith", otherwise the domain stays null and the full name is the login.
        int indexSlash = user.getUserName().indexOf("\\");

        try {

            // get the login url and open a connection
            generateEntityUrl(loginMode, null);

            // write out the credentials
            UserCredentials credentials = new UserCredentials(user.getUserName(), user.getPassword());
            String json = objectMapper.writeValueAsString(credentials);
            writeContent(json.getBytes());

            // check the response code
            result = getResponse();
            // Only a 401 that also returned a body leads to the second attempt.
            if (result != null && responseCode == HttpStatus.SC_UNAUTHORIZED) {
                Header headers[] = response.getAllHeaders();
                Set<String> authHeaders = new HashSet<String>();

                for (Header h : headers) {
                    ULog.log(TAG, h.getName() + " ### " + h.getValue());
                    // Both the header name and its whole value must match exactly, so a value such
                    // as "NTLM abc" does not count as an NTLM challenge.
                    if (h.getName().equals("WWW-Authenticate")) {
                        authHeaders.add(h.getValue());
                    }
                }

                if (authHeaders.contains(NTLM) || authHeaders.contains(NEGOTIATE)) { // windows service
                    loginMode = Entity.WINDOWS_LOGIN;
                    String domain = null;
                    if (indexSlash != -1) {
                        domain = user.getUserName().substring(0, indexSlash);
                        login = user.getUserName().substring(indexSlash + 1);
                    }

                    // Both calls change the single client that `HttpManager` shares, so the NTLM
                    // scheme and these credentials apply to every later request made through it to
                    // this host and port.
                    HttpManager.getHttpClient().getAuthSchemes().register(NTLM, new NTLMSchemeFactory());
                    HttpManager.getHttpClient().getCredentialsProvider()
                            .setCredentials(new AuthScope(httpHost.getHostName(), httpHost.getPort()),
                                    new NTCredentials(login, user.getPassword(), null, domain));
                }

                // The retry runs even without a Windows challenge, reusing the same mode and JSON
                // body; the first connection is closed before a new one is opened.
                close();
                generateEntityUrl(loginMode, null);
                writeContent(json.getBytes());
                result = getResponse();
            }

            // `responseCode` now holds the latest answer, either the first one or the retry.
            if (responseCode == HttpStatus.SC_OK) {
                auth = objectMapper.readValue(result, AuthResult.class);
                // A 200 whose body says authentication is not done is reported as a 401.
                if (!auth.isAuthDone()) {
                    auth.setErrorCode(HttpStatus.SC_UNAUTHORIZED);
                } else {
                    if (loginMode == Entity.WINDOWS_LOGIN) {
                        Preferences.setWindowsLoginForServer(MainApp.getAppContext(), user, true);
                    }
                }
            } else {
                auth.setErrorCode(responseCode);
                if (responseMessage != null)
                    auth.setErrorMessage(responseMessage);
            }

        } catch (IOException e) {
            // The method then returns the `AuthResult` with no error code set here.
            e.printStackTrace();
        } finally {
            close();
        }

        return auth;

    }

    @Override
    public String getContentType() {
        return "application/json; charset=utf-8";
    }

    /*
     * Object model for user credentials.
     */
    private class UserCredentials {
        /**
         * Jackson writes these public fields as the "username" and "password" keys of the posted
         * JSON.
         */
        public String username;
        public String password;

        public UserCredentials(String user, String pass) {
            this.username = user;
            this.password = pass;
        }
    }

}
