/*
 * Tests the native handler's SEND_SNMP_TRAP operation against a real snmptrapd. One test starts
 * the daemon on a free local UDP port, sends a trap through NativeHandler.invoke and polls the
 * daemon's log for the message. The other checks that an empty message gives FALSE and an unknown
 * operation name gives null.
 */
package com.calvodex.adk.fw.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class NativeHandlerTest {

    /**
     * The destination is host:port, and the OID is fixed; both tests build their input here.
     */
    private static HashMap<String, Object> trap(String destination, String message) {
        HashMap<String, Object> input = new HashMap<>();
        input.put("destinationDevice", destination);
        input.put("oidStr", "1.3.6.1.4.1.99999.7.1");
        input.put("message", message);
        return input;
    }

    /** The SNMP action named in NativeActionsLoader sends a trap that snmptrapd on this machine receives. */
    @Test
    void snmpTrapOperationSendsTheTrap() throws Exception {
        // Port 0 lets the system pick a free port, and closing the socket frees it for snmptrapd
        // to bind.
        int port;
        try (DatagramSocket socket = new DatagramSocket(0)) {
            port = socket.getLocalPort();
        }
        File log = File.createTempFile("traps", ".log");
        log.deleteOnExit();
        new File(log.getPath() + ".out").deleteOnExit();
        // The options keep snmptrapd in the foreground, log traps to the file, skip default and
        // MIB configuration so OIDs print numerically, and accept traps without authorization.
        Process trapd = new ProcessBuilder("snmptrapd", "-f", "-Lf", log.getPath(), "-C", "-c", "/dev/null",
                "--disableAuthorization=yes", "-M", "/dev/null", "-m", "", "udp:127.0.0.1:" + port).redirectErrorStream(true)
                .redirectOutput(new File(log.getPath() + ".out")).start();
        try {
            // This gives the daemon time to bind, since a UDP trap sent before that is lost.
            Thread.sleep(1000);
            assertEquals(Boolean.TRUE, new NativeHandler().invoke("SEND_SNMP_TRAP", trap("127.0.0.1:" + port, "disk almost full")));
            String received = "";
            // It polls up to 50 times at 100 ms, about five seconds, and stops as soon as the
            // message appears.
            for (int i = 0; i < 50 && !received.contains("disk almost full"); i++) {
                Thread.sleep(100);
                received = Files.readString(log.toPath());
            }
            assertTrue(received.contains("3.6.1.4.1.99999.7.1 = STRING: \"disk almost full\""), received);
        } finally {
            // Waiting after destroy lets the daemon exit before the next test.
            trapd.destroy();
            trapd.waitFor();
        }
    }

    @Test
    void emptyFieldIsRefusedAndUnknownOperationGivesNull() throws Exception {
        // An empty message makes invoke return FALSE.
        assertEquals(Boolean.FALSE, new NativeHandler().invoke("SEND_SNMP_TRAP", trap("127.0.0.1:162", "")));
        assertNull(new NativeHandler().invoke("NO_SUCH_OPERATION", null));
    }
}
