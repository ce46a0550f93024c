/*
 * Checks that switching a product to automatic allocation runs AutoAllocationTask, and that the
 * task records allocation figures in METrackerDeviceAllocation. The test builds a temporary
 * product with a nanoTime id, an allocation settings row naming DefaultAutoAllocationHandler, and
 * two devices that each have a status row for that product. All of these rows are added through a
 * single DataObject. The finally block deletes the tracker row, the devices (matched by name
 * suffix) and the product row.
 */
package com.calvodex.log360.server.devicemanagement.autoallocation.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.log360.server.devicemanagement.DeviceManagementUtil;
import com.calvodex.log360.server.util.Log360Util;
import com.calvodex.testsupport.Tasks;

import org.junit.jupiter.api.Test;

class AutoAllocationTaskTest {

    @Test
    void switchingToAutomaticRunsTheTaskWhichReportsTheDeviceCounts() throws Exception {
        long productId = System.nanoTime();
        DataObject setup = DataAccess.constructDataObject();
        setup.addRow(row("ADSProducts", "PRODUCT_ID", productId, "PRODUCT_NAME", "Test product " + productId));
        setup.addRow(row("LOG360DeviceAllocationSettings", "PRODUCT_ID", productId, "IS_SUPPORTED", true,
                "HANDLER_CLASS", "com.calvodex.log360.server.devicemanagement.autoallocation.DefaultAutoAllocationHandler"));
        for (int i = 0; i < 2; i++) {
            // Each device name ends in -productId, so the LIKE pattern *-productId in the finally
            // block finds these devices.
            Row device = row("LOG360Devices", "DEVICE_NAME", "pc" + i + "-" + productId, "CATEGORY_TYPE", "DOMAIN");
            setup.addRow(device);
            // The status row takes its DEVICE_ID from the device row before either row is stored.
            // Both rows go in with the single DataAccess.add call below.
            setup.addRow(row("LOG360DeviceStatus", "DEVICE_ID", device.get("DEVICE_ID"), "PRODUCT_ID", productId, "STATUS_CODE", 0L));
        }
        DataAccess.add(setup);
        try {
            long asked = System.currentTimeMillis();
            DeviceManagementUtil.updateAllocationType(productId, true);
            Tasks.awaitRun(Log360Util.getTaskID("AutoAllocationTask"), asked, System.currentTimeMillis());

            Row counts = DataAccess.get("METrackerDeviceAllocation", new Criteria(Column.getColumn("METrackerDeviceAllocation", "PRODUCT_ID"),
                    productId, QueryConstants.EQUAL)).getFirstRow("METrackerDeviceAllocation");
            // Both devices have a status row for the product, so the task reports 2 allocated out
            // of 2 in total.
            assertEquals(true, counts.get("DEVICE_ALLOCATION_ENABLED"));
            assertEquals(2L, counts.get("ALLOCATED_DEVICE_COUNT"));
            assertEquals(2L, counts.get("TOTAL_DEVICE_COUNT"));
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("METrackerDeviceAllocation", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("LOG360Devices", "DEVICE_NAME"), "*-" + productId, QueryConstants.LIKE));
            DataAccess.delete(new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
        }
    }

    /**
     * Builds a Row from alternating column names and values, taking pairs at indexes 0 and 1, 2
     * and 3, and so on. An odd argument count throws ArrayIndexOutOfBoundsException when the last
     * name has no value after it.
     */
    private static Row row(String table, Object... columnsAndValues) {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return row;
    }
}
