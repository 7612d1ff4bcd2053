/*
 * Downloads one entity list as a character reader. downloadEntities first logs in when the stored
 * cookies look expired, then builds the request for the entity and reads the response. If it gets
 * no reader and a 401, it logs in once more and retries once; a failed login throws
 * LoginException. getLastModified reads its header from the last response.
 */
package onsite.common.network;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.security.auth.login.LoginException;

import onsite.common.model.AuthResult;
import onsite.issues.parcel.UserContext;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

public class DownloadTaskHelper extends BaseHttpTaskHelper {

    public final static String TAG = DownloadTaskHelper.class.getSimpleName();
    private Entity entity;

    public DownloadTaskHelper(Entity entity, UserContext user) {
        super(user);
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * A null lastSyncDate sends the request without modifiedSince. The result is null on a 404 or
     * a connection failure, and otherwise the caller owns the reader.
     */
    public Reader downloadEntities(String lastSyncDate) throws Exception {

        if (!checkAuthTokenValidity()) {
            LoginTaskHelper loginHelper = LoginTaskHelper.getLoginTaskHelper(user);
            AuthResult result = loginHelper.authenticateUser();
            if (!result.isAuthDone()) {
                throw new LoginException();
            }
        }
        generateEntityUrl(entity, lastSyncDate);
        Reader reader = processRequest();
        if (reader == null) {
            if (responseCode == HttpStatus.SC_UNAUTHORIZED) {
                LoginTaskHelper loginHelper = LoginTaskHelper.getLoginTaskHelper(user);
                AuthResult result = loginHelper.authenticateUser();
                if (!result.isAuthDone()) {
                    throw new LoginException();
                } else {
                    generateEntityUrl(entity, lastSyncDate);
                    reader = processRequest();
                }
            }
        }
        return reader;
    }

    @Override
    public String getContentType() {
        return JSON_CONTENT_TYPE_VALUE;
    }

    private Reader processRequest() throws Exception {
        Reader reader = null;
        InputStream content = getResponse();
        // A body flagged by the jsonerror header is handed back even on a 401 so the error can be
        // read. An unflagged 401 body is dropped, which gives downloadEntities the null it needs
        // to log in again.
        if (hasJsonError || (content != null && responseCode != HttpStatus.SC_UNAUTHORIZED)) {
            reader = new BufferedReader(new InputStreamReader(content));
        }
        return reader;
    }

    public boolean hasJsonError() {
        return hasJsonError;
    }

    /**
     * Reads from the response kept by getResponse, so it needs downloadEntities to have run on
     * this instance first.
     */
    public String getLastModified() {
        Header lastModifiedHeader = response.getFirstHeader(LAST_MODIFIED);
        if (lastModifiedHeader == null) {
            return null;
        }
        return lastModifiedHeader.getValue();
    }
}
