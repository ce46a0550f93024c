// Stand-in for the maker's application-server host, started by the launcher (SingleStartUp). It
// gives its folder as server.dir and logs to logs/ there, initialises persistence, creates and starts the services that conf/host.conf lists (in order),
// starts the task engine, and runs embedded Tomcat as conf/server.xml describes (connectors, host
// and context valves, the web app; each connector's attributes pass through the product's data
// provider first). At shutdown (the shutdown command on the server port, or the
// JVM's end) it stops everything in reverse order. A failed start goes to the
// ServerFailureHandler that conf/host.conf names.
package com.adventnet.mfw;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.calvodex.ads.fw.onpremise.mssp.util.MSSPProductDataProvider;
import com.calvodex.ads.fw.util.ADSObjectBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.Valve;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.IntrospectionUtils;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Starter {

    private static final Logger LOGGER = Logger.getLogger(Starter.class.getName());

    private static Properties hostConf;
    private static final List<Service> STARTED_SERVICES = new ArrayList<>();
    private static Tomcat tomcat;
    private static boolean persistenceStarted;

    public static String getServerHome() {
        return System.getProperty("server.home");
    }

    public static synchronized Properties getHostConf() {
        if (hostConf == null) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(new File(getServerHome(), "conf" + File.separator + "host.conf"))) {
                props.load(in);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unable to read conf/host.conf", e);
            }
            hostConf = props;
        }
        return hostConf;
    }

    /**
     * Starts persistence, the services, the task engine and the web server. On failure, what has
     * started is stopped again, the failure handler is called, and the exception is thrown.
     */
    public static synchronized void startServer() throws ServerFailureException {
        Runtime.getRuntime().addShutdownHook(new Thread(Starter::stopServer));
        try {
            setUpServerDir();
            PersistenceInitializer.initializeDB(new File(getServerHome(), "conf").getPath());
            persistenceStarted = true;
            List<Service> services = new ArrayList<>();
            for (String className : getHostConf().getProperty("services", "").split(",")) {
                if (!className.trim().isEmpty()) {
                    Service service = (Service) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
                    service.create(null);
                    services.add(service);
                }
            }
            for (Service service : services) {
                LOGGER.log(Level.INFO, "Starting service {0}", service.getClass().getName());
                service.start();
                STARTED_SERVICES.add(service);
            }
            SchedulerBean.startScheduler();
            tomcat = startWebServer();
            LOGGER.log(Level.INFO, "Server started");
        } catch (Throwable t) {
            ServerFailureException failure = new ServerFailureException(isBindFailure(t) ? ServerFailureException.ERROR_ALREADY_RUNNING
                    : ServerFailureException.ERROR_START_FAILED, String.valueOf(t.getMessage()), t);
            LOGGER.log(Level.SEVERE, "Server start failed", t);
            stopServer();
            handleFailure(failure);
            throw failure;
        }
    }

    /** The host's folder, server.dir (the server home), and its log there: logs/serverout*.txt. */
    private static void setUpServerDir() throws Exception {
        File home = new File(getServerHome()).getAbsoluteFile();
        System.setProperty("server.dir", System.getProperty("server.dir", home.getPath()));
        new File(home, "logs").mkdirs();
        FileHandler log = new FileHandler(new File(home, "logs" + File.separator + "serverout%g.txt").getPath(), 10_000_000, 2, true);
        log.setFormatter(new SimpleFormatter());
        Logger.getLogger("").addHandler(log);
    }

    /** Blocks until the shutdown command arrives on the server port. */
    public static void awaitShutdown() {
        if (tomcat != null) {
            tomcat.getServer().await();
        }
    }

    /**
     * Stops the web server, the task engine, then the services in reverse order, then
     * persistence. Runs once.
     */
    public static synchronized void stopServer() {
        if (tomcat != null) {
            try {
                tomcat.stop();
                tomcat.destroy();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while stopping the web server", e);
            }
            tomcat = null;
        }
        SchedulerBean.stopScheduler();
        for (int i = STARTED_SERVICES.size() - 1; i >= 0; i--) {
            Service service = STARTED_SERVICES.remove(i);
            try {
                LOGGER.log(Level.INFO, "Stopping service {0}", service.getClass().getName());
                service.stop();
                service.destroy();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while stopping " + service.getClass().getName(), e);
            }
        }
        if (persistenceStarted) {
            PersistenceInitializer.stopDB();
            persistenceStarted = false;
        }
    }

    private static boolean isBindFailure(Throwable t) {
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            if (cause instanceof BindException) {
                return true;
            }
        }
        return false;
    }

    private static void handleFailure(ServerFailureException failure) {
        String handlerClass = getHostConf().getProperty("failure.handler");
        if (handlerClass != null) {
            try {
                ((ServerFailureHandler) Class.forName(handlerClass.trim()).getDeclaredConstructor().newInstance()).handle(failure);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Failure handler " + handlerClass + " failed", e);
            }
        }
    }

    private static Tomcat startWebServer() throws Exception {
        File home = new File(getServerHome());
        Element server = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(home, "conf" + File.separator + "server.xml")).getDocumentElement();
        Tomcat web = new Tomcat();
        web.setBaseDir(home.getAbsolutePath());
        web.getServer().setPort(Integer.parseInt(server.getAttribute("port")));
        web.getServer().setShutdown(server.getAttribute("shutdown"));
        Element service = children(server, "Service").get(0);
        for (Element element : children(service, "Connector")) {
            Connector connector = new Connector(element.hasAttribute("protocol") ? element.getAttribute("protocol") : "HTTP/1.1");
            connector.setThrowOnFailure(true);
            JSONObject conRow = new JSONObject();
            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                conRow.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            }
            ((MSSPProductDataProvider) ADSObjectBuilder.getInstance().getProductDataProviderImpl()).updateConnectionRow(conRow);
            conRow.remove("protocol");
            for (String name : conRow.keySet()) {
                IntrospectionUtils.setProperty(connector, name, String.valueOf(conRow.get(name)));
            }
            web.getService().addConnector(connector);
        }
        Element hostElement = children(children(service, "Engine").get(0), "Host").get(0);
        Host host = web.getHost();
        setAttributes(host, hostElement, "name", "appBase");
        host.setAppBase(new File(home, hostElement.getAttribute("appBase")).getAbsolutePath());
        addValves(host.getPipeline(), hostElement);
        for (Element contextElement : children(hostElement, "Context")) {
            Context context = web.addWebapp(host, contextElement.getAttribute("path"),
                    new File(host.getAppBase(), contextElement.getAttribute("docBase")).getAbsolutePath());
            ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
            addValves(context.getPipeline(), contextElement);
        }
        web.start();
        return web;
    }

    private static void addValves(org.apache.catalina.Pipeline pipeline, Element parent) throws Exception {
        for (Element element : children(parent, "Valve")) {
            Valve valve = (Valve) Class.forName(element.getAttribute("className")).getDeclaredConstructor().newInstance();
            setAttributes(valve, element, "className");
            pipeline.addValve(valve);
        }
    }

    private static void setAttributes(Object target, Element element, String... skipped) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            if (!List.of(skipped).contains(attribute.getNodeName())) {
                IntrospectionUtils.setProperty(target, attribute.getNodeName(), attribute.getNodeValue());
            }
        }
    }

    /** The child elements of the given name, in document order. */
    private static List<Element> children(Element parent, String tagName) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && nodes.item(i).getNodeName().equals(tagName)) {
                elements.add((Element) nodes.item(i));
            }
        }
        return elements;
    }
}
