package com.zoho.za.dae.elastic;

import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.json.JSONObject;

/**
 * The state of this server's Elasticsearch node as the server sees it: whether it runs, the
 * transport connection to it, and its restart (the command of dae.properties es.restart.command,
 * run in the ES home).
 */
public class Elasticsearch {

    private static final Logger LOGGER = Logger.getLogger(Elasticsearch.class.getName());
    public static final AtomicBoolean restartingES = new AtomicBoolean(false);
    private static final AtomicBoolean killingES = new AtomicBoolean(false);
    private static final ESConfiguration CONFIGURATION = new ESConfiguration();

    public static ESConfiguration getConfiguration() {
        return CONFIGURATION;
    }

    /** Connects the transport client and the indexer again. */
    public static void init() throws Exception {
        Node.init();
        LogIndexer.init();
    }

    public static void closeClient() {
        Node.destroy();
    }

    /** Whether the node answers on its transport port. */
    public static boolean isESRunnig() {
        String host = Node.getDaeProperties().getProperty("es.host", "127.0.0.1");
        int port = Integer.parseInt(Node.getDaeProperties().getProperty("es.transport.port", "9300"));
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 3000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isKillingES() {
        return killingES.get();
    }

    public static boolean isClientConnected() {
        return Node.getTransportClient() != null && !Node.getTransportClient().connectedNodes().isEmpty();
    }

    public static void testTransportClientConnection() throws Exception {
        if (!isClientConnected()) {
            throw new NoNodeAvailableException("No Elasticsearch node is connected");
        }
    }

    /** Writes the indices' data to disk before the node is stopped or moved. */
    public static void flushShards() {
        Node.getClient().admin().indices().prepareFlush().get();
    }

    /**
     * Restarts the node with the configured command and waits for it to answer. {"Status":
     * "Success"|"Failed", "Message": ...}.
     */
    public static JSONObject restartWrapper(boolean waitForStart, boolean reconnect) throws Exception {
        String command = Node.getDaeProperties().getProperty("es.restart.command", "").trim();
        if (command.isEmpty()) {
            return ESClusterUtil.responseBuilder("Failed", "No restart command configured (es.restart.command)");
        }
        killingES.set(true);
        try {
            closeClient();
            Process process = new ProcessBuilder("sh", "-c", command).directory(new File(DAEUtils.daEfolderPath)).inheritIO().start();
            process.waitFor(120, TimeUnit.SECONDS);
        } finally {
            killingES.set(false);
        }
        long deadline = System.currentTimeMillis() + DAEUtils.ELASTICSEARCH_SERVICE_WAITING;
        while (waitForStart && !isESRunnig() && System.currentTimeMillis() < deadline) {
            Thread.sleep(2000);
        }
        if (waitForStart && !isESRunnig()) {
            return ESClusterUtil.responseBuilder("Failed", "Elasticsearch did not start");
        }
        if (reconnect) {
            init();
        }
        LOGGER.log(Level.INFO, "Elasticsearch restarted");
        return ESClusterUtil.responseBuilder("Success");
    }

    /** The transport port of an integrated product's node, kept in dae.properties (child.tcp.port). */
    public static void setChildProductTCPPort(String tcpPort) {
        try {
            ElasticUtils.savePropertiesToFile(DAEUtils.daePropertiesFilePath, "child.tcp.port", tcpPort);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to keep the child product's transport port", e);
        }
    }
}
