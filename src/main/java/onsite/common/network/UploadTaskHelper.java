package onsite.common.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvivia.onsite.MainApp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.security.auth.login.LoginException;

import org.apache.http.HttpStatus;

import onsite.common.model.AuthResult;
import onsite.common.model.EntityList;
import onsite.common.util.ULog;
import onsite.issues.parcel.UserContext;

/**
 * This class is used to upload the JSON entities to the server.
 * 
 * 
 */
public class UploadTaskHelper<T, R> extends BaseHttpTaskHelper {

    public static final String TAG = "UploadTaskHelper";
    private TypeReference<EntityList<T>> typeReference;
    private Entity entity;

    public UploadTaskHelper(Entity entity, TypeReference<EntityList<T>> typeReference, UserContext user) {
        super(user);
        this.typeReference = typeReference;
        this.entity = entity;
    }

    /*
     * Processes the request to upload the requested entities to the server
     */
    private Reader processRequest(EntityList<T> list) throws Exception {
        Reader reader = null;
        ObjectMapper objectMapper = MainApp.getObjectMapper();
        String json = objectMapper.writerWithType(typeReference).writeValueAsString(list);

        ULog.log(TAG, json);
        writeContent(json.getBytes());

        InputStream result = getResponse();
        if (result != null) {
            if (responseCode != HttpStatus.SC_UNAUTHORIZED)
                reader = new BufferedReader(new InputStreamReader(result));
        }

        return reader;
    }

    /**
     * Begins the upload request to the server.
     * 
     * @param list The list of entities to upload to the server.
     * @param appId Value passed on when generating the entity url.
     * @return A reader which provides the resulting JSON from the entity upload.
     * @throws Exception LoginException if the user could not be logged in and attempted
     *             once.
     */
    public Reader uploadEntities(EntityList<T> list, String appId) throws Exception {

        Reader reader = null;

        // check if need to log in
        if (!checkAuthTokenValidity()) {

            AuthResult result = LoginTaskHelper.getLoginTaskHelper(user).authenticateUser();
            if (!result.isAuthDone()) {
                throw new LoginException();
            }

        }

        generateEntityUrl(entity, appId);
        reader = processRequest(list);

        if (reader == null && responseCode == HttpStatus.SC_UNAUTHORIZED) {

            AuthResult result = LoginTaskHelper.getLoginTaskHelper(user).authenticateUser();
            if (result.isAuthDone()) {
                generateEntityUrl(entity, appId);
                reader = processRequest(list);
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
