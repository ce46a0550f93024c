package com.zoho.za.dae.escluster.nodehandler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.testsupport.TestDb;
import com.calvodex.testsupport.TestServer;
import com.zoho.za.dae.utils.ElasticUtils;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class NodeUpgradeFileHandlerTest {

    private static final String NODE = "INSERT INTO ESNodesDetails (NODE_NAME, HOST_NAME, USER_NAME, PASSWORD, OS, IP, DIRECTORY, STATUS, PRODUCTNAME, ISMASTER)"
            + " VALUES (?, '127.0.0.2', 'nobody', 'x', 'Linux', '127.0.0.2', '/tmp/upgrade-node', 'ads.admin.serchenginemgmt.display.active', 'CalvoDex Log360', FALSE)";

    /**
     * The server's start queues the node script update (build 5538); its run hands the files to the handler of each
     * remote node below that build: one it cannot reach is marked as failed, one already at the build is left alone.
     */
    @Test
    void nodesBelowTheBuildGetTheFilesAndAFailedCopyIsMarked() throws Exception {
        TestServer.baseUrl();
        ElasticUtils.waitForESRecovery();
        TestDb.sql("DELETE FROM ESNodesDetails WHERE NODE_NAME IN ('upgrade-old', 'upgrade-current')");
        // Added as LinuxESHandler adds a node: no update version given.
        TestDb.sql(NODE, "upgrade-old");
        TestDb.sql(NODE, "upgrade-current");
        TestDb.sql("UPDATE ESNodesDetails SET NODE_UPDATE_VERSION = 5538 WHERE NODE_NAME = 'upgrade-current'");
        try {
            Method scheduledRun = NodeUpgradeFileHandler.class.getDeclaredMethod("executeRequests");
            scheduledRun.setAccessible(true);
            scheduledRun.invoke(null);

            assertEquals("ads.admin.serchenginemgmt.display.failed_errorupgradingservice",
                    TestDb.value("SELECT STATUS FROM ESNodesDetails WHERE NODE_NAME = 'upgrade-old'"));
            assertEquals("0", TestDb.value("SELECT NODE_UPDATE_VERSION FROM ESNodesDetails WHERE NODE_NAME = 'upgrade-old'"));
            assertEquals("ads.admin.serchenginemgmt.display.active", TestDb.value("SELECT STATUS FROM ESNodesDetails WHERE NODE_NAME = 'upgrade-current'"));
        } finally {
            TestDb.sql("DELETE FROM ESNodesDetails WHERE NODE_NAME IN ('upgrade-old', 'upgrade-current')");
        }
    }
}
