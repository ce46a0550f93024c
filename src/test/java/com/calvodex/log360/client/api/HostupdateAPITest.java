/*
 * Tests that a license code reported by integrated product 3 is stored on the hosts that carry its
 * sequence number. A host row for 'hu-host' is inserted with PRODUCT_SEQ_NUMBER set to
 * StandInProduct.SEQUENCE_ID. updateLicenseCode is then posted without login, and LICENSE_CODE is
 * read back through DataAccess. Cleanup deletes the host row and product 3's ADSProductDetails
 * rows.
 */
package com.calvodex.log360.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.calvodex.ads.fw.dashboard.ADSLayoutAPITest;
import com.calvodex.testsupport.StandInProduct;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

class HostupdateAPITest {

    /** An integrated product reports the licence code of its hosts: the hosts of its sequence number get it. */
    @Test
    void productsLicenceCodeIsStoredForItsHosts() throws Exception {
        StandInProduct.integrate();
        // Deleting first keeps a leftover 'hu-host' row from an earlier run from giving a second
        // match for the insert.
        ADSLayoutAPITest.sql("DELETE FROM ADSHostDetails WHERE HOST_NAME = 'hu-host'",
                "INSERT INTO ADSHostDetails (HOST_NAME, PRODUCT_SEQ_NUMBER) VALUES ('hu-host', '" + StandInProduct.SEQUENCE_ID + "')");
        Criteria host = new Criteria(Column.getColumn("ADSHostDetails", "HOST_NAME"), "hu-host", QueryConstants.EQUAL);
        try {
            // Posted with a session-less client. The product identifies itself by PRODUCT_NAME and
            // SEQUENCE_ID, and hosts are matched on that sequence number.
            ADSLayoutAPITest.post(HttpClient.newHttpClient(), "/RestAPI/WC/HostupdateAPI?mTCall=updateLicenseCode",
                    "PRODUCT_NAME=CalvoDex+EventLog+Analyzer&SEQUENCE_ID=" + StandInProduct.SEQUENCE_ID + "&LICENSE_CODE=L-42");

            assertEquals("L-42", DataAccess.get("ADSHostDetails", host).getFirstValue("ADSHostDetails", "LICENSE_CODE"));
        } finally {
            // Reuses the HOST_NAME criteria to remove the inserted row.
            DataAccess.delete(host);
            ADSLayoutAPITest.sql("DELETE FROM ADSProductDetails WHERE PRODUCT_ID = 3");
        }
    }
}
