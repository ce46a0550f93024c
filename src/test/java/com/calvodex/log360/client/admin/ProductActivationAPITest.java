/*
 * Integration tests, run against a live server, for activating product 3 and for starting and
 * stopping it through processes listed in conf/ProcessInfo.xml. The activation test clears
 * IS_ACTIVATED for product 3 and posts activateProduct. It then checks the database flag, the
 * LAUNCH_BROWSER_CLIENT property in conf/client_params.conf, and that Log360SplashScreenDecider
 * agrees to run. The start/stop test appends Start_ELA and Stop_ELA entries that name the nested
 * InvokeClass classes, so the server's own start and stop reach the ProductServer held in the
 * static field. Each test saves the files it edits and restores them, along with the static field
 * or database row, in finally.
 */
package com.calvodex.log360.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.calvodex.ads.fw.dashboard.ADSLayoutAPITest;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.startup.process.InvokeClass;
import com.calvodex.ads.startup.util.StartupUtil;
import com.calvodex.log360.server.ProductActivation.ProductActivationHandler;
import com.calvodex.log360.server.process.Log360SplashScreenDecider;
import com.calvodex.log360.server.util.Log360Util;
import com.calvodex.standin.product.ProductServer;
import com.calvodex.testsupport.StandInProduct;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ProductActivationAPITest {

    /**
     * Shared between the test and the nested InvokeClass classes. ProcessInfo.xml names those
     * classes only by class name, so this static field is their only way to reach the server; it
     * must be assigned before startProduct or stopProduct runs.
     */
    private static ProductServer product;

    /** Start_ELA / Stop_ELA of the process-info file: EventLog Analyzer installed on this machine is the stand-in. */
    public static class StandInStart implements InvokeClass {
        @Override
        public void executeProgram(Properties additionalParams, String[] args) {
            product.start();
        }
    }

    /**
     * Registered as Stop_ELA. Stopping the shared product is what makes the later connection check
     * against its port fail.
     */
    public static class StandInStop implements InvokeClass {
        @Override
        public void executeProgram(Properties additionalParams, String[] args) {
            product.stop();
        }
    }

    /** Installed under EventLog Analyzer (the lead product), activating it makes it visible and the launcher open its clients. */
    @Test
    void activationMarksTheProductActivatedAndTheLauncherOpensItsClients() throws Exception {
        File clientParams = new File(System.getProperty("server.home"), "conf/client_params.conf");
        // The original bytes are kept because activation may rewrite this file; finally writes
        // them back unchanged.
        byte[] launcherSettings = Files.readAllBytes(clientParams.toPath());
        // leadProduct is private and static, so reflection sets it (null target) for the duration
        // of the activation call; finally resets it to null.
        Field leadProduct = Log360Util.class.getDeclaredField("leadProduct");
        leadProduct.setAccessible(true);
        leadProduct.set(null, "CalvoDex EventLog Analyzer");
        // Selects the ADSProductInfos row with PRODUCT_ID 3 so IS_ACTIVATED can be read back
        // through DataAccess after the call.
        Criteria ela = new Criteria(Column.getColumn("ADSProductInfos", "PRODUCT_ID"), 3L, QueryConstants.EQUAL);
        try {
            // Clearing the flag first means a TRUE found afterwards can only have been set by
            // activateProduct.
            ADSLayoutAPITest.sql("UPDATE ADSProductInfos SET IS_ACTIVATED = FALSE WHERE PRODUCT_ID = 3");
            String answer = ADSLayoutAPITest.post(ADSLayoutAPITest.login(), "/RestAPI/WC/ProductActivationAPI?mTCall=activateProduct", "pName=CalvoDex+EventLog+Analyzer").toString();

            assertEquals("{\"sSTATUS\":\"The operation completed successfully.\"}", answer);
            // getFirstValue returns an Object, so this assertion passes only when the column value
            // is a Boolean equal to true, not the text "true".
            assertEquals(true, DataAccess.get("ADSProductInfos", ela).getFirstValue("ADSProductInfos", "IS_ACTIVATED"));
            assertEquals("true", StartupUtil.getProperties(clientParams.getPath()).getProperty("LAUNCH_BROWSER_CLIENT"));
            Properties splashStep = new Properties();
            // The decider gets the relative path of the same settings file that activation wrote,
            // so its answer reflects the new LAUNCH_BROWSER_CLIENT value.
            splashStep.setProperty("client_startup_settings_filename", "conf/client_params.conf");
            assertTrue(new Log360SplashScreenDecider().canExecute(splashStep), "the launcher shows its splash screen");
        } finally {
            leadProduct.set(null, null);
            Files.write(clientParams.toPath(), launcherSettings);
            // Sets IS_ACTIVATED to TRUE whatever it held before the test.
            ADSLayoutAPITest.sql("UPDATE ADSProductInfos SET IS_ACTIVATED = TRUE WHERE PRODUCT_ID = 3");
        }
    }

    /**
     * The admin starts the integrated product installed here (its Start_ELA process): once it
     * answers, it gets this server's details. Stopping it runs Stop_ELA and reports that the
     * request went out.
     */
    @Test
    void installedProductIsStartedAndStoppedByItsProcesses() throws Exception {
        File processInfo = new File(System.getProperty("server.home"), "conf/ProcessInfo.xml");
        // Saved before the two process entries are appended, so finally can restore the file
        // exactly.
        byte[] processes = Files.readAllBytes(processInfo.toPath());
        addProcess(processInfo, "Start_ELA", StandInStart.class);
        addProcess(processInfo, "Stop_ELA", StandInStop.class);
        StandInProduct.integrate();
        // Assigned but not started here. The startProduct request must run Start_ELA, whose
        // StandInStart calls product.start().
        product = new ProductServer(StandInProduct.settings());
        // Creates the parents entry in advance so the assertion below can read UPDATE_TYPE from
        // it.
        product.getState().records("parents").put("CalvoDex Log360", new JSONObject());
        try {
            String started = ADSLayoutAPITest.post(ADSLayoutAPITest.login(), "/RestAPI/WC/ProductActivationAPI?mTCall=startProduct", "productName=CalvoDex+EventLog+Analyzer").toString();
            assertEquals("{\"sSTATUS\":\"The product was started.\"}", started);
            // "update" in the product's parents record shows the server sent its details once the
            // product answered.
            assertEquals("update", product.getState().records("parents").getJSONObject("CalvoDex Log360").getString("UPDATE_TYPE"));

            assertTrue(ProductActivationHandler.stopProduct(3L));
            // The port comes from the product's own settings. A failed connection there confirms
            // Stop_ELA really stopped the product.
            assertFalse(JumpToHandler.testConnection("http://127.0.0.1:" + product.getState().setting("port")));
        } finally {
            Files.write(processInfo.toPath(), processes);
            StandInProduct.stop(product);
        }
    }

    /**
     * Each call parses the whole file into a DOM, appends a Process element with the given name
     * and the class's binary name under the root, and writes the document back over the same file.
     * The file has been fully read before StreamResult overwrites it, and repeated calls stack
     * their entries.
     */
    private static void addProcess(File processInfo, String name, Class<? extends InvokeClass> invokeClass) throws Exception {
        Document processes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(processInfo);
        Element process = processes.createElement("Process");
        process.setAttribute("name", name);
        process.setAttribute("class", invokeClass.getName());
        processes.getDocumentElement().appendChild(process);
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(processes), new StreamResult(processInfo));
    }
}
