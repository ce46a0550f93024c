/*
 * Tests the allocation-policy endpoints through DeviceAllocationAPITest.call. One test gives
 * component 9603 its own device limit of 50, starting from policy 1. It reads that limit back
 * under the new policy id and resets the policy in finally, expecting id 1 again. The other starts
 * a StandInProduct, switches inherited device sync on for product 3 and reads the setting back.
 */
package com.calvodex.log360.client.admin.devicemanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.dashboard.ADSLayoutAPITest;
import com.calvodex.standin.product.ProductServer;
import com.calvodex.testsupport.StandInProduct;

import java.net.http.HttpClient;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AllocationPoliciesAPITest {

    /** A component's own device limit replaces the default policy until it is reset to the default again. */
    @Test
    void componentPolicyIsUpdatedAndResetToTheDefault() throws Exception {
        HttpClient admin = ADSLayoutAPITest.login();
        // Updating default policy 1 for a single component returns a different newPolicyId, which
        // the rest of the test uses in place of 1.
        JSONObject updated = DeviceAllocationAPITest.call(admin, "AllocationPoliciesAPI?mTCall=updatePolicy", new JSONObject().put("policyId", 1).put("deviceCountLimit", 50)
                .put("selectedObjects", new JSONObject()).put("componentId", 9603).put("is_mapping_enabled", false).put("IS_DEVICE_COUNT_ENABLED", true).put("IS_EXCLUDE_CHILD", new JSONObject()));
        // Captured before the try so that finally can reset this exact policy even when the
        // read-back assertion fails.
        long policyId = updated.getLong("newPolicyId");
        try {
            JSONObject policy = DeviceAllocationAPITest.call(admin, "AllocationPoliciesAPI?mTCall=getPolicyDetails", new JSONObject().put("productId", 3).put("policyId", policyId).put("componentId", 9603));
            assertEquals(50, policy.getJSONObject("policyData").getInt("DEVICE_COUNT_LIMIT"));
        } finally {
            JSONObject reset = DeviceAllocationAPITest.call(admin, "AllocationPoliciesAPI?mTCall=resetPolicy", new JSONObject().put("policyId", policyId));
            // Resetting returns the component to default policy 1. If this assertion throws, its
            // error replaces any failure raised in the try block.
            assertEquals(1, reset.getLong("newPolicyId"));
        }
    }

    /** Inheriting devices from the other products is switched in the product and read back from it. */
    @Test
    void inheritedDeviceSyncIsSwitchedInTheProduct() throws Exception {
        // The product must be running, because the switch is applied in the product and read back
        // from it.
        ProductServer product = StandInProduct.start();
        try {
            HttpClient admin = ADSLayoutAPITest.login();
            JSONObject switched = DeviceAllocationAPITest.call(admin, "AllocationPoliciesAPI?mTCall=updateInheritedDeviceSyncSettings", new JSONObject().put("productId", 3).put("IS_ENABLED", true));
            // STATUS_CLASS "success" is the answer's marker that the switch was accepted.
            assertEquals("success", switched.getString("STATUS_CLASS"));
            assertTrue(DeviceAllocationAPITest.call(admin, "AllocationPoliciesAPI?mTCall=getInheritedDeviceSyncSettings", new JSONObject().put("productId", 3)).getBoolean("IS_INHERITED_DEVICE_SYNC_ENABLED"));
        } finally {
            // Runs even if a call fails, so the started product never outlives the test.
            StandInProduct.stop(product);
        }
    }
}
