/*
 * Opens and configures HTTP(S) connections and reads their responses as strings, both for the
 * community API and for other URLs. Connections go through the proxy from ProxyHandler when one is
 * configured, get fixed timeouts and "Connection: close", and carry version and product headers
 * only when their URL starts with the configured community API URL. The getConnectionResult
 * overloads cover plain requests, multipart uploads with at most one file, and JSON bodies with
 * encrypted query parameters. For the community API a refused connection becomes a JSON error
 * reply instead of an exception, while other URLs still get the ConnectException.
 */
package com.zoho.za.communityclient.connection;

import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.zoho.za.community.server.util.EncryptionUtil;
import com.zoho.za.community.server.util.StringUtil;
import com.zoho.za.communityclient.util.CommunityUtil;
import com.zoho.za.communityclient.util.ProductClientUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSURLConnection {

    private static Logger logger = Logger.getLogger("CSSLogger");

    /**
     * These are the connection modes for getURLConnection: OVERRIDE swaps in the socket factory
     * from CSTrustStoreUtil for HTTPS, while DEFAULT keeps the JVM's factory.
     */
    public static final int DEFAULT = 0;
    public static final int OVERRIDE = 1;

    /**
     * Initialising with a null KeyStore makes JSSE use the JVM's default trust store. Any failure
     * is rethrown unchecked.
     */
    public static TrustManager[] getADSTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to load trust managers", e);
        }
    }

    /**
     * Installs an SSL context built from those trust managers as the default socket factory for
     * every HttpsURLConnection created later in the JVM. Errors are only logged, which leaves the
     * previous default in place.
     */
    static public void trustAllCertificates() {
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, CSURLConnection.getADSTrustManager(), new SecureRandom());
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in trustAllCertificates " + e.getMessage());
        }
    }

    /**
     * Opens a connection without the proxy, in DEFAULT mode.
     */
    public static java.net.URLConnection openURLConnection(String connectionURL) throws Exception {
        URL url = new URL(connectionURL);
        return getURLConnection(url, DEFAULT);
    }

    /**
     * The proxy settings must hold SERVER_NAME and PORT as strings. When USER_NAME and PASSWORD
     * are present they are sent as Basic proxy credentials, so "u" and "p" become "Basic dTpw".
     */
    public static HttpURLConnection openURLConnectionWithProxy(URL connectionURL) {
        HttpURLConnection urlConnection = null;
        try {
            JSONObject proxySettings = ProxyHandler.getProxySettings();
            if (proxySettings.length() != 0) {
                Proxy proxy = new Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress((String) proxySettings.get("SERVER_NAME"), Integer.parseInt((String) proxySettings.get("PORT"))));
                urlConnection = (HttpURLConnection) connectionURL.openConnection(proxy);
                if (proxySettings.has("USER_NAME")) {
                    String encodedUserPwd = Base64.getEncoder().encodeToString(((String) proxySettings.get("USER_NAME") + ":" + (String) proxySettings.get("PASSWORD")).getBytes(StandardCharsets.UTF_8));
                    urlConnection.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPwd);
                }
            } else {
                urlConnection = (HttpURLConnection) connectionURL.openConnection();
            }

        } catch (Exception e) {
            // If reading the settings or opening through the proxy fails, a direct connection is
            // tried instead. If that also fails, null is returned.
            try {
                urlConnection = (HttpURLConnection) connectionURL.openConnection();
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception in Creating URL Connections " + e.getMessage());
            }

        }

        return urlConnection;
    }

    /**
     * Sets a 90 s read timeout and a 10 s connect timeout, and enables output so callers can write
     * a request body.
     */
    public static HttpURLConnection openCSURLConnection(String connectionURL) throws Exception {
        HttpURLConnection urlConnection = openURLConnectionWithProxy(new URL(connectionURL));
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setReadTimeout(90000);
        urlConnection.setConnectTimeout(10000);
        urlConnection.setRequestProperty("Connection", "close");
        return urlConnection;
    }

    public static HttpURLConnection openCSURLGetConnection(URL url) throws Exception {
        HttpURLConnection urlConnection = openURLConnectionWithProxy(url);
        urlConnection.setRequestMethod("GET");
        return urlConnection;
    }

    /**
     * Unlike openCSURLConnection, this ignores proxy settings and uses a 60 s read timeout. Every
     * HTTPS connection gets the CSHostVerifier hostname check.
     */
    private static java.net.URLConnection getURLConnection(URL url, int type) throws Exception {
        java.net.URLConnection urlConnection = url.openConnection();
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setReadTimeout(60000);
        urlConnection.setConnectTimeout(10000);
        urlConnection.setRequestProperty("Connection", "close");

        if (url.getProtocol().equalsIgnoreCase("HTTPS")) {

            ((HttpsURLConnection) urlConnection).setHostnameVerifier(new CSHostVerifier());
            if (type == OVERRIDE) {
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(CSTrustStoreUtil.getADSSSLSocketFactory());
            }
        }
        return urlConnection;
    }

    public static String getConnectionResult(String url) throws Exception {
        return getConnectionResult(url, "GET", false);
    }

    public static String getConnectionResult(String url, String requestType) throws Exception {
        return getConnectionResult(url, requestType, false);
    }

    public static String getConnectionResult(String url, Boolean addNewLine) throws Exception {
        return getConnectionResult(url, "GET", addNewLine);
    }

    /**
     * Reads the body line by line as UTF-8 and drops line terminators unless addNewLine is set, so
     * lines "a" and "b" give "ab" or "a\nb\n". Any status other than 200 throws a bare Exception.
     */
    public static String getConnectionResult(String url, String requestType, Boolean addNewLine) throws Exception {
        String str = "";
        BufferedReader br = null;
        try {
            HttpURLConnection con = openCSURLConnection(url);
            setCommunityRequestHeader(con);
            con.setRequestMethod(requestType);
            br = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
            int code = con.getResponseCode();
            String line;
            if (code != 200) {
                throw new Exception();
            }
            while ((line = br.readLine()) != null) {
                str = str + line;
                if (addNewLine) {
                    str = str + "\n";
                }
            }
        } catch (ConnectException ex) {
            // Only a refused connection is softened here, so callers that parse the reply as JSON
            // get STATUS "error". Timeouts and other I/O errors still propagate.
            if(isCommunityAPIURL(url)){
                str = "{\"STATUS\":\"error\",\"STATUS_MESSAGE\":\"Connection refused\"}";
                return str;
            } else {
                throw ex;
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception in getConnectionResult: close reader");
                }
            }
        }

        return str;
    }

    public static String getConnectionResult(String url, String params, JSONArray filesObject) throws Exception {
        String str = "";
        BufferedReader br = null;
        // The boundary is the current time in hex, so 1000 ms gives "3e8".
        String boundary = Long.toHexString(System.currentTimeMillis());
        String CRLF = "\r\n"; // Line separator required by multipart/form-data.
        String charset = StandardCharsets.UTF_8.name();
        try {

            // Only the first entry of filesObject is sent, and it must hold the File under "FILE"
            // and its name under "FILE_NAME". An empty array sends only the params part.
            JSONObject fileObject = filesObject.optJSONObject(0);
            File attachment = null;
            String filename = null;
            if (fileObject != null) {
                attachment = (File) fileObject.opt("FILE");
                filename = fileObject.optString("FILE_NAME");
            }

            HttpURLConnection con = openCSURLConnection(url);
            setCommunityRequestHeader(con);
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream output = con.getOutputStream();
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, charset), true);

            writer.append("--").append(boundary).append(CRLF);
            writer.append("Content-Disposition: form-data; name=\"params\"").append(CRLF);
            writer.append("Content-Type: text/plain; charset=").append(charset).append(CRLF);
            writer.append(CRLF).append(params).append(CRLF).flush();

            // The writer is flushed before the file bytes are copied into the raw stream, so text
            // and binary data reach the body in order. A CRLF then ends the part.
            if (!StringUtil.isNullorEmpty(filename) && attachment != null) {
                writer.append("--").append(boundary).append(CRLF);
                writer.append("Content-Disposition: form-data; name=\"ticket-attachment\"; filename=\"").append(filename).append("\"").append(CRLF);
                writer.append("Content-Type: ").append(URLConnection.guessContentTypeFromName(filename)).append(CRLF);
                writer.append(CRLF).flush();
                Files.copy(attachment.toPath(), output);
                output.flush();
                writer.append(CRLF).flush();
            }
            // The trailing "--" on this boundary ends the multipart body.
            writer.append("--").append(boundary).append("--").append(CRLF).flush();
            br = new BufferedReader(new InputStreamReader(con.getInputStream(), charset));
            int code = con.getResponseCode();
            String line;
            if (code != 200) {
                throw new Exception();
            }
            while ((line = br.readLine()) != null) {
                str = str + line;
            }
        } catch (ConnectException ex) {
            // This gives the same JSON error reply as the plain overload, but here any other
            // exception also passes through unchanged.
            if(isCommunityAPIURL(url)){
                str = "{\"STATUS\":\"error\",\"STATUS_MESSAGE\":\"Connection refused\"}";
                return str;
            } else {
                throw ex;
            }
        } finally {
            if (br != null) {
                br.close();
            }
        }

        return str;
    }

    /**
     * The params are sent twice: encrypted in the "params" query value and as the plain JSON
     * request body. Unlike the other overloads, non-200/204 replies are not thrown; the error
     * stream's text is returned so callers can read the server's error JSON, and a 204 yields an
     * empty string.
     */
    public static String getConnectionResult(String baseUrl, String method, JSONObject params) throws Exception {
        StringBuilder result = new StringBuilder();
        BufferedReader br = null;
        try {
            String url = baseUrl + "?"+"params" +"=" + EncryptionUtil.getEncryptedString(params.toString());
            HttpURLConnection connection = openCSURLConnection(url);
            connection.setRequestMethod(method);

            connection.setRequestProperty("Content-Type", "application/json; utf-8");
            connection.setRequestProperty("Accept", "application/json");
            setCommunityRequestHeader(connection);

            try(OutputStream os = connection.getOutputStream()) {
                byte[] input = params.toString().getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }
            int responseCode = connection.getResponseCode();
            InputStream conStream = (responseCode == 200 || responseCode == 204) ? connection.getInputStream() : connection.getErrorStream();

            br = new BufferedReader(new InputStreamReader((conStream)));

            String output;
            while ((output = br.readLine()) != null) {
                result.append(output);
            }
            logger.log(Level.INFO, "Response received for url :: "+baseUrl);
        } catch (ConnectException ex) {
            // The check uses the base URL, without the query string.
            if(isCommunityAPIURL(baseUrl)){
                result = new StringBuilder("{\"STATUS\":\"error\",\"STATUS_MESSAGE\":\"Connection refused\"}");
            } else {
                throw ex;
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception in getConnectionResult: close reader");
                }
            }
        }

        return result.toString();
    }

    /**
     * This is a prefix match against the configured API URL, so any path or query under it counts.
     */
    private static boolean isCommunityAPIURL(String url){
        return url.startsWith(CommunityUtil.getCommunityLinkProperty("communityAPIURL"));
    }

    /**
     * Adds fixed client version and build numbers and the product name, but only for community API
     * URLs. It must run before the request is sent, because headers cannot be set once the
     * connection is open.
     */
    public static void setCommunityRequestHeader(HttpURLConnection connection){
        if(isCommunityAPIURL(connection.getURL().toString())){
            connection.setRequestProperty("community-version-number", "4.0.46");
            connection.setRequestProperty("community-build-number", "4046");
            connection.setRequestProperty("client-product-name", ProductClientUtil.getProductName());
        }
    }

    /**
     * Returns a proxied GET connection with the community headers, leaving the caller to read and
     * close it.
     */
    public static HttpURLConnection getURLConnection(String url) throws Exception {
        HttpURLConnection con = openCSURLConnection(url);
        setCommunityRequestHeader(con);
        con.setRequestMethod("GET");
        return con;
    }
}
