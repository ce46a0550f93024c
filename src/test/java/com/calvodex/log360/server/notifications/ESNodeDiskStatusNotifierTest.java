/*
 * Sets the flood-stage watermark stored in the database so high that every node counts as full. It
 * then checks both the disk monitor and the notifications returned by getGlobalDetails. After
 * restoring the setting, it checks that both clear.
 */
package com.calvodex.log360.server.notifications;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.dashboard.ADSLayoutAPITest;
import com.calvodex.testsupport.TestServer;
import com.zoho.za.dae.elastic.ESDiskWatermarkMonitor;
import com.zoho.za.dae.utils.ESClusterUtil;

import org.junit.jupiter.api.Test;

class ESNodeDiskStatusNotifierTest {

    /**
     * The cluster setting whose stored value the test swaps out and then restores.
     */
    private static final String FLOOD_STAGE = "cluster.routing.allocation.disk.watermark.floodstage";

    private static String notifications() throws Exception {
        return ADSLayoutAPITest.post(ADSLayoutAPITest.login(), "/RestAPI/WC/HomeActionAPI?mTCall=getGlobalDetails", "").getJSONArray("NOTIFICATIONS").toString();
    }

    /** While the node's free space is under the flood stage, the admin is told its disk is full; not once it is above. */
    @Test
    void aNodeUnderTheFloodStageIsNotified() throws Exception {
        TestServer.baseUrl();
        String floodStage = ESClusterUtil.getSettingValue(FLOOD_STAGE);
        // No disk has 1000000gb free, so any node is under this threshold.
        ESClusterUtil.updateSettingInDB(FLOOD_STAGE, "1000000gb");
        try {
            assertTrue(ESDiskWatermarkMonitor.isAnyNodeFull());
            String full = notifications();
            // Node names vary, so only the text around the bracketed list is matched; the full
            // JSON is passed as the failure message.
            assertTrue(full.contains("The disks of the search engine nodes [") && full.contains("] are full."), full);
        } finally {
            // Restored in finally so a failed assertion cannot leave the cluster flagged as full.
            ESClusterUtil.updateSettingInDB(FLOOD_STAGE, floodStage);
        }
        // These checks run after the restore, outside the try, so they see the original watermark.
        assertFalse(ESDiskWatermarkMonitor.isAnyNodeFull());
        assertFalse(notifications().contains("search engine nodes"));
    }
}
