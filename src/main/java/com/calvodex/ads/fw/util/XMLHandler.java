/*
 * Fixes the path of one web server XML file under the server.home system property at construction.
 * It then parses that file afresh on every call, so no parsed state is kept between calls. The
 * reads walk Connector or session-timeout elements. The update edits the parsed document and
 * writes it back over the same file with a transformer.
 */
package com.calvodex.ads.fw.util;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads and edits the web server's settings: "server.xml" (server.home/conf/server.xml, its
 * connectors) and "web.xml" (the web application's WEB-INF/web.xml, its session timeout).
 */
public class XMLHandler
{
    private final File file;

    /**
     * Without server.home the path is relative to the working directory; any name but web.xml
     * resolves under conf, so "server.xml" gives home/conf/server.xml.
     */
    public XMLHandler(String fileName)
    {
        String home = System.getProperty("server.home", ".");
        if ("web.xml".equals(fileName)) {
            file = new File(home, "webapps" + File.separator + "ads" + File.separator + "WEB-INF" + File.separator + "web.xml");
        } else {
            file = new File(home, "conf" + File.separator + fileName);
        }
    }

    /**
     * A new builder parses the file on each call, so changes written by others are seen.
     */
    private Document read() throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    /**
     * HTTP and HTTPS: the ports of the plain and the TLS connector; SSL: true when the server
     * answers on a TLS connector.
     */
    public JSONObject getConnectionSettings() throws Exception
    {
        JSONObject settings = new JSONObject();
        NodeList connectors = read().getElementsByTagName("Connector");
        for (int i = 0; i < connectors.getLength(); i++) {
            Element connector = (Element) connectors.item(i);
            // AJP connectors are skipped, so only HTTP-facing ones are counted.
            if (connector.getAttribute("protocol").startsWith("AJP")) {
                continue;
            }
            // A connector counts as TLS when SSLEnabled is true or its scheme is https, in any
            // letter case.
            boolean tls = "true".equalsIgnoreCase(connector.getAttribute("SSLEnabled")) || "https".equalsIgnoreCase(connector.getAttribute("scheme"));
            // With several connectors of one kind, the last one read wins, since put overwrites.
            settings.put(tls ? "HTTPS" : "HTTP", connector.getAttribute("port"));
        }
        // Set after the loop, so it is true only when some TLS connector was found.
        settings.put("SSL", settings.has("HTTPS"));
        return settings;
    }

    /**
     * The session timeout in minutes.
     */
    public String getSessionSettings() throws Exception
    {
        NodeList timeouts = read().getElementsByTagName("session-timeout");
        // Only the first session-timeout is read, trimmed; null when the file has none.
        return timeouts.getLength() > 0 ? timeouts.item(0).getTextContent().trim() : null;
    }

    /**
     * Writes the request parameter SESSION_EXPIRY_TIME (minutes) as the session timeout.
     */
    public void updateSessionSettings(HttpServletRequest request) throws Exception
    {
        // Parsing and printing again normalises the value, so " 030 " becomes "30"; a missing or
        // non-numeric parameter throws before the file is read.
        String minutes = String.valueOf(Integer.parseInt(request.getParameter("SESSION_EXPIRY_TIME").trim()));
        Document document = read();
        NodeList timeouts = document.getElementsByTagName("session-timeout");
        if (timeouts.getLength() > 0) {
            timeouts.item(0).setTextContent(minutes);
        } else {
            // When there is no session-timeout, a new session-config holding one is appended at
            // the end of the root element.
            Element config = document.createElement("session-config");
            Element timeout = document.createElement("session-timeout");
            timeout.setTextContent(minutes);
            config.appendChild(timeout);
            document.getDocumentElement().appendChild(config);
        }
        javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "no");
        // The whole document is written back over the same file, without added indentation.
        transformer.transform(new DOMSource(document), new StreamResult(file));
    }
}
