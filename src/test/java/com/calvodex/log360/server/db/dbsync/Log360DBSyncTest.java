/*
 * Exercises DB sync between this server and product 3, tagged ELA, which a ProductServer listening
 * on a port from loaded settings plays. Setup registers product 3 in ADSProductDetails at that
 * port. Some tests save changes here and look for them in the records the ProductServer receives.
 * Others push events into this server through deliver() and check the tables through TestDb. The
 * ProductServer and the product 3 rows are shared by every test, and @AfterAll stops the server
 * and deletes product 3's details, distribution and subscription rows.
 */
package com.calvodex.log360.server.db.dbsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.onpremise.mssp.dbsync.MSSPDistributionHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.log360.server.compliance.ComplianceImpl;
import com.calvodex.log360.server.devicemanagement.DeviceManagementUtil;
import com.calvodex.standin.product.ProductServer;
import com.calvodex.testsupport.StandInProduct;
import com.calvodex.testsupport.StandInSettings;
import com.calvodex.testsupport.TestDb;
import com.calvodex.testsupport.TestServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DB sync with EventLog Analyzer (product 3, tag ELA), played by the stand-in on this host: this
 * server distributes its events to it and takes its events.
 */
public class Log360DBSyncTest {

    /**
     * The tests lock this server's state object before reading or changing its records.
     */
    private static ProductServer ela;

    @BeforeAll
    static void integrateEla() throws Exception {
        TestServer.baseUrl();
        Properties settings = StandInSettings.load();
        ela = new ProductServer(settings);
        ela.start();
        // Earlier rows are deleted first so the insert doesn't clash. SEQUENCE_ID ELA7 is the
        // product sequence the host rows below refer to.
        TestDb.sql("DELETE FROM ADSProductDetails WHERE PRODUCT_ID = 3");
        TestDb.sql("INSERT INTO ADSProductDetails (PRODUCT_ID, SEQUENCE_ID, INTEGRATED_PRODUCT_NAME, PROTOCOL, HOST, PORT, CONTEXT) VALUES (3, 'ELA7', 'CalvoDex Log360', 'http', '127.0.0.1', ?, '')",
                Integer.parseInt(settings.getProperty("port")));
    }

    @AfterAll
    static void removeEla() throws Exception {
        ela.stop();
        TestDb.sql("DELETE FROM ADSProductDetails WHERE PRODUCT_ID = 3");
        TestDb.sql("DELETE FROM ADSDBSyncDistribution WHERE PRODUCT_ID = 3");
        TestDb.sql("DELETE FROM ADSDBSyncSubscription WHERE PRODUCT_ID = 3");
    }

    /**
     * column builds one column entry. In the update tests the VALUE is the new content and
     * ORIGINAL_VALUE is what the existing row holds, e.g. IS_ENABLED "false" over "true".
     */
    public static JSONObject column(String name, Object value, Object originalValue) {
        return new JSONObject().put("NAME", name).put("VALUE", value).put("ORIGINAL_VALUE", originalValue);
    }

    /** An event of ELA with one row of the module. */
    public static JSONObject event(long eventId, String module, int operation, JSONObject... columns) {
        // The publisher tag ELA is set both on the single row and on the event itself.
        JSONObject row = new JSONObject().put("MODULE_NAME", module).put("OPERATION", operation).put("PUBLISHER_PRODUCT_TAG_NAME", "ELA").put("COLUMNS", new JSONArray(columns));
        return new JSONObject().put("EVENT_ID", eventId).put("PUBLISHER_PRODUCT_TAG_NAME", "ELA").put("ROWS", new JSONArray().put(row));
    }

