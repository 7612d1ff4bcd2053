/*
 * Shared base for helpers that send one request to the user's server with the Apache HTTP client.
 * The constructor parses the server URL into host, port and scheme. generateEntityUrl builds the
 * request and its headers for an Entity, and subclasses may attach a body with writeContent.
 * getResponse then executes the request, records the status, flags and headers, and returns the
 * body stream, unzipping it if needed; close releases it. Results live in instance fields such as
 * responseCode, hasJsonError, chunked and attachmentFilename, so callers read them after
 * getResponse. Login responses store the auth and staff id cookies in Preferences, and every later
 * non-login request sends them back in the Cookie header.
 */
package onsite.common.network;

import android.content.Context;
import android.text.TextUtils;

import com.syvivia.onsite.MainApp;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLHandshakeException;

import onsite.common.util.Preferences;
import onsite.common.util.ULog;
import onsite.issues.parcel.UserContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ByteArrayEntity;

public abstract class BaseHttpTaskHelper {
    public final static String TAG = BaseHttpTaskHelper.class.getSimpleName();
    public final static String CONTENT_TYPE_HEADER = "Content-Type";
    public final static String JSON_CONTENT_TYPE_VALUE = "application/json; charset=utf-8";
    public final static String CONTENT_DISPOSITION = "Content-disposition";
    public final static String ACCEPT_ENCODING_HEADER = "Accept-Encoding";
    public final static String CONTENT_ENCODING_HEADER = "Content-Encoding";
    public static final String JSON_ERROR = "jsonerror";
    public final static String GZIP = "gzip";
    public static final String TRANSFER_ENCODING_HEADER = "Transfer-Encoding";
    public static final String CHUNKED_TRANSFER_ENCODING = "chunked";
    public final static String LOCATION = "Location";
    public final static String LAST_MODIFIED = "Last-Modified";


    public final static String PORT_SEP = ":";
    public final static String COOKIE = "Cookie";
    public final static String HEADER_HOST = "Host";
    protected UserContext user;
    protected HttpHost httpHost;
    private InputStream serverResponse;
    private HttpEntity entity;
    protected HttpUriRequest request;
    protected HttpResponse response;
    protected int responseCode;
    protected String responseMessage;
    private boolean authRequest;
    public static final String SET_COOKIE_HEADER = "Set-Cookie";
    public static final String ATTACHMENT_FILENAME = "attachment; filename=";
    /**
     * Length of "attachment; filename=", which is 21; getResponse cuts the file name out of a
     * Content-disposition value at this offset.
     */
    private final int ATTACHMENT_FILENAME_LEN = ATTACHMENT_FILENAME.length();
    private boolean isSSL;
    protected boolean hasJsonError;
    protected String baseServerUrl;
    /**
     * Set when the configured URL had no scheme, or when a login redirect moved the server to a
     * new base URL.
     */
    private boolean serverUrlChanged;
    /**
     * Appended to GET URLs only, with %s replaced by the modifiedSince value as given, without URL
     * encoding.
     */
    private String modifiedSinceQueryString = "?modifiedSince=%s";

    private boolean chunked;
    private String attachmentFilename;
    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";
    public static final String HTTP_PROTOCOL_SEP = "://";
    public static final String HTTP_PROTOCOL = "http";
    public static final String HTTPS_PROTOCOL = "https";


    public BaseHttpTaskHelper(UserContext user) {
        this.user = user;
        init(user.getServerUrl().toLowerCase());
    }

    private void init(String serverUrl) {
        this.baseServerUrl = serverUrl;
        int port = HttpManager.DEFAULT_HTTP_PORT;
        String protocol = HTTP_PROTOCOL;
        if (serverUrl.startsWith(HTTPS)) {
            port = HttpManager.DEFAULT_HTTPS_PORT;
            protocol = HTTPS_PROTOCOL;
        }
        this.isSSL = protocol.equals(HTTPS_PROTOCOL);
        int startIndex = this.baseServerUrl.indexOf(HTTP_PROTOCOL_SEP);
        int portIndex;
        if (startIndex != -1) {
            startIndex += HTTP_PROTOCOL_SEP.length();
            serverUrl = serverUrl.substring(startIndex);
        }
        portIndex = serverUrl.indexOf(PORT_SEP);
        if (portIndex != -1) {
            port = Integer.parseInt(serverUrl.substring(portIndex + 1));
            serverUrl = serverUrl.substring(0, portIndex);
        }
        this.httpHost = new HttpHost(serverUrl, port, protocol);
        // A URL without a scheme was treated as plain HTTP above, so the base URL is marked as
        // changed.
        if (!(this.baseServerUrl.startsWith(HTTP) || this.baseServerUrl.startsWith(HTTPS))) {
            serverUrlChanged = true;
        }
        authRequest = false;
    }

    public boolean isSSLServer() {
        return isSSL;
    }

    public boolean hasServerUrlChanged() {
        return serverUrlChanged;
    }

    public String getBaseUrl() {
        return baseServerUrl;
    }

