package com.calvodex.log360.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.startup.util.ServerHandler;
import com.calvodex.log360.server.devicemanagement.DeviceManagementUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.standin.product.ProductServer;
import com.calvodex.testsupport.StandInProduct;
import com.calvodex.testsupport.TestDb;
import com.calvodex.testsupport.TestServer;
import com.calvodex.testsupport.WebLogin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class IntegrationSettingsAPITest {

    /** With the product's login, this server's details reach the product; with a wrong one, the product's refusal comes back. */
    @Test
    void serversDetailsArePushedToTheProduct() throws Exception {
        ProductServer product = StandInProduct.start();
        try {
            JSONObject settings = new JSONObject().put("PRODUCT_ID", 3L).put("PROTOCOL", "http").put("HOST", "127.0.0.1").put("PORT", product.getState().setting("port"))
                    .put("CONTEXT", "").put("UPDATE_TYPE", "update").put("USERNAME", "admin");
            // A copy of the settings is made for the wrong password, so the original stays free of
            // it until the right one is added. The refusal surfaces as an exception whose message
            // is JSON.
            Exception refused = assertThrows(Exception.class,
                    () -> IntegrationSettingsAPI.updateProductDetails(new JSONObject(settings.toString()).put("PASSWORD", "wrong")));
            assertEquals("ads.admin.integration_settings.message.failed_integrate", new JSONObject(refused.getMessage()).getString("STATUS_MESSAGE"));

            IntegrationSettingsAPI.updateProductDetails(settings.put("PASSWORD", "admin"));

            JSONObject parent = product.getState().records("parents").getJSONObject("CalvoDex Log360");
            assertEquals(String.valueOf(ServerHandler.getWebServerPort()), parent.getString("PORT"));
        } finally {
            StandInProduct.stop(product);
            // DB-sync subscription and distribution for product 3 are reset whether or not the
            // assertions passed.
            DBSyncModulesContainer.resetSubscription(new ArrayList<>(List.of(3L)));
            DBSyncModulesContainer.resetDistribution(new ArrayList<>(List.of(3L)));
        }
    }

    /**
     * The README's save of the stand-in makes the product's component (enabled, as the product is)
     * and its reports tab from its report tree; a save that finds another build asks for the users'
     * tabs to be rebuilt; its removal turns the product's IP restriction off.
     */
    @Test
    void savedProductGetsItsComponentAndReportsTab() throws Exception {
        TestServer.baseUrl();
        ProductServer product = new ProductServer(StandInProduct.settings());
        product.start();
        try {
            assertEquals("success", new JSONObject(WebLogin.admin().post("/RestAPI/WC/IntegrationSettingsAPI?mTCall=save", StandInProduct.saveForm()).body()).get("integrationStatus"));
            // The parent component row for product 3 must exist with STATUS "t".
            assertEquals("t", TestDb.value("SELECT STATUS FROM ADSProductComponents WHERE PRODUCT_ID = 3 AND IS_PARENT_COMPONENT"));
            JSONArray tabs = new JSONArray(WebLogin.admin().post("/RestAPI/WC/Reports?mTCall=getReportsDetails", "params=%7B%22productId%22%3A3%7D").body());
            assertEquals(3, tabs.getJSONObject(0).getJSONArray("REPORTS").length());
            product.stop();
            product = new ProductServer(StandInProduct.settings("build.number=13001"));
            product.start();
            // Each "=save" in the form becomes "=update", so the same form sends an update to the
            // new build.
            WebLogin.admin().post("/RestAPI/WC/IntegrationSettingsAPI?mTCall=save", StandInProduct.saveForm().replace("=save", "=update"));
            // Seeing another build stores REPOPULATE_REPORTS as "true" for product 3.
            assertEquals("true", CommonUtil.getProductParamValue(3L, "REPOPULATE_REPORTS"));
            // Removing the integration turns the product's IP restriction off.
            WebLogin.admin().post("/RestAPI/WC/RemoveIntegrationAPI", "PRODUCT_NAME=CalvoDex+EventLog+Analyzer");
            assertFalse(product.getState().records("ipRestriction").getBoolean("IS_ENABLED"));
        } finally {
            // A second removal here ensures the integration is gone even when an earlier assertion
            // failed.
            WebLogin.admin().post("/RestAPI/WC/RemoveIntegrationAPI", "PRODUCT_NAME=CalvoDex+EventLog+Analyzer");
            product.stop();
            // Drops the build-number and repopulate params that the saves stored.
            TestDb.sql("DELETE FROM ADSProductParams WHERE PRODUCT_ID = 3 AND PARAM_NAME IN ('PRODUCT_BUILD_NO', 'REPOPULATE_REPORTS')");
            DBSyncModulesContainer.resetSubscription(new ArrayList<>(List.of(3L)));
            DBSyncModulesContainer.resetDistribution(new ArrayList<>(List.of(3L)));
        }
    }

    /** The probe asks the product whether it is distributed; device allocation keeps the answer; false once the product cannot be asked. */
    @Test
    void distributedServerIsToldByTheProduct() throws Exception {
        ProductServer product = StandInProduct.start("distributed=true");
        Criteria ela = new Criteria(Column.getColumn("LOG360DeviceAllocationSettings", "PRODUCT_ID"), 3L, QueryConstants.EQUAL);
        try {
            assertTrue(IntegrationSettingsAPI.isServerDistributed(3L));
            // Device allocation stores the probe's answer as HAS_CHILD_COMPONENTS.
            DeviceManagementUtil.updateProductIntegrationChanges(3L, StandInProduct.integrationSettings());
            assertEquals(true, DataAccess.get("LOG360DeviceAllocationSettings", ela).getFirstValue("LOG360DeviceAllocationSettings", "HAS_CHILD_COMPONENTS"));
        } finally {
            StandInProduct.stop(product);
            DeviceManagementUtil.updateProductIntegrationChanges(3L, StandInProduct.integrationSettings());
        }
        // With the product down the probe answers false, and the row refreshed in the finally
        // block holds false too.
        assertFalse(IntegrationSettingsAPI.isServerDistributed(3L));
        assertEquals(false, DataAccess.get("LOG360DeviceAllocationSettings", ela).getFirstValue("LOG360DeviceAllocationSettings", "HAS_CHILD_COMPONENTS"));
    }
}
