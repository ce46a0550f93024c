package com.calvodex.testsupport;

import com.adventnet.mfw.Starter;
import com.calvodex.ads.startup.util.ServerHandler;

/**
 * The server host, started once for all the tests of a run that need the running server (the JVM's
 * end stops it), on the server home the build lays out under target/.
 */
public final class TestServer {

    private static boolean started;

    private TestServer() {
    }

    /** Starts the server on the first call; the URL of its web app, e.g. http://localhost:8400 */
    public static synchronized String baseUrl() throws Exception {
        if (!started) {
            Starter.startServer();
            started = true;
        }
        return "http://localhost:" + ServerHandler.getWebServerPort();
    }
}
