/*
 * Handles a server start-up failure by logging its error code and stack trace. For any code other
 * than 10001 it then builds a report URL from the OS name, build number and encoded exception
 * message, and asks Windows to open it; errors while launching are only logged.
 */
package com.calvodex.log360.server.failure;

import com.adventnet.mfw.ServerFailureException;
import com.adventnet.mfw.ServerFailureHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Log360ServerFailureHandlerImpl implements ServerFailureHandler {

    private static final Logger LOGGER = Logger.getLogger(Log360ServerFailureHandlerImpl.class.getName());
    private static final String SERVER_FAILURE_URL = "https://www.vendor.example/log-management/startup-failure.html?";

    @Override
    public void handle(ServerFailureException exception) {
        LOGGER.log(Level.INFO, "Error Code :: {0}", exception.getErrorCode());
        LOGGER.log(Level.INFO, "Stack trace ::", exception);

        // Error code 10001 stops after logging, so no URL is opened.
        if (exception.getErrorCode() == 10001) {
            return;
        }

        // Locale.ENGLISH keeps the upper-cased OS name independent of the default locale, and only
        // the message is URL-encoded.
        String clientURL = SERVER_FAILURE_URL + "OS=" + System.getProperty("os.name").trim().toUpperCase(Locale.ENGLISH) + "&buildNumber=" + CommonUtil.getBuildNumber() + "&ErrorMessage=" + encodeParam(exception.getMessage());
        openUrl(clientURL);
    }

    private static String encodeParam(String value) {
        try {
            // String.valueOf turns a null message into the text "null" before encoding; if UTF-8
            // were unsupported the raw value goes out unencoded.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    public static void openUrl(String clientURL) {
        try {
            // rundll32 with url.dll's FileProtocolHandler hands the URL to the handler Windows has
            // registered for it; the process is started but not waited on.
            String[] commads = new String[]{"rundll32", "url.dll", "FileProtocolHandler", clientURL};
            ProcessBuilder processBuilder = new ProcessBuilder(commads);
            processBuilder.start();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "exception while reporting failure", e);
        }
    }
}
