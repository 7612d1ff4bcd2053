/*
 * Uploads a streamed body from a ContentProducer and parses the JSON reply into a SingleEntity of
 * R. uploadFile always logs in first, without checking cookie expiry, then posts. If it gets a
 * null result and a 401, it logs in again and retries once; a failed login throws LoginException.
 */
package onsite.common.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvivia.onsite.MainApp;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;

import javax.security.auth.login.LoginException;

import onsite.common.model.AuthResult;
import onsite.common.model.SaveResponse;
import onsite.common.model.SingleEntity;
import onsite.common.util.ULog;
import onsite.issues.parcel.UserContext;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;

public class FileUploadTaskHelper<T, R extends SaveResponse> extends BaseHttpTaskHelper {
    public static final String TAG = FileUploadTaskHelper.class.getSimpleName();
    private ContentProducer producer;
    private TypeReference<SingleEntity<R>> responseTypeReference;
    private Entity entity;

    public FileUploadTaskHelper(Entity entity, ContentProducer producer, TypeReference<SingleEntity<R>> responseTypeReference,
                                UserContext user) {
        super(user);
        this.producer = producer;
        this.responseTypeReference = responseTypeReference;
        this.entity = entity;
    }

    @Override
    public String getContentType() {
        return JSON_CONTENT_TYPE_VALUE;
    }

    /**
     * Returns null when getResponse gives no stream or the status is 401, and otherwise the parsed
     * reply. close runs on every path to release the entity.
     */
    private SingleEntity<R> processRequest() throws IOException {
        SingleEntity<R> saveResponse = new SingleEntity<>();
        try {
            ObjectMapper objectMapper = MainApp.getObjectMapper();
            // setHeader replaces any earlier Content-Encoding header, marking the body as gzip;
            // the producer's bytes are sent as written.
            request.setHeader(CONTENT_ENCODING_HEADER, GZIP);
            EntityTemplate entity = new EntityTemplate(producer);
            // EntityTemplate has no length known in advance, so the body goes out chunked as the
            // producer writes it.
            entity.setChunked(true);
            entity.setContentType("text/plain");

            ((HttpPost) request).setEntity(entity);
            InputStream content = getResponse();
            if ((content == null) || responseCode == HttpStatus.SC_UNAUTHORIZED) {
                return null;
            }
            saveResponse = objectMapper.readValue(content, responseTypeReference);
            return saveResponse;
        } catch (UnknownHostException unknownHostException) {
            throw unknownHostException;
        } catch (IOException eio) {
            String exMessage = eio.getMessage();
            ULog.log(TAG, eio.getMessage());
            // This client message is treated as a 401, and the empty SingleEntity created above is
            // returned. Any other IOException is rethrown as a new IOException carrying only the
            // message.
            if ("Received authentication challenge is null".equals(exMessage)) {
                responseCode = HttpStatus.SC_UNAUTHORIZED;
            } else {
                throw new IOException(eio.getMessage());
            }
        } finally {
            close();
        }
        return saveResponse;
    }

    public SingleEntity<R> uploadFile() throws Exception {
        LoginTaskHelper loginHelper = LoginTaskHelper.getLoginTaskHelper(user);
        AuthResult result = loginHelper.authenticateUser();
        if (!result.isAuthDone()) {
            throw new LoginException();
        }
        generateEntityUrl(entity, null);
        SingleEntity<R> response = processRequest();
        // The retry depends on a null result, which processRequest gives for a 401 reported as a
        // status code.
        if (response == null && responseCode == HttpStatus.SC_UNAUTHORIZED) {
            loginHelper = LoginTaskHelper.getLoginTaskHelper(user);
            result = loginHelper.authenticateUser();
            if (!result.isAuthDone()) {
                throw new LoginException();
            } else {
                generateEntityUrl(entity, null);
                response = processRequest();
            }
        }
        return response;
    }
}
