package com.calvodex.ads.startup.process;

import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs the processes of a process-info file (conf/ProcessInfo.xml). Each Process element has a
 * name and either a class (an InvokeClass run in this JVM) or a command (started as a separate OS
 * process in the bin directory), an optional decider (an ExecutionDecider asked first), Param
 * children (the additionalParams) and an optional startup phase for the launcher.
 */
public class ProcessHandler {

    private static final Logger LOGGER = Logger.getLogger("StartLog");

    private final File processInfoFile;

    public ProcessHandler(String processInfoFileName) {
        this.processInfoFile = StartupUtil.getHomeFile(processInfoFileName);
    }

    public void executeProcess(String[] processNames) throws Exception {
        Document processInfo = readProcessInfo();
        for (String processName : processNames) {
            Element process = getProcess(processInfo, processName);
            if (process == null) {
                throw new Exception("Process " + processName + " is not defined in " + processInfoFile);
            }
            Properties additionalParams = new Properties();
            NodeList params = process.getElementsByTagName("Param");
            for (int i = 0; i < params.getLength(); i++) {
                Element param = (Element) params.item(i);
                additionalParams.setProperty(param.getAttribute("name"), param.getAttribute("value"));
            }
            if (process.hasAttribute("decider")
                    && !((ExecutionDecider) newInstance(process.getAttribute("decider"))).canExecute(additionalParams)) {
                LOGGER.log(Level.INFO, "Process {0} skipped by its decider", processName);
                continue;
            }
            LOGGER.log(Level.INFO, "Executing process {0}", processName);
            if (process.hasAttribute("class")) {
                ((InvokeClass) newInstance(process.getAttribute("class"))).executeProgram(additionalParams, new String[0]);
            } else {
                new ProcessBuilder(process.getAttribute("command").trim().split("\\s+"))
                        .directory(StartupUtil.getHomeFile("bin")).inheritIO().start();
            }
        }
    }

    /**
     * Runs the process processPrefix + TAG_NAME for each product of the JSON array (entries with
     * TAG_NAME and GUID), e.g. Start_ELA.
     */
    public void executeProductProcesses(String processPrefix, String productsJSON) throws Exception {
        JSONArray products = new JSONArray(productsJSON);
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            LOGGER.log(Level.INFO, "Product {0}, GUID {1}", new Object[] { product.getString("TAG_NAME"), product.optString("GUID") });
            executeProcess(new String[] { processPrefix + product.getString("TAG_NAME") });
        }
    }

    /** Names of the processes whose startup attribute is the given phase, in file order. */
    public String[] getProcessNames(String startupPhase) throws Exception {
        List<String> names = new ArrayList<>();
        NodeList processes = readProcessInfo().getElementsByTagName("Process");
        for (int i = 0; i < processes.getLength(); i++) {
            Element process = (Element) processes.item(i);
            if (startupPhase.equals(process.getAttribute("startup"))) {
                names.add(process.getAttribute("name"));
            }
        }
        return names.toArray(new String[0]);
    }

    /** Removes the named processes from the file. Returns whether any was there. */
    public boolean removeProcesses(String... processNames) throws Exception {
        Document processInfo = readProcessInfo();
        boolean removed = false;
        for (String processName : processNames) {
            Element process = getProcess(processInfo, processName);
            if (process != null) {
                process.getParentNode().removeChild(process);
                removed = true;
            }
        }
        if (removed) {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(processInfo), new StreamResult(processInfoFile));
        }
        return removed;
    }

    private Document readProcessInfo() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(processInfoFile);
    }

    private static Element getProcess(Document processInfo, String processName) {
        NodeList processes = processInfo.getElementsByTagName("Process");
        for (int i = 0; i < processes.getLength(); i++) {
            Element process = (Element) processes.item(i);
            if (process.getAttribute("name").equals(processName)) {
                return process;
            }
        }
        return null;
    }

    private static Object newInstance(String className) throws Exception {
        return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
    }
}
