/*
 * Exercises device allocation for product 3 against the live database and, in one test, against
 * the running server. Most tests seed their own rows, using ids in the 9000 range or fixed names,
 * and remove them in try/finally blocks so later runs start from the same state. Integration
 * settings come from StandInProduct.integrationSettings(), and workgroup data arrives through the
 * DB sync helpers of Log360DBSyncTest. Automatic allocation is confirmed by waiting for an
 * AutoAllocationTask run and then reading the device records on the product server.
 */
package com.calvodex.log360.server.devicemanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ads.fw.dashboard.ADSLayoutAPITest;
import com.calvodex.log360.server.db.dbsync.Log360DBSyncTest;
import com.calvodex.log360.server.devicemanagement.autoallocation.AutoAllocationUtil;
import com.calvodex.log360.server.util.Log360Util;
import com.calvodex.standin.product.ProductServer;
import com.calvodex.testsupport.StandInProduct;
import com.calvodex.testsupport.Tasks;
import com.calvodex.testsupport.TestDb;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Device allocation of EventLog Analyzer (product 3 of the seed rows). */
class DeviceManagementTest {

    /**
     * Saving the product's integration settings must leave its parent component row in
     * ADSProductComponents with a STATUS of true.
     */
    @Test
    void integrationChangeSavesTheParentComponentAsEnabled() throws Exception {
        DeviceManagementUtil.updateProductIntegrationChanges(3L, StandInProduct.integrationSettings());

        PersistenceInitializer.isColdStart();
        // rs.next() must find the parent component row before its STATUS is read, and
        // try-with-resources closes the result set, the statement and the connection.
        try (Connection connection = PersistenceInitializer.openConnection(); Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("SELECT STATUS FROM ADSProductComponents WHERE PRODUCT_ID = 3 AND IS_PARENT_COMPONENT")) {
            assertTrue(rs.next());
            assertTrue(rs.getBoolean(1));
        }
    }

    /**
     * Switched to automatic allocation, a workgroup computer that the product sent through DB sync
     * (with its workgroup and CHILD_COMPONENT_ID) goes to the product.
     */
    @Test
    void workgroupComputerIsAllocatedAutomatically() throws Exception {
        ProductServer product = StandInProduct.start();
        DeviceManagementUtil.updateProductIntegrationChanges(3L, StandInProduct.integrationSettings());
        // The current time in milliseconds serves as the event id, and the second event takes the
        // next id, so the two events delivered together stay distinct.
        long eventId = System.currentTimeMillis();
        JSONObject productName = Log360DBSyncTest.column("PRODUCT_NAME", "CalvoDex EventLog Analyzer", null);
        JSONObject workgroupId = Log360DBSyncTest.column("WORKGROUP_ID", "9025", null);
        // The product name, workgroup id and component column objects are shared by both events,
        // which ties the computer row to its workgroup configuration row.
        JSONObject component = Log360DBSyncTest.column("CHILD_COMPONENT_ID", "-1", null);
        JSONObject answer = Log360DBSyncTest.deliver(
                Log360DBSyncTest.event(eventId, "WorkgroupComputerConfiguration", 1, productName, workgroupId, Log360DBSyncTest.column("WORKGROUP_NAME", "WG-DM", null), component),
                Log360DBSyncTest.event(eventId + 1, "WorkgroupComputerDetails", 1, productName, workgroupId, Log360DBSyncTest.column("NAME", "WG-DM-PC1", null),
                        Log360DBSyncTest.column("IPADDRESS", "10.9.0.25", null), component));
        try {
            // Zero failed rows means both sync events were stored. The whole answer is passed as
            // the failure message.
            assertEquals(0, answer.getInt("FAILED_ROWS"), answer.toString());
            // This time, together with the time taken after the switch, brackets the allocation
            // request that Tasks.awaitRun is given.
            long asked = System.currentTimeMillis();
            DeviceManagementUtil.updateAllocationType(3L, true);
            Tasks.awaitRun(Log360Util.getTaskID("AutoAllocationTask"), asked, System.currentTimeMillis());
            assertTrue(product.getState().records("devices").toString().contains("WG-DM-PC1"), product.getState().records("devices").toString());
        } finally {
            // Switched back to manual allocation before the seeded workgroup and device rows are
            // deleted.
            DeviceManagementUtil.updateAllocationType(3L, false);
            ADSLayoutAPITest.sql("DELETE FROM LOG360WorkgroupComputerDetails WHERE WORKGROUP_ID = 9025", "DELETE FROM LOG360WorkgroupConfiguration WHERE WORKGROUP_ID = 9025",
                    "DELETE FROM LOG360Devices WHERE DEVICE_NAME = 'WG-DM-PC1'");
            StandInProduct.stop(product);
        }
    }

