package onsite.common.network;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * <p>
 * This manager is responsible for creating and housing the DefaultHttpClient
 * object. It also stores some of the parameters used in the client initially.
 * </p>
 * 
 */
public class HttpManager {

    public static final String TAG = "HttpManager";

    public static final String HTTP = "http";
    public static final String HTTPS = "https";

    public static final int DEFAULT_HTTP_PORT = 80;
    public static final int DEFAULT_HTTPS_PORT = 443;

    private static final String CHARSET = "UTF-8";
    private static final String USER_AGENT = "UniPhi OnSite Android";

    private static final int CONNECTION_TIMEOUT = 10000;

    private static final DefaultHttpClient defaultHttpClient;

    static {
        // Params
        BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, CHARSET);
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
        HttpConnectionParams.setConnectionTimeout(params, 5 * 60 * 1000);
        HttpConnectionParams.setSoTimeout(params, 5 * 60 * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        HttpClientParams.setRedirecting(params, false);

        // user agent
        HttpProtocolParams.setUserAgent(params, USER_AGENT);

        // Schemes
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme(HTTP, PlainSocketFactory.getSocketFactory(), DEFAULT_HTTP_PORT));
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            sf = new CustomSSLSocketFactory(keyStore);
        } catch (Exception e) {
            e.printStackTrace();
        }

        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        schemeRegistry.register(new Scheme(HTTPS, sf, DEFAULT_HTTPS_PORT));

        // Http Client
        ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
        defaultHttpClient = new DefaultHttpClient(ccm, params);

    }

    private HttpManager() {

    }

    /**
     * Static method to receive the DefaultHttpClient instance
     * 
     * @return DefaultHttpClient instance
     */
    public static DefaultHttpClient getHttpClient() {
        return defaultHttpClient;
    }

    /*
     * A socket factory that checks server certificates against the platform's trusted ones
     */
    private static class CustomSSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public CustomSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
                KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            final X509TrustManager platform = (X509TrustManager) factory.getTrustManagers()[0];
            TrustManager tm = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    platform.checkClientTrusted(chain, authType);
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    platform.checkServerTrusted(chain, authType);
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return platform.getAcceptedIssuers();
                }
            };
            sslContext.init(null, new TrustManager[] { tm }, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Execute an http post request using the default client instance.
     * 
     * @param target The target host for the request.
     * @param request The request to execute.
     * @return the response to the request.
     * @throws IOException if there was a problem executing the request.
     */
    public static HttpResponse execute(HttpHost target, HttpPost request) throws IOException {
        return defaultHttpClient.execute(target, request);
    }

    /**
     * Execute an http get request using the default client instance.
     * 
     * @param target The target host for the request.
     * @param request The request to execute.
     * @return the response to the request.
     * @throws IOException if there was a problem executing the request.
     */
    public static HttpResponse execute(HttpHost target, HttpGet request) throws IOException {
        return defaultHttpClient.execute(target, request);
    }

    /**
     * Execute an http get or post request using the default client instance.
     * 
     * @param target The target host for the request.
     * @param request The request to execute.
     * @return the response to the request.
     * @throws IOException if there was a problem executing the request.
     */
    public static HttpResponse execute(HttpHost target, HttpUriRequest request) throws IOException {
        if (request instanceof HttpPost) {
            return HttpManager.execute(target, (HttpPost) request);
        } else {
            return HttpManager.execute(target, (HttpGet) request);
        }
    }

    /**
     * Clears the login details from the static httpclient: all stored credentials. The NTLM
     * scheme stays registered: HttpClient 4.5 throws on an NTLM challenge for a scheme it does
     * not know, where the sign-in needs that 401 answer back.
     */
    public static void clearWindowsLoginDetails() {
        defaultHttpClient.getCredentialsProvider().clear();
    }

}
