package com.calvodex.ads.startup.util;

import com.calvodex.ads.startup.process.ProcessHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Files and product settings the launcher reads before the server and the database run. Relative
 * file names are taken from the server home.
 */
public class StartupUtil {

    private static final Logger LOGGER = Logger.getLogger("StartLog");

    public static final String PROCESS_INFO_FILE = "conf" + File.separator + "ProcessInfo.xml";
    private static final String PRODUCT_CONF = "conf" + File.separator + "product.conf";
    // An install-time choice of the page the web client opens first; used once, then deleted.
    private static final String DEFAULT_PRODUCT_CONF = "conf" + File.separator + "default_product.conf";

    public static File getHomeFile(String fileName) {
        File file = new File(fileName);
        return file.isAbsolute() ? file : new File(System.getProperty("server.home"), fileName);
    }

    /** The properties of the file, or none when it can't be read. */
    public static Properties getProperties(String fileName) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(getHomeFile(fileName))) {
            props.load(in);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Unable to read {0}: {1}", new Object[] { fileName, e.getMessage() });
        }
        return props;
    }

    public static void storeProperties(Properties props, String fileName) {
        try (OutputStream out = new FileOutputStream(getHomeFile(fileName))) {
            props.store(out, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to write " + fileName, e);
        }
    }

    /** The tag of the product this installation runs, product.build_type of conf/product.conf. */
    public static String getProductTagName() {
        return getProperties(PRODUCT_CONF).getProperty("product.build_type");
    }

    /**
     * A detail of this product: CONTEXT is the web app's context path in conf/server.xml; any other
     * key is read from conf/product.conf.
     */
    public static Object getProductDetails(String key) {
        if ("CONTEXT".equals(key)) {
            return ServerHandler.getContextPath();
        }
        return getProperties(PRODUCT_CONF).getProperty(key);
    }

    /**
     * The URL of the web client that serves the product on this server.
     * @param useLocalHost address the server as localhost instead of by its host name
     */
    public static String getProductURL(String productName, Boolean useLocalHost) throws Exception {
        String host = ServerHandler.getWebServerAddress(null);
        if (Boolean.TRUE.equals(useLocalHost)) {
            host = "localhost";
        } else if (host.isEmpty() || host.equals("0.0.0.0")) {
            host = InetAddress.getLocalHost().getCanonicalHostName();
        }
        LOGGER.log(Level.INFO, "Web client URL of {0} on {1}", new Object[] { productName, host });
        return ServerHandler.getWebServerProtocol() + "://" + host + ":" + ServerHandler.getWebServerPort() + ServerHandler.getContextPath();
    }

    /** The URL set in conf/default_product.conf (key PRODUCT_URL) if there is one, else url. */
    public static String getDefaultProductURL(String url) {
        String defaultURL = getProperties(DEFAULT_PRODUCT_CONF).getProperty("PRODUCT_URL");
        return (defaultURL == null || defaultURL.trim().isEmpty()) ? url : defaultURL.trim();
    }

    public static void deleteDefaultProductConf() {
        File conf = getHomeFile(DEFAULT_PRODUCT_CONF);
        if (conf.exists() && !conf.delete()) {
            LOGGER.log(Level.INFO, "Unable to delete {0}", conf);
        }
    }

    /** Removes the start and stop processes of the product from the startup configuration. */
    public static void removeParentProduct(String tagName) {
        try {
            new ProcessHandler(PROCESS_INFO_FILE).removeProcesses("Start_" + tagName, "Stop_" + tagName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to remove " + tagName + " from the startup configuration", e);
        }
    }
}