    /** A failed allocation is recorded on the device row another product's status names, not on a new one. */
    @Test
    void failedAllocationIsRecordedOnTheKnownDevice() throws Exception {
        // Seeds one known device with a status row for product 2 only, so the status for product 3
        // has to be attached to this existing device.
        ADSLayoutAPITest.sql("INSERT INTO LOG360Devices (DEVICE_NAME, IPADDRESS, CATEGORY_TYPE, CATEGORY_ID) VALUES ('DM-KNOWN', '10.9.0.26', 'WORKGROUP', 9026)",
                "INSERT INTO LOG360DeviceStatus (DEVICE_ID, PRODUCT_ID, STATUS_CODE) SELECT DEVICE_ID, 2, 0 FROM LOG360Devices WHERE DEVICE_NAME = 'DM-KNOWN'");
        try {
            // The device JSON matches the seeded row by name, IP address and workgroup id, and
            // carries the status code to record.
            JSONObject device = new JSONObject().put("name", "DM-KNOWN").put("ipaddress", "10.9.0.26").put("workgroup_id", 9026).put("STATUS_CODE", 5);
            AutoAllocationUtil.addDeviceStatus(3L, new JSONArray().put(device), DeviceManagementConstants.CategoryType.WORKGROUP, 3);

            // A count of exactly one device row shows that the known row was reused instead of a
            // second one being inserted.
            assertEquals("1", TestDb.value("SELECT COUNT(*) FROM LOG360Devices WHERE DEVICE_NAME = 'DM-KNOWN'"));
            // The join finds the product 3 status row on that same device and expects the code
            // sent above.
            assertEquals("5", TestDb.value("SELECT s.STATUS_CODE FROM LOG360DeviceStatus s JOIN LOG360Devices d ON d.DEVICE_ID = s.DEVICE_ID WHERE d.DEVICE_NAME = 'DM-KNOWN' AND s.PRODUCT_ID = 3"));
        } finally {
            ADSLayoutAPITest.sql("DELETE FROM LOG360Devices WHERE DEVICE_NAME = 'DM-KNOWN'");
        }
    }

    /**
     * The STATUS column of the allocation management table, when built with productId 3 in
     * REQUEST_PARAMS, must carry a non-empty list of select options for its search.
     */
    @Test
    void statusChoicesComeWithTheProductIdOfTheRequestParams() throws Exception {
        JSONObject request = new JSONObject().put("selectedStatusFilter", new JSONArray())
                .put("CUSTOM_STRUCTURE", new JSONObject().put("REQUEST_PARAMS", new JSONObject().put("productId", 3)));

        JSONArray columns = ClientTableStructureHandler.getTableStructure(new TableUniqueIdentifier("DEVICE_ALLOCATION_MANAGEMENT_TABLE", Locale.ENGLISH, request)).getJSONArray("COLUMNS");

        // The loop keeps the last column named STATUS. If none exists, status stays null and the
        // final assertion throws a NullPointerException.
        JSONObject status = null;
        for (int i = 0; i < columns.length(); i++) {
            if ("STATUS".equals(columns.getJSONObject(i).optString("COLUMNNAME"))) {
                status = columns.getJSONObject(i);
            }
        }
        assertTrue(status.getJSONObject("SEARCH").getJSONArray("SELECT_OPTIONS").length() > 0);
    }

