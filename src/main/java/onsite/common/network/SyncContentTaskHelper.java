package onsite.common.network;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.security.auth.login.LoginException;

import org.apache.http.HttpStatus;

import onsite.common.model.AuthResult;
import onsite.issues.parcel.UserContext;

/**
 * This class is used to obtain a list of entities from the sync server.
 * 
 * 
 */
public class SyncContentTaskHelper extends BaseHttpTaskHelper {

    public static final String TAG = "SyncContentTaskHelper";
    private Entity entity;

    public SyncContentTaskHelper(Entity entity, UserContext user) {
        super(user);
        this.entity = entity;
    }

    /*
     * Internal method to process the download request to the server.
     */
    private Reader processRequest(int[] ids) throws Exception {
        Reader reader = null;

        StringBuilder sb = new StringBuilder(64);
        sb.append("{\"d\":[");
        for (int i = 0; i < ids.length; i++) {
            if (i != 0) {
                sb.append(",");
            }

            sb.append(ids[i]);
        }

        sb.append("]}");

        writeContent(sb.toString().getBytes());

        InputStream result = getResponse();
        if (result != null) {
            if (responseCode != HttpStatus.SC_UNAUTHORIZED)
                reader = new BufferedReader(new InputStreamReader(result));
        }

        return reader;
    }

    /**
     * Begin the download request to obtain the entity list.
     * 
     * @param ids int array of ids of the entities to obtain.
     * @return A reader which provides the resulting JSON from the DTO requested.
     * @throws Exception LoginException if the user could not be logged in and
     *             reattempted.
     */
    public Reader downloadEntities(int[] ids) throws Exception {
        Reader reader = null;

        // check if need to log in
        if (!checkAuthTokenValidity()) {

            AuthResult result = LoginTaskHelper.getLoginTaskHelper(user).authenticateUser();
            if (!result.isAuthDone()) {
                throw new LoginException();
            }

        }

        generateEntityUrl(entity, null);
        reader = processRequest(ids);

        if (!(reader != null && responseCode != HttpStatus.SC_UNAUTHORIZED)) {
            AuthResult result = LoginTaskHelper.getLoginTaskHelper(user).authenticateUser();
            if (result.isAuthDone()) {
                generateEntityUrl(entity, null);
                reader = processRequest(ids);
            } else
                throw new LoginException();
        }

        return reader;

    }

    @Override
    public String getContentType() {
        return "application/json; charset=utf-8";
    }

}