    /**
     * @return the responseCode
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * @return the responseMessage
     */
    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * Only LOGIN has an effect: it posts to the login path and runs getResponse so that its
     * redirect handling can re-point httpHost. No headers are added here, unlike in
     * generateEntityUrl, and the returned stream is not kept.
     */
    public void checkForRedirect(Entity entity) {
        if (entity == Entity.LOGIN) {
            String entityUrl = Entity.ONSITE_WS_URL;
            request = new HttpPost(entityUrl + entity.getEntityURL());
            getResponse();
        }
    }

    /**
     * Builds a fresh request on every call, so headers from an earlier request never carry over.
     * The path is relative, and the host comes from httpHost when HttpManager executes it.
     * Entities whose method is null (ALL, ISSUE_META, DOCUMENT_META) cannot be passed, because
     * getMethod().equals would throw.
     */
    public void generateEntityUrl(Entity entity, String modifiedSince) {
        if (entity.getMethod().equals("POST")) {
            request = new HttpPost(Entity.ONSITE_WS_URL + entity.getEntityURL());
        } else {
            String entitySearchUrl = Entity.ONSITE_WS_URL + entity.getEntityURL();
            if (modifiedSince != null) {
                // For example, ISSUE with modifiedSince "X" gives
                // "/webservices/onsite/onsite.asmx/IssueList?modifiedSince=X".
                entitySearchUrl += String.format(modifiedSinceQueryString, modifiedSince);
            }
            request = new HttpGet(entitySearchUrl);
        }

        ULog.log(TAG, request.getURI().toString());
        // The two login entities mark the request as an auth request. setHeadersEx then sends no
        // Cookie header, and getResponse stores the Set-Cookie values from the reply.
        switch (entity) {
            case LOGIN:
            case WINDOWS_LOGIN:
                authRequest = true;
                break;
            default:
                authRequest = false;
                break;
        }
        setHeadersEx();
    }

    /**
     * Adds the Host header as host:port, the subclass content type and gzip acceptance. The Cookie
     * header joins the two stored cookie strings with "; ".
     */
    private void setHeadersEx() {
        request.addHeader(HEADER_HOST, httpHost.toHostString());
        request.addHeader(CONTENT_TYPE_HEADER, getContentType());
        request.addHeader(ACCEPT_ENCODING_HEADER, GZIP);
        if (!authRequest) {
            Context context = MainApp.getAppContext();
            String authCookie = Preferences.getAuthCookieAsString(context, user);
            String staffIdCookie = Preferences.getStaffIdCookieAsString(context, user);
            // The stored strings are the full Set-Cookie values kept by getResponse, including
            // attributes such as expires, which isCookieValid parses.
            String cookieHeaderVal = authCookie + "; " + staffIdCookie;
            request.addHeader(COOKIE, cookieHeaderVal);
        }
    }

    public boolean isChunked() {
        return chunked;
    }

    public String getAttachmentFilename() {
        return attachmentFilename;
    }

    public abstract String getContentType();

    /**
     * Casts the request to HttpPost, so it works only after generateEntityUrl built a POST; a GET
     * request makes the cast throw ClassCastException.
     */
    public void writeContent(byte[] bytes) throws IOException {
        ((HttpPost) request).setEntity(new ByteArrayEntity(bytes));
    }

