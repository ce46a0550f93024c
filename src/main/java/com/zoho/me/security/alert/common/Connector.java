/*
 * Sends one HTTP or HTTPS request, pauses for a fixed time when the server signals rate limiting,
 * and returns the response body as text. secureConnect hands plain "http:" addresses to
 * nonSecureConnect, and the two then follow the same steps: set the method and headers, write the
 * payload, read the rate-limit headers, record the status, and read either the body or the error
 * stream with readFromStream. The status and error text are kept in fields, so getResponseCode and
 * getErrorMsg describe the latest call on the same instance.
 */
package com.zoho.me.security.alert.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

public class Connector
{
    private static Logger logger = Logger.getLogger(Connector.class.getName());

    /**
     * Stays -1 until a request has finished on this instance.
     */
    private int status = -1;

    /**
     * Set only when the status is 300 or more, so after a later success it still holds the earlier
     * error text.
     */
    private String errorMsg = null;

    /**
     * @return Get Error message if http status code is 300 or more
     */
    protected String getErrorMsg()
    {
        return errorMsg;
    }

    /**
     * @return Get Http Response code
     */
    protected int getResponseCode()
    {
        return status;
    }

    protected String nonSecureConnect(String reqUrl, Properties headers, String method, Object payLoad) throws IOException
    {

        URL url = new URL(reqUrl);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        urlConn.setRequestMethod(method);
        urlConn.setAllowUserInteraction(false);
        urlConn.setDoOutput(true);
        if (headers != null)
        {
            for (String headerName : headers.stringPropertyNames())
            {
                urlConn.setRequestProperty(headerName, headers.getProperty(headerName));
            }
        }
        // Any object is sent through its toString; the writer is given no charset, so the platform
        // default encoding applies, and it is flushed rather than closed.
        if (payLoad != null)
        {
            OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream());
            try
            {
                wr.write(payLoad.toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                wr.flush();
            }
        }

        Map<String, List<String>> resHeader = urlConn.getHeaderFields();

        // Used when neither header is present, and high enough that it never triggers the pause
        // below.
        int remainingCalls = 100;
        if (resHeader != null && (resHeader.get("X-Rate-Limit-Remaining") != null || resHeader.get("X-RATELIMIT-REMAINING") != null))
        {

            // Only the first value of the header is read, and the mixed-case spelling wins when
            // both are present; a non-numeric value throws NumberFormatException out of this
            // method.
            if (resHeader.get("X-Rate-Limit-Remaining") != null)
            {
                remainingCalls = Integer.parseInt(resHeader.get("X-Rate-Limit-Remaining").get(0));
            }
            else if (resHeader.get("X-RATELIMIT-REMAINING") != null)
            {
                remainingCalls = Integer.parseInt(resHeader.get("X-RATELIMIT-REMAINING").get(0));
            }

        }

        // The request is not retried: a 429 or 403 status, or a remaining count such as 5 or 3,
        // only delays the return by 60000 ms, which holds back the caller's next request.
        if (urlConn.getResponseCode() == 429 || urlConn.getResponseCode() == 403 || remainingCalls <= 5)
        {
            try
            {
                Thread.sleep(60000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again here and callers can still see it.
                Thread.currentThread().interrupt();
            }
        }

        this.status = urlConn.getResponseCode();

        // A status below 300 returns the body; any status from 300 up returns null and keeps the
        // error body in errorMsg.
        if (urlConn.getResponseCode() < 300)
        {
            return readFromStream(urlConn.getInputStream()).toString();
        }
        StringBuffer errBody = readFromStream(urlConn.getErrorStream());
        this.errorMsg = errBody != null ? errBody.toString() : null;
        logger.info(urlConn.getResponseCode() + " Error while making request  " + errorMsg);
        return null;
    }

    protected String secureConnect(String reqUrl, Properties headers, String method, Object payLoad) throws IOException
    {
        // Only a lower-case "http:" prefix is caught here; any other address is opened as HTTPS
        // and cast to HttpsURLConnection.
        if(reqUrl.startsWith("http:")){
            return nonSecureConnect(reqUrl , headers , method , payLoad);
        }
        URL url = new URL(reqUrl);
        HttpsURLConnection urlConn = (HttpsURLConnection) url.openConnection();
        urlConn.setRequestMethod(method);
        urlConn.setAllowUserInteraction(false);
        urlConn.setDoOutput(true);
        if (headers != null)
        {
            for (String headerName : headers.stringPropertyNames())
            {
                urlConn.setRequestProperty(headerName, headers.getProperty(headerName));
            }
        }
        if (payLoad != null)
        {
            OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream());
            try
            {
                wr.write(payLoad.toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                wr.flush();
            }
        }

        Map<String, List<String>> resHeader = urlConn.getHeaderFields();

        int remainingCalls = 100;
        if (resHeader != null && (resHeader.get("X-Rate-Limit-Remaining") != null || resHeader.get("X-RATELIMIT-REMAINING") != null))
        {

            if (resHeader.get("X-Rate-Limit-Remaining") != null)
            {
                remainingCalls = Integer.parseInt(resHeader.get("X-Rate-Limit-Remaining").get(0));
            }
            else if (resHeader.get("X-RATELIMIT-REMAINING") != null)
            {
                remainingCalls = Integer.parseInt(resHeader.get("X-RATELIMIT-REMAINING").get(0));
            }

        }

        if (urlConn.getResponseCode() == 429 || urlConn.getResponseCode() == 403 || remainingCalls <= 5)
        {
            try
            {
                Thread.sleep(60000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }

        this.status = urlConn.getResponseCode();

        if (urlConn.getResponseCode() < 300)
        {
            return readFromStream(urlConn.getInputStream()).toString();
        }
        StringBuffer errBody = readFromStream(urlConn.getErrorStream());
        this.errorMsg = errBody != null ? errBody.toString() : null;
        logger.info(urlConn.getResponseCode() + " Error while making request " + errorMsg);
        return null;
    }

    /**
     * Convert {@link InputStream} to {@link StringBuffer}
     * 
     * @param ins for conversion
     * @return content of {@link InputStream}, or null if ins is null
     */
    public static StringBuffer readFromStream(InputStream ins)
    {
        // Reads line by line with the platform default charset and appends "\n" after each line,
        // so "a\r\nb" comes back as "a\nb\n" and a non-empty body always ends in a newline.
        BufferedReader in = null;
        StringBuffer sb = null;
        try
        {
            if (ins != null)
            {
                sb = new StringBuffer();
                in = new BufferedReader(new InputStreamReader(ins));
                String line = null;
                while ((line = in.readLine()) != null)
                {
                    sb.append(line).append("\n");
                }
            }
        }
        catch (Exception e)
        {
            // A read failure is printed, and the text read up to that point is returned instead of
            // an exception.
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (in != null)
                    in.close();
            }
            catch (Exception e)
            {
            }
        }
        // Null only when ins was null; an empty stream gives an empty buffer.
        return sb;
    }
}
