/*
 * Integrates product 3, adds two computers of product 3 in domain 9301 to the domain computer
 * table, and checks that the notifications returned by getGlobalDetails report unallocated devices
 * for that product.
 */
package com.calvodex.log360.server.notifications;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.dashboard.ADSLayoutAPITest;
import com.calvodex.testsupport.StandInProduct;

import org.junit.jupiter.api.Test;

class UnallocatedDevicesNotifierTest {

    /** Computers that EventLog Analyzer's domain holds and no component has: the admin is told how many. */
    @Test
    void unallocatedDevicesOfAnIntegratedProductAreNotified() throws Exception {
        // Product 3 must be integrated for the notification to appear; the finally block removes
        // its ADSProductDetails row again.
        StandInProduct.integrate();
        // The delete runs before the insert in the same call, so rows left by a failed run cannot
        // add to the count.
        ADSLayoutAPITest.sql("DELETE FROM LOG360DomainComputerDetails WHERE DOMAIN_ID = 9301",
                "INSERT INTO LOG360DomainComputerDetails (PRODUCT_ID, DOMAIN_ID, OBJECT_GUID, NAME, OPERATINGSYSTEM, OS_TYPE) VALUES "
                        + "(3, 9301, 'un-1', 'UN-PC1', 'Windows 10', 1), (3, 9301, 'un-2', 'UN-PC2', 'Windows 11', 1)");
        try {
            String notifications = ADSLayoutAPITest.post(ADSLayoutAPITest.login(), "/RestAPI/WC/HomeActionAPI?mTCall=getGlobalDetails", "").getJSONArray("NOTIFICATIONS").toString();

            // The number of devices is not matched, only the message text, so other rows in the
            // table do not break the check.
            assertTrue(notifications.contains(" devices of EventLog Analyzer are not allocated to any component."), notifications);
        } finally {
            ADSLayoutAPITest.sql("DELETE FROM LOG360DomainComputerDetails WHERE DOMAIN_ID = 9301", "DELETE FROM ADSProductDetails WHERE PRODUCT_ID = 3");
        }
    }
}
