package com.zoho.za.dae.escluster.nodehandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.testsupport.TestDb;
import com.calvodex.testsupport.TestServer;
import com.zoho.za.dae.escluster.ESConstants.ErrorCodes;
import com.zoho.za.dae.escluster.clusterhandler.ESClusterActions;
import com.zoho.za.dae.escluster.clusterhandler.RequestHandler;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A remote Linux node installed over SSH, to this machine's sshd (on port 22, as the handler connects) as the user esnode. */
class LinuxESHandlerTest {

    private static final String USER = "esnode";
    private static final String PASSWORD = "Es-node-7";
    private static final Path NODE_HOME = Paths.get("/home", USER, "ES");
    private static Process sshd;

    @BeforeAll
    static void startSshd() throws Exception {
        // The user is created only when id fails, and its password is set on every run. /run/sshd
        // must exist before OpenSSH's sshd will start.
        shell("id -u " + USER + " || useradd -m -s /bin/sh " + USER + "; echo " + USER + ":" + PASSWORD + " | chpasswd; mkdir -p /run/sshd");
        Path dir = Files.createTempDirectory("sshd");
        // a new host key each run: a node this server has not met before
        Files.deleteIfExists(Paths.get(System.getProperty("server.home"), "conf", "known_hosts"));
        shell("ssh-keygen -q -t ed25519 -N '' -f " + dir.resolve("host_key"));
        // Listens on loopback only, allows password login without PAM, and serves SFTP in-process,
        // so no external sftp-server binary is needed.
        Files.writeString(dir.resolve("sshd_config"), "Port 22\nListenAddress 127.0.0.1\nHostKey " + dir.resolve("host_key")
                + "\nPidFile " + dir.resolve("sshd.pid") + "\nPasswordAuthentication yes\nUsePAM no\nSubsystem sftp internal-sftp\n");
        // -D keeps sshd in the foreground so this Process handle tracks it and destroy stops it;
        // -e sends its log to the inherited stderr.
        sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", dir.resolve("sshd_config").toString()).inheritIO().start();
        // Waits up to 50 tries of 100 ms, or 5 seconds, for the port to accept. After the last
        // try, setup goes on without failing.
        for (int i = 0; i < 50; i++) {
            try (Socket socket = new Socket("127.0.0.1", 22)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopSshd() throws Exception {
        // waitFor after destroy makes sure port 22 is free before the next run.
        sshd.destroy();
        sshd.waitFor();
    }

    /**
     * The node is copied, given its permissions and started; a restart (as a node file update asks for it) runs a new node process;
     * a retry shows its status while it stops and removes the node, then validates again.
     */
    @Test
    void nodeIsInstalledStartedAndRetried() throws Exception {
        TestServer.baseUrl();
        NodeConfiguration prop = node(PASSWORD);
        // A leftover row from an earlier run is removed so addToDatabase can insert the node
        // again.
        TestDb.sql("DELETE FROM ESNodesDetails WHERE NODE_NAME = ?", prop.getNodeName());
        prop.addToDatabase();
        LinuxESHandler handler = new LinuxESHandler();
        // A folder the user owns outside the node home, used to check that deleteNode removes only
        // NODE_HOME.
        Path ownFolder = Files.createDirectories(Paths.get("/home", USER, "test"));
        try {
            JSONObject added = handler.addNode(prop);

            assertEquals("Success", added.getString("Status"), added.toString());
            // Right after addNode, the status must be the one for waiting until the node is live.
            assertEquals("ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive", status(prop));
            assertTrue(Files.readString(NODE_HOME.resolve("config/elasticsearch.yml")).contains("node.name: " + prop.getNodeName()));
            // es.pid in the node home holds the node's process id, and that process must belong to
            // the SSH user.
            long first = Long.parseLong(Files.readString(NODE_HOME.resolve("es.pid")).trim());
            assertEquals(USER, ProcessHandle.of(first).flatMap(p -> p.info().user()).orElse(null), "the node runs as the SSH user");

            // A restart through the cluster actions must end the first process and leave a new
            // one, also owned by the user.
            assertEquals("Success", ESClusterActions.executeAction(RequestHandler.Action.RESTART, prop).getString("Status"));
            long pid = Long.parseLong(Files.readString(NODE_HOME.resolve("es.pid")).trim());
            assertFalse(ProcessHandle.of(first).isPresent());
            assertEquals(USER, ProcessHandle.of(pid).flatMap(p -> p.info().user()).orElse(null));

            List<String> statuses = new CopyOnWriteArrayList<>();
            // Polls STATUS in a tight loop while retryInstallation runs and records only changes,
            // so a short-lived retrying status is not missed. A failed query ends the watcher.
            Thread watcher = new Thread(() -> {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        String current = status(prop);
                        if (statuses.isEmpty() || !Objects.equals(statuses.get(statuses.size() - 1), current)) {
                            statuses.add(current);
                        }
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            watcher.start();
            JSONObject retried = handler.retryInstallation(prop);
            // Interrupt, then join, so the list is complete before the assertions read it.
            watcher.interrupt();
            watcher.join();

            assertTrue(statuses.contains("ads.admin.serchenginemgmt.display.loading_retrying_installation"), statuses.toString());
            assertFalse(ProcessHandle.of(pid).isPresent(), "the old node is stopped");
            // The final status must equal the Message that retryInstallation returned.
            assertEquals(retried.optString("Message"), status(prop));
        } finally {
            // deleteNode sits in finally so the node is removed even when an assertion fails. The
            // checks after it run only when the test body passed.
            handler.deleteNode(prop);
        }
        assertFalse(Files.exists(NODE_HOME));
        assertTrue(Files.exists(ownFolder), "the user's own test folder stays");
        Files.delete(ownFolder);
        // The node's row is gone after deletion, so the query returns null.
        assertNull(status(prop));
    }

    @Test
    void wrongPasswordIsReportedAsAuthenticationFailure() throws Exception {
        // A wrong password gives the AUTHENTICATION_FAILED message, and the correct one gives
        // Success.
        assertEquals(ErrorCodes.getErrorMessage(ErrorCodes.AUTHENTICATION_FAILED), new LinuxESHandler().verifyCredentials(node("wrong")).getString("Message"));
        assertEquals("Success", new LinuxESHandler().verifyCredentials(node(PASSWORD)).getString("Status"));
    }

    private static NodeConfiguration node(String password) throws Exception {
        return new NodeConfiguration("127.0.0.1", USER, password, "Linux", "", "/", "9310", CommonUtil.getProductName(), "127.0.0.1", "9399", "256m");
    }

    private static String status(NodeConfiguration prop) throws Exception {
        return TestDb.value("SELECT STATUS FROM ESNodesDetails WHERE NODE_NAME = ?", prop.getNodeName());
    }

    private static void shell(String command) throws Exception {
        // The exit status is ignored, which the "id -u || useradd" command relies on: a missing
        // user must not stop setup.
        new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor();
    }
}
