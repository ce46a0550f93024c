package com.calvodex.ads.startup.util;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * The web server's settings as conf/server.xml holds them: the first Connector (port, address,
 * SSL), the Server element (shutdown port and command) and the web app's Context path.
 */
public class ServerHandler {

    private static final Logger LOGGER = Logger.getLogger("StartLog");
    private static final String SERVER_XML = "conf" + File.separator + "server.xml";

    public static int getWebServerPort() {
        return Integer.parseInt(getElement(null, "Connector").getAttribute("port"));
    }

    /**
     * The address the web server binds to, or "" when it listens on every address.
     * @param serverXmlFile the server.xml to read; null for the server's own conf/server.xml
     */
    public static String getWebServerAddress(String serverXmlFile) {
        return getElement(serverXmlFile, "Connector").getAttribute("address");
    }

    public static String getWebServerProtocol() {
        Element connector = getElement(null, "Connector");
        boolean ssl = "true".equalsIgnoreCase(connector.getAttribute("SSLEnabled")) || "https".equalsIgnoreCase(connector.getAttribute("scheme"));
        return ssl ? "https" : "http";
    }

    public static String getContextPath() {
        return getElement(null, "Context").getAttribute("path");
    }

    public static int getShutdownPort() {
        return Integer.parseInt(getElement(null, "Server").getAttribute("port"));
    }

    public static String getShutdownCommand() {
        return getElement(null, "Server").getAttribute("shutdown");
    }

    private static Element getElement(String serverXmlFile, String tagName) {
        File file = StartupUtil.getHomeFile(serverXmlFile == null ? SERVER_XML : serverXmlFile);
        try {
            return (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName(tagName).item(0);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read " + tagName + " from " + file, e);
            throw new IllegalStateException("Unable to read " + file, e);
        }
    }
}
