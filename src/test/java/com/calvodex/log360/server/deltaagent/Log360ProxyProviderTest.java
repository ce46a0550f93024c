/*
 * Rewrites conf/proxy.conf under server.home, reads it back through Log360ProxyProvider, and
 * restores the original text in a finally block. When SERVER_NAME and PORT are empty the result
 * must be null. A full entry must come back with host, port, user name and password exactly as
 * they were written.
 */
package com.calvodex.log360.server.deltaagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zoho.tools.util.ProxyProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class Log360ProxyProviderTest {

    /** The patch agent's proxy: the one conf/proxy.conf names, or none when it names none. */
    @Test
    void givesTheConfiguredProxyOrNone() throws Exception {
        Path conf = Paths.get(System.getProperty("server.home"), "conf", "proxy.conf");
        String saved = Files.readString(conf);
        try {
            Files.writeString(conf, "SERVER_NAME=\nPORT=\n");
            assertNull(new Log360ProxyProvider().getProxyProperties());
            Files.writeString(conf, "SERVER_NAME=proxy.local\nPORT=3128\nUSER_NAME=agent\nPASSWORD=secret\n");

            ProxyProperties proxy = new Log360ProxyProvider().getProxyProperties();
            assertEquals("proxy.local:3128", proxy.getProxyAddress() + ":" + proxy.getProxyPort());
            assertEquals("agent/secret", proxy.getProxyUserName() + "/" + proxy.getProxyPass());
        } finally {
            Files.writeString(conf, saved);
        }
    }
}
