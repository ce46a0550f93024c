/*
 * Checks that the scheduled client licence expiry task, run on demand, finishes but leaves an
 * expired sub-licence row in place. The test writes the row straight into
 * FwMSSPClientLicenseDetails and triggers the task through the test scheduler. It then reads the
 * row back by client id and deletes it in a finally block.
 */
package com.calvodex.ads.fw.onpremise.mssp.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.testsupport.Tasks;

import org.junit.jupiter.api.Test;

class ClientLicenseExpiryTaskTest {

    @Test
    void expiredSubLicenceStaysWhenItCannotBeDisabled() throws Exception {
        // The nanosecond clock modulo one billion gives a client id from 0 to 999999999 that is
        // unlikely to clash with rows from other runs.
        long clientId = System.nanoTime() % 1000000000L;
        Row details = new Row("FwMSSPClientLicenseDetails");
        details.set("CLIENT_ID", clientId);
        details.set("LICENSE_ID", "4711");
        // One day (86400000 ms) before now, so the sub-licence has already expired when the task
        // runs.
        details.set("EXPIRY_DATE", System.currentTimeMillis() - 86400000L);
        DataObject rows = DataAccess.constructDataObject();
        rows.addRow(details);
        DataAccess.add(rows);
        Criteria client = new Criteria(Column.getColumn("FwMSSPClientLicenseDetails", "CLIENT_ID"), clientId, QueryConstants.EQUAL);
        try {
            assertTrue(Tasks.runNow("ClientLicenseExpiryTask"));
            // The row is still there with its licence id unchanged.
            assertEquals("4711", DataAccess.get("FwMSSPClientLicenseDetails", client).getFirstRow("FwMSSPClientLicenseDetails").get("LICENSE_ID"));
        } finally {
            // Deleting by the same criteria removes the row even when an assertion failed.
            DataAccess.delete(client);
        }
    }
}
