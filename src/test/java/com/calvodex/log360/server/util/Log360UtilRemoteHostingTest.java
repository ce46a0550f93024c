/*
 * Checks that Log360Util.isRemotelyHostedProduct, asked by product name or by product id, follows
 * the IS_REMOTELY_HOSTED column of the ADSProductDetails row for product 5. With no row it is
 * false, with a row stored unmarked it is false, and after that same row is updated to marked it
 * is true. The row is deleted both before and after, so each run starts and ends with no
 * integration for product 5.
 */
package com.calvodex.log360.server.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import org.junit.jupiter.api.Test;

class Log360UtilRemoteHostingTest {

    /**
     * Product id of the test row; the assertions expect the name "CalvoDex Office365 Manager Plus"
     * to resolve to this id.
     */
    private static final Long O365 = 5L;

    /** A product is remotely hosted only when its integration is marked so, by name or by id. */
    @Test
    void remotelyHostedOnlyWhenItsIntegrationIsMarkedSo() throws Exception {
        Criteria details = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), O365, QueryConstants.EQUAL);
        // Removes a row left by an earlier run, so the first assertion sees no integration at all.
        DataAccess.delete(details);
        try {
            assertFalse(Log360Util.isRemotelyHostedProduct("CalvoDex Office365 Manager Plus"));
            WritableDataObject integration = new WritableDataObject();
            Row row = new Row("ADSProductDetails");
            row.set("PRODUCT_ID", O365);
            row.set("HOST", "o365.example.org");
            row.set("IS_REMOTELY_HOSTED", false);
            integration.addRow(row);
            DataAccess.add(integration);
            assertFalse(Log360Util.isRemotelyHostedProduct(O365));
            // Reads the stored row back and updates it, so the mark lands on the same row instead
            // of a second insert for the product.
            var stored = DataAccess.get("ADSProductDetails", details);
            Row marked = stored.getFirstRow("ADSProductDetails");
            marked.set("IS_REMOTELY_HOSTED", true);
            stored.updateRow(marked);
            DataAccess.update(stored);
            assertTrue(Log360Util.isRemotelyHostedProduct("CalvoDex Office365 Manager Plus"));
            assertTrue(Log360Util.isRemotelyHostedProduct(O365));
            // Another product's name stays false while product 5 is marked.
            assertFalse(Log360Util.isRemotelyHostedProduct("CalvoDex EventLog Analyzer"));
        } finally {
            DataAccess.delete(details);
        }
    }
}