    /** The add-devices table, from the running server: the model and structure its rows name. */
    @Test
    void unallocatedDomainDevicesShowTheOUOfTheirOwnProduct() throws Exception {
        String ou = "OU=Servers,DC=dm-test,DC=local";
        // These cleanup statements run both before seeding, to clear rows left by an earlier run,
        // and again in the finally block.
        String[] clean = {"DELETE FROM LOG360ComponentDomainMapping WHERE DOMAIN_ID = 9001", "DELETE FROM ADSProductComponents WHERE NAME = 'dm-test'",
                "DELETE FROM LOG360DomainComputerDetails WHERE DOMAIN_ID = 9001", "DELETE FROM LOG360OuContainerGeneralDetails WHERE DOMAIN_ID = 9001"};
        ADSLayoutAPITest.sql(clean);
        // Seeds component 901, named dm-test, for product 3 and maps it to domain 9001. The same
        // OU is stored twice, named differently for product 2 and for product 3, and one product 3
        // computer sits in that OU. An OU name of Servers can therefore only come from the product
        // 3 row.
        ADSLayoutAPITest.sql(
                "INSERT INTO ADSProductComponents (PRODUCT_ID, CHILD_COMPONENT_ID, NAME, STATUS, IS_PARENT_COMPONENT, TYPE) VALUES (3, 901, 'dm-test', TRUE, FALSE, 3)",
                "INSERT INTO LOG360ComponentDomainMapping (COMPONENT_ID, DOMAIN_ID, DOMAIN_NAME, DEFAULT_NAMING_CONTEXT) "
                        + "SELECT COMPONENT_ID, 9001, 'dm-test.local', 'DC=dm-test,DC=local' FROM ADSProductComponents WHERE NAME = 'dm-test'",
                "INSERT INTO LOG360OuContainerGeneralDetails (PRODUCT_ID, DOMAIN_ID, OBJECT_GUID, NAME, DISTINGUISHEDNAME) VALUES (2, 9001, 'ou-2', 'Other product', '" + ou + "')",
                "INSERT INTO LOG360OuContainerGeneralDetails (PRODUCT_ID, DOMAIN_ID, OBJECT_GUID, NAME, DISTINGUISHEDNAME) VALUES (3, 9001, 'ou-3', 'Servers', '" + ou + "')",
                "INSERT INTO LOG360DomainComputerDetails (PRODUCT_ID, DOMAIN_ID, OBJECT_GUID, NAME, OBJECTROOT_DN, OPERATINGSYSTEM, OS_TYPE) VALUES (3, 9001, 'pc-1', 'DM-PC1', '" + ou + "', 'Windows Server', 1)");

        // Asks for the first ten rows together with the table structure. categoryName picks the
        // mapped domain by its domain name.
        JSONObject request = new JSONObject().put("TABLE_NAME", "ADD_DOMAIN_DEVICE_TABLE").put("GET_STRUCTURE", true).put("STARTFROM", 0).put("LIMIT", 10)
                .put("FILTER_QUERY", new JSONObject().put("COL_FILTER", new JSONArray())).put("CUSTOM_STRUCTURE", new JSONObject().put("REQUEST_PARAMS", new JSONObject().put("productId", 3).put("categoryName", "dm-test.local")));
        try {
            // The request JSON is URL-encoded into a single form field and posted to the
            // GetTableData servlet as a logged-in user.
            JSONObject table = ADSLayoutAPITest.post(ADSLayoutAPITest.login(), "/servlet/GetTableData", "request=" + URLEncoder.encode(request.toString(), StandardCharsets.UTF_8));

            // The column at index 2 of the returned structure must be the OU column.
            assertEquals("OU", table.getJSONObject("STRUCTURE").getJSONArray("COLUMNS").getJSONObject(2).getString("COLUMNNAME"));
            JSONObject device = table.getJSONArray("response").getJSONObject(0);
            assertEquals("DM-PC1", device.get("LOG360Devices_DEVICE_NAME"));
            // The OU must carry the product 3 name, not the product 2 name stored for the same
            // distinguished name.
            assertEquals("Servers", device.get("LOG360Devices_OU"));
        } finally {
            ADSLayoutAPITest.sql(clean);
        }
    }
}
