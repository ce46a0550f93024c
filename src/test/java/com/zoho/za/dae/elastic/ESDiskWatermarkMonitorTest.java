package com.zoho.za.dae.elastic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.testsupport.TestDb;
import com.calvodex.testsupport.TestServer;
import com.calvodex.testsupport.WebLogin;

import org.junit.jupiter.api.Test;

class ESDiskWatermarkMonitorTest {

    private static final String FLOOD_STAGE = "UPDATE ESClusterSettings SET VALUE = ? WHERE SETTING_NAME = 'cluster.routing.allocation.disk.watermark.floodstage'";

    private static String notifications() throws Exception {
        return WebLogin.admin().post("/RestAPI/WC/HomeActionAPI?mTCall=getGlobalDetails", "").body();
    }

    /** A node with no more free space than the flood stage is full: all full stops indexing and the admin is told; room again clears it. */
    @Test
    void aNodeAtTheFloodStageIsFullUntilItHasRoomAgain() throws Exception {
        TestServer.baseUrl();
        try {
            TestDb.sql(FLOOD_STAGE, "1000000gb");
            assertTrue(ESDiskWatermarkMonitor.areAllNodesFull());
            assertTrue(notifications().contains("The disks of the search engine nodes [LOG360-localhost] are full."), notifications());
        } finally {
            TestDb.sql(FLOOD_STAGE, "1gb");
        }
        assertFalse(ESDiskWatermarkMonitor.areAllNodesFull());
        assertFalse(notifications().contains("The disks of the search engine nodes"));
    }
}
