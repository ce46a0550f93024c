/*
 * Tests device allocation for product 3 against a live server. The package-level call helper, also
 * used by AllocationPoliciesAPITest, wraps a JSON parameter object into one form field and posts
 * it to a /RestAPI/WC action. The tests cover three flows: adding, retrying and deleting devices
 * while checking the product's own device records; switching the allocation mode on and back off;
 * and storing a device status reported by the product, then listing its domain among the
 * categories.
 */
package com.calvodex.log360.client.admin.devicemanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.dashboard.ADSLayoutAPITest;
import com.calvodex.standin.product.ProductServer;
import com.calvodex.testsupport.StandInProduct;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Device allocation of EventLog Analyzer (the stand-in), from the running server. */
class DeviceAllocationAPITest {

    /**
     * Sends the JSON as a single form field "params", URL-encoded as UTF-8, and appends the action
     * (with its mTCall query) to /RestAPI/WC/. For example, {"productId":3} is sent as
     * params=%7B%22productId%22%3A3%7D.
     */
    static JSONObject call(HttpClient admin, String action, JSONObject params) throws Exception {
        return ADSLayoutAPITest.post(admin, "/RestAPI/WC/" + action, "params=" + URLEncoder.encode(params.toString(), StandardCharsets.UTF_8));
    }

    /** The admin adds two devices to a component of the product, retries one and deletes the other; the product keeps what is left. */
    @Test
    void devicesAreAddedRetriedAndDeletedInTheProduct() throws Exception {
        ProductServer product = StandInProduct.start();
        try {
            HttpClient admin = ADSLayoutAPITest.login();
            // Holds the shared parameters; put changes this object in place, so the addDevice call
            // below also carries deviceIds.
            JSONObject devices = new JSONObject().put("productId", 3).put("categoryName", "da.local").put("categoryType", "DOMAIN").put("componentId", 3);
            // org.json turns the String array into a JSON array. Two new ids give a DEVICE_COUNT
            // of 2.
            assertEquals(2, call(admin, "DeviceAllocationAPI?mTCall=addDevice", devices.put("deviceIds", new String[] {"DA-1", "DA-2"})).getInt("DEVICE_COUNT"));
            assertEquals(1, call(admin, "DeviceAllocationAPI?mTCall=retryAddDevice", new JSONObject().put("productId", 3).put("deviceId", "DA-1")).getInt("DEVICE_COUNT"));
            // After DA-2 is deleted, DA-1 is the one device left, so the count is 1.
            assertEquals(1, call(admin, "DeviceAllocationAPI?mTCall=deleteDevice", new JSONObject().put("productId", 3).put("deviceIds", new String[] {"DA-2"})).getInt("DEVICE_COUNT"));

            // The product keys its device records as componentId:deviceId. A key set printing as
            // [3:DA-1] shows only DA-1, under component 3, survives.
            assertEquals("[3:DA-1]", product.getState().records("devices").keySet().toString());
        } finally {
            StandInProduct.stop(product);
        }
    }

    /** Switching the product to automatic allocation and back is reported by the status call; the tabs show it integrated. */
    @Test
    void allocationModeIsSwitchedForAnIntegratedProduct() throws Exception {
        // The product is integrated but not started; this flow needs only the server's own
        // records. Cleanup deletes product 3's ADSProductDetails rows.
        StandInProduct.integrate();
        try {
            HttpClient admin = ADSLayoutAPITest.login();
            JSONObject product = new JSONObject().put("productId", 3);
            // The first entry of TABS belongs to the integrated product, so its IS_INTEGRATED flag
            // is checked.
            assertTrue(call(admin, "DeviceAllocationAPI?mTCall=getTabs", new JSONObject()).getJSONArray("TABS").getJSONObject(0).getBoolean("IS_INTEGRATED"));
            try {
                // Copies product before adding "action", so the shared product object stays
                // {"productId":3} for the status calls.
                call(admin, "DeviceAllocationAPI?mTCall=setAllocationType", new JSONObject(product.toString()).put("action", true));
                assertTrue(call(admin, "DeviceAllocationAPI?mTCall=getAutoAllocationStatus", product).getBoolean("IS_ENABLED"));
            } finally {
                // The inner finally switches allocation back to manual even when the enabled check
                // fails; the assertion after it then confirms the revert.
                call(admin, "DeviceAllocationAPI?mTCall=setAllocationType", new JSONObject(product.toString()).put("action", false));
            }
            assertFalse(call(admin, "DeviceAllocationAPI?mTCall=getAutoAllocationStatus", product).getBoolean("IS_ENABLED"));
        } finally {
            ADSLayoutAPITest.sql("DELETE FROM ADSProductDetails WHERE PRODUCT_ID = 3");
        }
    }

    /** A device the product reports is kept with its status; its domain becomes a category of the product. */
    @Test
    void reportedDeviceStatusIsKeptAndItsDomainListed() throws Exception {
        // Starts the product with the setting domains=ds.local, which is the domain the reported
        // device uses.
        ProductServer product = StandInProduct.start("domains=ds.local");
        try {
            HttpClient admin = ADSLayoutAPITest.login();
            JSONObject stored = call(admin, "DeviceAllocationAPI?mTCall=updateDeviceStatus", new JSONObject().put("OPERATION", 1).put("PRODUCT_ID", 3)
                    .put("DEVICE_NAME", "DS-PC").put("CATEGORY_TYPE", "DOMAIN").put("CATEGORY_NAME", "ds.local").put("STATUS_CODE", 0));
            assertTrue(stored.getBoolean("STATUS"));

            String categories = call(admin, "DeviceAllocationAPI?mTCall=getCategories", new JSONObject().put("productId", 3)).toString();
            // Matches the exact serialized text, so it depends on SERVER_VALUE being written
            // before CLIENT_VALUE. The full list is printed on failure.
            assertTrue(categories.contains("{\"SERVER_VALUE\":\"ds.local\",\"CLIENT_VALUE\":\"DS\"}"), categories);
        } finally {
            StandInProduct.stop(product);
            // Removes the device row the status call stored. The product is stopped first.
            ADSLayoutAPITest.sql("DELETE FROM LOG360Devices WHERE DEVICE_NAME = 'DS-PC'");
        }
    }
}