    /** ELA delivering its events here, through the DBSync action: the answer. */
    public static JSONObject deliver(JSONObject... events) throws Exception {
        // Both form fields are url-encoded, and EVENTS carries the events as one JSON array.
        String form = "PRODUCT_NAME=" + URLEncoder.encode("CalvoDex EventLog Analyzer", StandardCharsets.UTF_8) + "&EVENTS="
                + URLEncoder.encode(new JSONArray(events).toString(), StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + "/RestAPI/WC/DBSync?mTCall=receiveEvents"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
        // The answer's body is parsed as JSON whatever the HTTP status is.
        return new JSONObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    /**
     * enabled returns IS_ENABLED as text, so the tests compare it with "t" or "f". It is null once
     * the feature row is gone.
     */
    static String enabled(String feature) throws Exception {
        return TestDb.value("SELECT IS_ENABLED FROM ADSFeatures WHERE FEATURE_NAME = ?", feature);
    }

    /**
     * A feature saved here is published and delivered to ELA in the background; ELA's own change
     * of it, taken by the MSSP distribution's DB sync, is stored, executed and applied here.
     */
    @Test
    void changeGoesToTheProductAndItsChangeComesBack() throws Exception {
        String feature = "RT" + System.nanoTime();
        // The home holds a log of earlier runs when a cold start gives DB sync a new key.
        DBSyncLogHandler.addEvent(new JSONObject().put("ROWS", new JSONArray().put(new JSONObject())));
        // Keys are renewed before anything is sent, so the outgoing event is encrypted with the
        // new key.
        ADSObjectBuilder.getInstance().getProductDataProviderImpl().regenerateADSSecretKeys();
        TestDb.sql("DELETE FROM ADSDBSyncDistribution WHERE PRODUCT_ID = 3");
        // Distribution to product 3 starts at the current log index, so the feature saved next is
        // among the events after it.
        TestDb.sql("INSERT INTO ADSDBSyncDistribution (PRODUCT_ID, LAST_EVENT_ID) VALUES (3, ?)", Long.parseLong(DBSyncLogHandler.getLatestIndex()));
        try {
            FeatureUtil.setFeatureDetails(1L, feature, true, null, false);
            JSONObject received = null;
            // The loop polls every 200 ms for up to 10 s and stops at the first received event
            // whose text contains the feature name.
            for (long end = System.currentTimeMillis() + 10000; received == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
                synchronized (ela.getState()) {
                    for (String eventId : ela.getState().records("dbsyncReceived").keySet()) {
                        if (ela.getState().records("dbsyncReceived").get(eventId).toString().contains(feature)) {
                            received = ela.getState().records("dbsyncReceived").getJSONObject(eventId);
                        }
                    }
                }
            }
            JSONObject row = received.getJSONArray("ROWS").getJSONObject(0);
            assertEquals("ADSFeatures", row.getString("MODULE_NAME"));
            // Events published from this server carry its own publisher tag, not ELA's.
            assertEquals("LOG360", row.getString("PUBLISHER_PRODUCT_TAG_NAME"));

            long eventId = System.currentTimeMillis();
            synchronized (ela.getState()) {
                // Operation 2 is an update. PRODUCT_ID is sent as a product name, and IS_ENABLED
                // changes from "true" to "false".
                ela.getState().records("dbsyncEvents").put(String.valueOf(eventId), event(eventId, "ADSFeatures", 2, column("PRODUCT_ID", "CalvoDex Log360", "CalvoDex Log360"),
                        column("FEATURE_NAME", feature, feature), column("IS_ENABLED", "false", "true")));
            }
            TestDb.sql("DELETE FROM ADSDBSyncSubscription WHERE PRODUCT_ID = 3");
            // Setting the subscription to eventId - 1 makes the following sync start just before
            // the queued event.
            TestDb.sql("INSERT INTO ADSDBSyncSubscription (PRODUCT_ID, LAST_EVENT_ID) VALUES (3, ?)", eventId - 1);
            // synchronizeDB pulls product 3's events, and its first status entry has to report
            // success.
            JSONObject status = MSSPDistributionHandler.synchronizeDB(3L).getJSONObject(0);
            assertEquals("success", status.getString("EXEC_STATUS"), status.toString());
            assertEquals("f", enabled(feature));
        } finally {
            TestDb.sql("DELETE FROM ADSFeatures WHERE FEATURE_NAME = ?", feature);
        }
    }

    /** Rows ELA delivers are added, updated (found by their original unique values) and deleted. */
    @Test
    void deliveredRowsAreAddedUpdatedAndDeleted() throws Exception {
        String feature = "EX" + System.nanoTime();
        long eventId = System.currentTimeMillis();
        JSONObject product = column("PRODUCT_ID", "CalvoDex EventLog Analyzer", "CalvoDex EventLog Analyzer");
        // Operation 1 adds the row. The PRODUCT_ID name is stored as id 3, as the next assertions
        // check.
        JSONObject added = deliver(event(eventId, "ADSFeatures", 1, product, column("FEATURE_NAME", feature, feature), column("IS_ENABLED", "true", "true")));
        assertEquals(1, added.getInt("EXECUTED_ROWS"), added.toString());
        assertEquals("t", enabled(feature));
        assertEquals("3", TestDb.value("SELECT PRODUCT_ID FROM ADSFeatures WHERE FEATURE_NAME = ?", feature));

        // Operation 2 finds the row by the original "true" and writes "false".
        deliver(event(eventId + 1, "ADSFeatures", 2, product, column("FEATURE_NAME", feature, feature), column("IS_ENABLED", "false", "true")));
        assertEquals("f", enabled(feature));

        // Operation 3 deletes the row, so enabled returns null, and the subscription's
        // LAST_EVENT_ID moves on to this event's id.
        deliver(event(eventId + 2, "ADSFeatures", 3, product, column("FEATURE_NAME", feature, feature)));
        assertNull(enabled(feature));
        assertEquals(String.valueOf(eventId + 2), TestDb.value("SELECT LAST_EVENT_ID FROM ADSDBSyncSubscription WHERE PRODUCT_ID = 3"));

        // An event that cannot be stored is refused, so ELA sends it again.
        assertEquals("FAILURE", deliver(new JSONObject().put("EVENT_ID", eventId + 3)).getString("STATUS"));
        // The event with no ROWS is answered with FAILURE and leaves LAST_EVENT_ID at eventId + 2.
        assertEquals(String.valueOf(eventId + 2), TestDb.value("SELECT LAST_EVENT_ID FROM ADSDBSyncSubscription WHERE PRODUCT_ID = 3"));
    }

    /** The migration export of the sync state: each relation with its product's name, and the log index. */
    @Test
    void migrationExportCarriesTheRelationsAndTheLogIndex() throws Exception {
        FeatureUtil.setFeatureDetails(1L, "MX" + System.nanoTime(), true, null, false);
        // The subscription for product 3 is stored with the value 42.
        com.calvodex.ads.fw.dbsync.DBSyncModulesContainer.storeSubscriptionDetails("3", "42");
        String form = "PRODUCT_NAME=" + URLEncoder.encode("CalvoDex EventLog Analyzer", StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + "/RestAPI/WC/Log360MigrationApi?mTCall=getDBSyncData"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
        JSONObject export = new JSONObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
        // FILE_INDEX in the export must equal the latest index of the DB sync log.
        assertEquals(DBSyncLogHandler.getLatestIndex(), String.valueOf(export.getInt("FILE_INDEX")));
        assertEquals("SUBSCRIPTION_ID", export.getJSONObject("UNIQUE_VALUES").getString("ADSDBSyncSubscription"));
        // Relations are exported with a PRODUCT_NAME, checked here for product 3's subscription.
        assertTrue(export.getJSONArray("ADSDBSyncSubscription").toString().contains("\"PRODUCT_NAME\":\"CalvoDex EventLog Analyzer\""), export.toString());
        TestDb.sql("DELETE FROM ADSFeatures WHERE FEATURE_NAME LIKE 'MX%'");
    }

    /** A domain removed through the DB sync persistence is published with its controllers (DCList) and credentials. */
    @Test
    void removedDomainIsPublishedWithItsControllers() throws Exception {
        String domain = "rt" + System.nanoTime() + ".test";
        Properties domainProps = new Properties();
        domainProps.put("DOMAIN_NAME", domain);
        ArrayList<Properties> controllers = new ArrayList<>();
        for (String dc : new String[] { "dc1", "dc2" }) {
            Properties controller = new Properties();
            controller.put("DOMAIN_CONTROLLER_NAME", dc + "." + domain);
            // PRIORITY_ID counts up from 1, so dc1 gets 1 and dc2 gets 2.
            controller.put("PRIORITY_ID", controllers.size() + 1);
            controllers.add(controller);
        }
        domainProps.put("DOMAIN_CONTROLLER_LIST", controllers);
        ADSDomainHandler.addDomainDetails(domainProps, new boolean[] { false });
        // The log index is read before the delete, so the first event after it is the one the
        // delete publishes.
        long before = Long.parseLong(DBSyncLogHandler.getLatestIndex());
        // The delete goes through the DBSyncPersistence bean and not through DataAccess, so that
        // it reaches the DB sync log.
        Persistence persistence = (Persistence) BeanUtil.lookup("DBSyncPersistence");
        DataObject stored = persistence.get("ADSDomainConfiguration", new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), domain, QueryConstants.EQUAL));
        stored.deleteRow(stored.getFirstRow("ADSDomainConfiguration"));
        persistence.update(stored);

        JSONObject row = DBSyncLogHandler.getEvents(before, 1).getJSONObject(0).getJSONArray("ROWS").getJSONObject(0);
        assertEquals(3, row.getInt("OPERATION"));
        String columns = row.getJSONArray("COLUMNS").toString();
        // Controllers travel as one comma-joined DCList value, e.g. "dc1.x,dc2.x".
        assertTrue(columns.contains("\"DCList\"") && columns.contains("dc1." + domain + ",dc2." + domain), columns);
        assertTrue(columns.contains("\"UserName\""), columns);
    }

    /**
     * Of ELA's deletes, only a technician module's makes compliance fetch the delegations again;
     * a host row (columns sent as COLUMN_NAME / COLUMN_VALUE) updates the stored host.
     */
    @Test
    void technicianAndHostRowsOfEla() throws Exception {
        long eventId = System.currentTimeMillis();
        // The flag is cleared first so that only the deliveries below can set it.
        ComplianceImpl.reFetchDelegationDetails.set(false);
        // A delete from the ReverseProxyConfig module must leave the flag false, while one from
        // TechnicianSync sets it.
        deliver(event(eventId, "ReverseProxyConfig", 3, column("NAME", "x", "x")));
        assertFalse(ComplianceImpl.reFetchDelegationDetails.get());
        deliver(event(eventId + 1, "TechnicianSync", 3, column("NAME", "x", "x")));
        assertTrue(ComplianceImpl.reFetchDelegationDetails.get());

        String host = "host" + System.nanoTime();
        // The host row is stored under sequence ELA7 with its old IP address.
        TestDb.sql("INSERT INTO ADSHostDetails (HOST_NAME, PRODUCT_SEQ_NUMBER, DOMAIN_NAME, HOST_IPADDRESS) VALUES (?, 'ELA7', 'lab.test', '10.0.0.1')", host);
        try {
            deliver(event(eventId + 2, "HostUpdateSync", 2, new JSONObject().put("COLUMN_NAME", "HOST_NAME").put("COLUMN_VALUE", host),
                    new JSONObject().put("COLUMN_NAME", "DOMAIN_NAME").put("COLUMN_VALUE", "lab.test"), new JSONObject().put("COLUMN_NAME", "PRODUCT_SEQ_NUMBER").put("COLUMN_VALUE", "ELA7"),
                    new JSONObject().put("COLUMN_NAME", "HOST_IPADDRESS").put("COLUMN_VALUE", "10.0.0.2").put("ORIGINAL_VALUE", "10.0.0.1")));
            assertEquals("10.0.0.2", TestDb.value("SELECT HOST_IPADDRESS FROM ADSHostDetails WHERE HOST_NAME = ?", host));
        } finally {
            TestDb.sql("DELETE FROM ADSHostDetails WHERE HOST_NAME = ?", host);
        }
    }

    /**
     * A host ELA deletes leaves the sources of the gap analysis policies: its element goes from
     * each group (the count follows), an emptied group goes, and so do their selections.
     */
    @Test
    void deletedHostLeavesTheComplianceCriteria() throws Exception {
        long layoutId = System.nanoTime() % 1000000000L;
        TestDb.sql("INSERT INTO ADSLayout (LAYOUT_ID, LAYOUT_NAME, USER_ID) VALUES (?, 'Gap', 1)", layoutId);
        TestDb.sql("INSERT INTO CompliancePolicy (LAYOUT_ID, IS_ANALYSIS_SUPPORTED, IS_SECURITY_POSTURE) VALUES (?, TRUE, FALSE)", layoutId);
        // TAB_ID reuses the layout id, and the criteria are stored as lenient JSON text without
        // quotes.
        TestDb.sql("INSERT INTO ComplianceCategoryCriteria (TAB_ID, LAYOUT_ID, REPORT_CRITERIA) VALUES (?, ?, ?)", layoutId, layoutId,
                "{CRITERIA_NAME:windowsList,SELECTED_ELEMENTS:[77,78],SELECTED_GROUPS:[5,6],GROUP_DATA:[{GROUP_ID:5,TOTAL_COUNT:2,ELEMENTS:[{ELEMENT_ID:77},{ELEMENT_ID:78}]},"
                        + "{GROUP_ID:6,TOTAL_COUNT:1,ELEMENTS:[{ELEMENT_ID:77}]}]}");
        try {
            // Deleting host 77 should give the following result. Group 5 goes from [77,78] with
            // TOTAL_COUNT 2 to [78] with TOTAL_COUNT 1. Group 6 held only 77, so it is removed
            // from GROUP_DATA and from SELECTED_GROUPS. SELECTED_ELEMENTS shrinks to [78].
            deliver(event(System.currentTimeMillis(), "HostAddDeleteSync", 3, column("HOST_NAME", "gone", "gone"), column("DOMAIN_NAME", "lab.test", "lab.test"),
                    column("PRODUCT_SEQ_NUMBER", "ELA7", "ELA7"), column("HOST_ID", "77", "77")));
            JSONObject criteria = new JSONObject(TestDb.value("SELECT REPORT_CRITERIA FROM ComplianceCategoryCriteria WHERE TAB_ID = ?", layoutId));
            // similar() compares the JSON structure, so key order in the stored text does not
            // matter.
            assertTrue(new JSONObject("{CRITERIA_NAME:windowsList,SELECTED_ELEMENTS:[78],SELECTED_GROUPS:[5],GROUP_DATA:[{GROUP_ID:5,TOTAL_COUNT:1,ELEMENTS:[{ELEMENT_ID:78}]}]}")
                    .similar(criteria), criteria.toString());
        } finally {
            TestDb.sql("DELETE FROM ADSLayout WHERE LAYOUT_ID = ?", layoutId);
        }
    }

    /** A domain ELA adds gets its copy of the template AD sync object and is mapped to ELA's component. */
    @Test
    void domainAddedByElaIsMappedToItsComponent() throws Exception {
        String domain = "map" + System.nanoTime() + ".test";
        // Integration settings for product 3 are applied first, which gives it the components the
        // new domain can be mapped to.
        DeviceManagementUtil.updateProductIntegrationChanges(3L, StandInProduct.integrationSettings());
        try {
            JSONObject answer = deliver(event(System.currentTimeMillis(), "DomainConfiguration", 1, column("DomainName", domain, domain), column("DCList", "dc1." + domain, "dc1." + domain),
                    column("DomainDN", "DC=" + domain, "DC=" + domain), column("PRODUCT_NAME", "CalvoDex EventLog Analyzer", "CalvoDex EventLog Analyzer")));
            assertEquals(0, answer.getInt("FAILED_ROWS"), answer.toString());
            // The domain must be mapped to product 3's parent component.
            assertEquals("t", TestDb.value("SELECT c.IS_PARENT_COMPONENT FROM LOG360ComponentDomainMapping m JOIN ADSProductComponents c ON c.COMPONENT_ID = m.COMPONENT_ID "
                    + "WHERE c.PRODUCT_ID = 3 AND m.DOMAIN_NAME = ?", domain));
        } finally {
            // ADSADSyncObjects rows are selected through a subquery on the domain's DOMAIN_ID, so
            // they are deleted before the domain row.
            TestDb.sql("DELETE FROM LOG360ComponentDomainMapping WHERE DOMAIN_NAME = ?", domain);
            TestDb.sql("DELETE FROM ADSADSyncObjects WHERE DOMAIN_ID IN (SELECT DOMAIN_ID FROM ADSDomainConfiguration WHERE DOMAIN_NAME = ?)", domain);
            TestDb.sql("DELETE FROM ADSDomainConfiguration WHERE DOMAIN_NAME = ?", domain);
        }
    }
}
