/*
 * Takes the server's node away and waits for it to come back. The test deletes the es.anchor file
 * in the node folder and destroys every process whose command line names ESWrapperManager with
 * this node home. It then polls once a second for up to 180 seconds until the anchor exists again,
 * the node reports running and the client is connected. Finally, it asks cluster health for the
 * cluster name.
 */
package com.zoho.za.dae.escluster.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.testsupport.TestServer;
import com.zoho.za.dae.elastic.Elasticsearch;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.utils.DAEUtils;

import java.io.File;

import org.junit.jupiter.api.Test;

class NodeConnectionHandlerTest {

    /** The server's node goes away (its JVM ends, its anchor is gone): the lost connection restarts it (node.type esprocess) and the client connects again. */
    @Test
    void aLostNodeIsRestartedAndReconnected() throws Exception {
        TestServer.baseUrl();
        File anchor = new File(DAEUtils.daEfolderPath, "es.anchor");
        // The canonical form of the folder is used to match the -Des.path.home value on process
        // command lines.
        String esHome = new File(DAEUtils.daEfolderPath).getCanonicalPath();
        // The anchor must exist and be deletable, or the later check for its return would prove
        // nothing.
        assertTrue(anchor.delete());
        ProcessHandle.allProcesses()
                .filter(p -> p.info().commandLine().filter(c -> c.contains("ESWrapperManager") && c.contains("-Des.path.home=" + esHome)).isPresent())
                .forEach(ProcessHandle::destroy);

        long deadline = System.currentTimeMillis() + 180_000;
        while (!(anchor.exists() && Elasticsearch.isESRunnig() && Elasticsearch.isClientConnected()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(1000);
        }
        // The conditions are checked again after the loop, because the loop also ends when the
        // deadline passes.
        assertTrue(anchor.exists() && Elasticsearch.isESRunnig() && Elasticsearch.isClientConnected(), "the node is not back");
        assertEquals("dae-cluster", Node.getClient().admin().cluster().prepareHealth().get().getClusterName());
    }
}
