package com.calvodex.ads.startup.actions;

import com.calvodex.ads.startup.process.ProcessHandler;
import com.calvodex.ads.startup.util.ServerHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stops the running server: sends the shutdown command of conf/server.xml to the server's
 * shutdown port, then waits until the web port is closed.
 */
public class SingleShutDown {

    private static final Logger LOGGER = Logger.getLogger("StartLog");
    private static final int WAIT_SECONDS = 120;

    public static void main(String[] args) throws Exception {
        try (Socket socket = new Socket("localhost", ServerHandler.getShutdownPort())) {
            OutputStream out = socket.getOutputStream();
            out.write(ServerHandler.getShutdownCommand().getBytes(StandardCharsets.US_ASCII));
            out.flush();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "The server is not running: " + e.getMessage());
            System.exit(1);
        }
        for (int i = 0; i < WAIT_SECONDS; i++) {
            try (Socket web = new Socket("localhost", ServerHandler.getWebServerPort())) {
                Thread.sleep(1000);
            } catch (java.io.IOException closed) {
                LOGGER.log(Level.INFO, "Server stopped");
                return;
            }
        }
        LOGGER.log(Level.SEVERE, "The server did not stop within {0} seconds", WAIT_SECONDS);
        System.exit(1);
    }

    /**
     * Stops other products installed on this machine. Each entry names a product by TAG_NAME (with
     * its GUID); its process Stop_TAG_NAME of conf/ProcessInfo.xml is run.
     */
    public static void stopIntegratedProducts(String productsJSON) throws Exception {
        new ProcessHandler(StartupUtil.PROCESS_INFO_FILE).executeProductProcesses("Stop_", productsJSON);
    }
}
