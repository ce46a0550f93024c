package com.calvodex.ads.startup.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.Starter;
import com.calvodex.ads.startup.util.ServerHandler;
import com.calvodex.testsupport.TestServer;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class SingleShutDownTest {

    /**
     * The host started with the services of host.conf and the web app (an unknown page gets the
     * custom error page); SingleShutDown's command ends the launcher's wait, the launcher stops the
     * host and the port is closed. The host is started again for the other tests.
     */
    @Test
    void startedServerAnswersAndStopsOnTheShutdownCommand() throws Exception {
        String baseUrl = TestServer.baseUrl();
        HttpClient client = HttpClient.newHttpClient();
        HttpResponse<String> missing = client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/html/missing.html")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(404, missing.statusCode());
        assertTrue(missing.body().contains("<title>Page not available</title>"), missing.body());

        Thread launcher = new Thread(() -> {
            Starter.awaitShutdown();
            Starter.stopServer();
        });
        launcher.start();
        try {
            for (int i = 0; i < 100 && !isListening(ServerHandler.getShutdownPort()); i++) {
                Thread.sleep(100);
            }
            SingleShutDown.main(new String[0]);
            launcher.join(30000);
            assertTrue(!launcher.isAlive());
            assertThrows(IOException.class, () -> client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/Login.do")).build(), HttpResponse.BodyHandlers.ofString()));
        } finally {
            Starter.startServer();
        }
    }

    private static boolean isListening(int port) {
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
