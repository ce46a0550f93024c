/*
 * Sends one HTTP request through HttpURLConnection and reads the whole answer into memory.
 * HttpResult holds the status and the body as UTF-8 text. An error status is returned as a result,
 * not thrown.
 */
package com.calvodex.ads.fw.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Plain HTTP requests with a text body.
 */
public class HttpUtil
{
    private HttpUtil()
    {
    }

    /**
     * Sends the request and returns the status and body of the answer, also for error statuses.
     */
    public static HttpResult sendRequest(String url, String method, String body, JSONObject headers, int timeout) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // The same value in milliseconds bounds both connecting and each read. A value of 0 means
        // no limit.
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        if (headers != null) {
            for (String name : headers.keySet()) {
                // optString turns non-text header values into their text.
                connection.setRequestProperty(name, headers.optString(name));
            }
        }
        if (body != null) {
            // Output must be enabled before getOutputStream. A request without a body sends none.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // This call completes the request and waits for the status line.
        int status = connection.getResponseCode();
        // For status 400 and above, getInputStream would throw, so the error stream is read. That
        // stream can be null, which leaves the body empty.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                stream.transferTo(content);
            }
        }
        connection.disconnect();
        // The body is always decoded as UTF-8, whatever charset the server names.
        return new HttpResult(status, content.toString(StandardCharsets.UTF_8.name()));
    }

    /**
     * The status and body of an HTTP answer.
     */
    public static class HttpResult
    {
        private final int status;
        private final String content;

        public HttpResult(int status, String content)
        {
            this.status = status;
            this.content = content;
        }

        public int getStatus()
        {
            return status;
        }

        public String getContent()
        {
            return content;
        }

        public JSONObject getContentAsJSONObject()
        {
            // Throws JSONException when the body is not a JSON object, for example an array or
            // HTML error page.
            return new JSONObject(content);
        }
    }
}
