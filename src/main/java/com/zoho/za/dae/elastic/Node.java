/*
 * Holds the one shared transport client and the cached dae.properties for this server's node. init
 * builds the client from those properties and stores it only after every address has been added,
 * and destroy closes and clears it so that a later init opens a new one. getDaeProperties reads
 * the file on first use, and reloadDaeProperties replaces the cached copy.
 */
package com.zoho.za.dae.elastic;

import com.zoho.za.dae.escluster.notifications.NodeConnectionHandler;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.transport.client.PreBuiltTransportClient;

/**
 * This server's connection to its Elasticsearch node: a transport client on the node named in the
 * ES home's config/dae.properties (es.host, es.transport.port, cluster.name), and those settings.
 */
public class Node {

    private static final Logger LOGGER = Logger.getLogger(Node.class.getName());
    /**
     * Null until init succeeds, and null again after destroy; volatile so threads calling
     * getClient see the value set by the synchronized init or destroy.
     */
    private static volatile TransportClient client;
    private static volatile Properties daeProperties;

    /** Opens the transport client; the node need not be up yet (requests then fail until it is). */
    public static synchronized void init() throws Exception {
        // A second init while a client is open keeps that client, so new settings take effect only
        // after destroy, as Elasticsearch.restartWrapper does through closeClient before it calls
        // init again.
        if (client != null) {
            return;
        }
        Properties properties = getDaeProperties();
        Settings settings = Settings.builder()
                .put("cluster.name", properties.getProperty("cluster.name", "dae-cluster"))
                .put("client.transport.ping_timeout", properties.getProperty("client.transport.ping_timeout", "10s"))
                .build();
        String host = properties.getProperty("es.host", "127.0.0.1");
        int port = Integer.parseInt(properties.getProperty("es.transport.port", "9300"));
        // The client is built in a local and assigned to the field only at the end, so a failure
        // below leaves the field null rather than holding a half-set-up client.
        TransportClient transportClient = new PreBuiltTransportClient(settings, Collections.emptyList(), new NodeConnectionHandler());
        try {
            transportClient.addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(host), port));
            String unicastHosts = ElasticUtils.getUnicastHosts(DAEUtils.isBundled, Elasticsearch.getConfiguration());
            // A non-empty unicast host is read as host:port, so "db1:9301" adds host db1 on port
            // 9301 as a second address beside the local node.
            if (unicastHosts != null && !unicastHosts.isEmpty()) {
                String[] parentHost = unicastHosts.split(":");
                transportClient.addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(parentHost[0]), Integer.parseInt(parentHost[1])));
            }
        } catch (Exception e) {
            // Closed here so that the failed client does not stay open after the exception is
            // passed on.
            transportClient.close();
            throw e;
        }
        client = transportClient;
        LOGGER.log(Level.INFO, "Transport client opened on {0}:{1}", new Object[] { host, String.valueOf(port) });
    }

    public static Client getClient() {
        return client;
    }

    static TransportClient getTransportClient() {
        return client;
    }

    public static Properties getDaeProperties() {
        // Read once into a local so that a concurrent reload cannot make the null check and the
        // return see different objects; the first call loads the file.
        Properties properties = daeProperties;
        if (properties == null) {
            properties = reloadDaeProperties();
        }
        return properties;
    }

    public static synchronized Properties reloadDaeProperties() {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(DAEUtils.daePropertiesFilePath))) {
            properties.load(in);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Unable to read " + DAEUtils.daePropertiesFilePath, e);
        }
        daeProperties = properties;
        return properties;
    }

    /** Closes the transport client. */
    public static synchronized void destroy() {
        if (client != null) {
            client.close();
            // Cleared so that the next init opens a new client instead of returning early.
            client = null;
            LOGGER.info("Transport client closed");
        }
    }
}