    /**
     * Returns the body stream, or null on a 404, a connection failure or an IOException. Callers
     * call close afterwards to release the entity.
     */
    public InputStream getResponse() {
        StatusLine statusLine = null;
        boolean isRedirect = false;
        try {
            if (request instanceof HttpGet) {
                // Turns off the Expect: 100-continue handshake for GET requests, which carry no
                // body.
                request.getParams().setBooleanParameter("http.protocol.expect-continue", false);
            }
            response = HttpManager.execute(httpHost, request);

            //Fetch STATUS code
            statusLine = response.getStatusLine();
            responseCode = statusLine.getStatusCode();
            // A 404 returns before the entity or any header is read; responseCode still holds 404
            // for the caller.
            if (responseCode == org.apache.http.HttpStatus.SC_NOT_FOUND) {
                return null;
            }
            //Check for a login redirect on a non-SSL server
            if (!isSSL && request.getURI().getPath().endsWith(Entity.LOGIN.getEntityURL())) {
                if (responseCode == org.apache.http.HttpStatus.SC_MOVED_TEMPORARILY
                        || responseCode == org.apache.http.HttpStatus.SC_MOVED_PERMANENTLY) {
                    isRedirect = true;
                    Header locationHeader = response.getFirstHeader(LOCATION);
                    if (locationHeader != null) {
                        try {
                            String redirectLocation = locationHeader.getValue();
                            URI uri = new URI(locationHeader.getValue());
                            String redirectDomain = redirectLocation.substring(0, redirectLocation.indexOf(uri.getPath()));
                            serverUrlChanged = true;
                            init(redirectDomain);
                            user.setServerUrl(getBaseUrl());
                        } catch (Exception e) {

                        }
                    }
                }
            }
            entity = response.getEntity();
            serverResponse = entity.getContent();
            Header jsonErrorHeader = response
                    .getFirstHeader(JSON_ERROR);
            // The flag is true only when the "jsonerror" header is exactly "true".
            hasJsonError = jsonErrorHeader != null && jsonErrorHeader.getValue().equals("true");
            //Unzip the body if it is gzip encoded
            Header contentEncodingHeader = response.getFirstHeader(CONTENT_ENCODING_HEADER);
            if (contentEncodingHeader != null &&
                    contentEncodingHeader.getValue().equals(GZIP)) {
                // Wraps the stream only when Content-Encoding is exactly "gzip"; other encodings
                // pass through as they are.
                serverResponse = new GZIPInputStream(serverResponse);
            }

        } catch (SSLHandshakeException | UnknownHostException | HttpHostConnectException ex) {
            // No status line was read here, so responseCode keeps its earlier value and only the
            // exception message is recorded.
            responseMessage = ex.getMessage();
            ex.printStackTrace();
            return null;
        } catch (IOException e) {
            // If the failure came after the status line, its code and reason phrase are recorded
            // for the caller.
            if (statusLine != null) {
                responseCode = statusLine.getStatusCode();
                responseMessage = statusLine.getReasonPhrase();
            }

            e.printStackTrace();
            return null;
        }
        // Matches cookies by prefix: values starting with ".ASPXAUTH" become the auth cookie and
        // values starting with "staffID" become the staff id cookie; the rest are ignored.
        if (authRequest) //Find Set-Cookie header and setup Auth cookie
        {
            Context context = MainApp.getAppContext();
            Header[] cookieHeaders = response
                    .getHeaders(SET_COOKIE_HEADER);
            if (cookieHeaders != null) {
                for (Header header : cookieHeaders) {
                    String cookieValue = header.getValue();
                    if (cookieValue.startsWith(".ASPXAUTH")) {
                        Preferences.setAuthCookieAsString(context, user, cookieValue);
                    } else if (cookieValue.startsWith(("staffID"))) {
                        Preferences.setStaffIdCookieAsString(context, user, cookieValue);
                    }
                }
            }
        } else {
            Header transferEncoding = response.getFirstHeader(TRANSFER_ENCODING_HEADER);
            if (transferEncoding != null) {
                // Updated only when the header is present, so otherwise it keeps the value from an
                // earlier request on this instance.
                chunked = transferEncoding.getValue().equals(CHUNKED_TRANSFER_ENCODING);
            }

            Header contentDispositionHeader = response.getFirstHeader(CONTENT_DISPOSITION);
            if (contentDispositionHeader != null) {
                String attachment = contentDispositionHeader.getValue();
                // Skips the prefix plus one character and drops the last one, which removes the
                // quotes around the name. For example, `attachment; filename="a.jpg"` gives a.jpg.
                // This expects the value to start with that prefix and hold a quoted name.
                attachmentFilename = attachment.substring(ATTACHMENT_FILENAME_LEN + 1, attachment.length() - 1);
            }
        }
        // A redirect response is consumed here, so its entity is released without the caller
        // calling close.
        if (isRedirect) {
            close();
        }

        return serverResponse;
    }


    /**
     * Drops the response and consumes any unread entity content. Errors are only printed. The
     * entity field is kept, so a second call consumes it again.
     */
    public void close() {
        try {
            response = null;
            if (entity != null) {
                entity.consumeContent();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks whether the stored auth and staff id cookies have not yet expired.
     */
    protected boolean checkAuthTokenValidity() {
        // An empty auth cookie skips its expiry check, so the staff id cookie alone decides. If
        // the staff id cookie is empty, the result is false, so having no cookies stored counts as
        // invalid.
        Context context = MainApp.getAppContext();
        String authToken = Preferences.getAuthCookieAsString(context, user);
        boolean tokenValid = true;
        if (!TextUtils.isEmpty(authToken)) {
            tokenValid = isCookieValid(authToken);
        }
        if (tokenValid) {
            String staffId = Preferences.getStaffIdCookieAsString(context, user);
            tokenValid = isCookieValid(staffId);
        }
        return tokenValid;
    }

    /**
     * Looks for the first part that starts with " expires"; the leading space means it must follow
     * a "; " separator. A cookie with no expires part counts as valid, and an empty cookie counts
     * as invalid.
     */
    private boolean isCookieValid(String cookie) {
        if (cookie.isEmpty()) {
            return false;
        }
        boolean tokenValid = true;
        Date currentDate = new Date();
        String[] cookieTokens = cookie.split(";");
        for (String cookieToken : cookieTokens) {
            if (cookieToken.startsWith(" expires")) {
                String expiration = cookieToken.substring(" expires=".length());
                // Uses the old Date(String) parser, which throws IllegalArgumentException on text
                // it cannot read.
                Date date = new Date(expiration);
                //Treat the cookie as expired 5 minutes early
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.add(Calendar.MINUTE, -5);
                // For example, a cookie expiring in three minutes is shifted to two minutes ago,
                // so it already counts as invalid.
                tokenValid = !currentDate.after(calendar.getTime());
                break;
            }
        }
        return tokenValid;
    }
}
