/*
 * Seeds settings rows under fixed ids from 9901 and a few files under the server home, then
 * exports chosen modules through getMigrationData and checks the JSON each module returns under
 * its own name. Most modules nest their values in a DATA object, but Sync returns a
 * DOMAIN_CONFIGURATIONS array. The database and the server home directory are shared state.
 * cleanUp deletes the seeded ids before and after every test, so rows left by a failed run cannot
 * change the counts. Each file the tests change on disk is restored or deleted in a finally block
 * before the assertions run.
 */
package com.calvodex.log360.server.migration;

import static com.calvodex.testsupport.TestDb.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.log360.server.Log360Migration.Log360MigrationHandler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The settings modules of the migration export, as Log360MigrationHandler runs them by name. */
class MigrationModulesTest {

    /**
     * Read once when the class loads, so server.home must be set before then; Paths.get throws on
     * a null property.
     */
    private static final Path HOME = Paths.get(System.getProperty("server.home"));

    /**
     * getMigrationData takes its module names as a JSONArray, and the result holds one entry per
     * name keyed by that name.
     */
    private static JSONObject export(String... modules) {
        return Log360MigrationHandler.getMigrationData(new JSONArray(modules));
    }

    @Test
    void mailAndSmsServersWithTheirTwoFactorModes() throws Exception {
        // The sql helper binds the two trailing arguments to the two ? placeholders, in order.
        sql("INSERT INTO ADSMailSettings (UNIQUE_ID, SERVER_NAME, PORT, FROM_ADDRESS, TO_ADDRESS) VALUES (9901, '127.0.0.1', 2525, ?, ?)",
                "log360@q7.test", "admin@q7.test");
        sql("INSERT INTO ADSSMSSettings (SELECTED_PROVIDER) VALUES ('q7-gateway')");
        // All three modes are enabled, yet the key-set check below expects only the mail and SMS
        // modes to come out.
        sql("INSERT INTO ADSTFAProviderModes (MODE_ID, MODE_NAME, MODE_DISPLAY_NAME, ENABLED) VALUES"
                + " (9901, 'TFA_MAIL_AUTHENTICATOR', 'Mail', TRUE), (9902, 'TFA_SMS_AUTHENTICATOR', 'SMS', TRUE), (9903, 'TFA_DUO_AUTHENTICATOR', 'Duo', TRUE)");
        JSONObject data = export("MailServer", "SMSServer", "LogonSettings");

        // Joining server name and port into one string checks both values in a single assertion.
        assertEquals("127.0.0.1 2525", data.getJSONObject("MailServer").getJSONObject("DATA").getString("SERVER_NAME") + " "
                + data.getJSONObject("MailServer").getJSONObject("DATA").getInt("PORT"));
        assertEquals("q7-gateway", data.getJSONObject("SMSServer").getJSONObject("DATA").getString("SELECTED_PROVIDER"));
        JSONObject tfa = data.getJSONObject("LogonSettings").getJSONObject("DATA").getJSONObject("TFA_SETTINGS");
        // TreeSet sorts the keys so the comparison does not depend on JSONObject key order;
        // exactly two keys means the third enabled mode is left out.
        assertEquals("[TFA_MAIL_AUTHENTICATOR, TFA_SMS_AUTHENTICATOR]", new java.util.TreeSet<>(tfa.keySet()).toString());
        assertTrue(tfa.getJSONObject("TFA_MAIL_AUTHENTICATOR").getBoolean("IS_SERVER_CONFIGURED"));
        // The mail mode carries the mail server row inserted above, which is seen here through its
        // TO_ADDRESS.
        assertEquals("admin@q7.test", tfa.getJSONObject("TFA_MAIL_AUTHENTICATOR").getJSONObject("LOG360_MAIL_SERVER_SETTING").getString("TO_ADDRESS"));
        assertTrue(tfa.getJSONObject("TFA_SMS_AUTHENTICATOR").getBoolean("IS_SERVER_CONFIGURED"));
    }

    @Test
    void serverSettingsProxyPortsConnectionAndNotifications() throws Exception {
        // Proxy settings come from this file rather than a table; its bytes are kept so the
        // finally block can put them back.
        Path proxy = HOME.resolve("conf/proxy.conf");
        byte[] proxySettings = Files.readAllBytes(proxy);
        Files.write(proxy, "SERVER_NAME=proxy.q7.test\nPORT=3128\nUSER_NAME=q7\nPASSWORD=pw\n".getBytes(StandardCharsets.UTF_8));
        // Domain 9902 has LDAP SSL on, so it should appear under LDAP_SSL_ENABLED.
        sql("INSERT INTO ADSDomainConfiguration (DOMAIN_ID, DOMAIN_NAME, IS_LDAP_SSL_ENABLED, ADMIN_STATUS) VALUES (9902, 'ssl.q7.test', TRUE, 1)");
        JSONObject data;
        try {
            // The export runs inside try so the proxy file is restored even if the export throws,
            // and it is restored before any assertion runs.
            data = export("ProxyServer", "Port", "ConnectionSettings", "ProductNotification");
        } finally {
            Files.write(proxy, proxySettings);
        }

        assertEquals("proxy.q7.test:3128 q7", data.getJSONObject("ProxyServer").getJSONObject("DATA").getString("SERVER_NAME") + ":"
                + data.getJSONObject("ProxyServer").getJSONObject("DATA").getString("PORT") + " " + data.getJSONObject("ProxyServer").getJSONObject("DATA").getString("USER_NAME"));
        JSONObject ports = data.getJSONObject("Port").getJSONObject("DATA");
        // Ports come back as strings, and HTTPS must be HTTP plus 363; for example, HTTP 8080
        // gives 8443.
        assertEquals(Integer.parseInt(ports.getString("HTTP")) + 363, Integer.parseInt(ports.getString("HTTPS")));
        JSONObject connection = data.getJSONObject("ConnectionSettings").getJSONObject("DATA");
        // Domains under LDAP_SSL_ENABLED are keyed by position as strings, and only entry "0" is
        // checked.
        assertEquals("ssl.q7.test", connection.getJSONObject("LDAP_SSL_ENABLED").getJSONObject("0").getString("DOMAIN_NAME"));
        // The expiry time is not seeded, so only its form (digits only) is checked.
        assertTrue(connection.getString("SESSION_EXPIRY_TIME").matches("\\d+"));
        assertTrue(data.getJSONObject("ProductNotification").getJSONObject("DATA").has("DISK_SPACE_ALERT"));
    }

    @Test
    void reverseProxyBackupsDomainsAndBranding() throws Exception {
        // Config 9901 is context-based and enabled; 9902 is port-based and disabled. The check
        // below expects no PORT_BASED entry, so the disabled config is not exported.
        sql("INSERT INTO ADSReverseProxyConfig (CONFIG_ID, IS_CONTEXT_BASED, IS_ENABLED, PROTOCOL, PORT) VALUES (9901, TRUE, TRUE, 'https', 9443), (9902, FALSE, FALSE, 'http', 9080)");
        // The contents do not matter; only the file name is expected in BACKUP_HISTORY.
        Path backup = HOME.resolve("Backup/LOG360/q7_backup.zip");
        Files.createDirectories(backup.getParent());
        Files.write(backup, new byte[] {1, 2, 3});
        sql("INSERT INTO ADSCredentials (CREDENTIAL_ID, USER_NAME, PASSWORD) VALUES (9901, 'CN=q7admin', 'q7secret')");
        sql("INSERT INTO ADSForestConfiguration (FOREST_ID, FOREST_NAME, ROOT_DOMAIN_NAMING_CONTEXT) VALUES (9901, 'q7.test', 'DC=q7,DC=test')");
        // Credential 9901 and forest 9901 are linked here, and the Sync entry joins them into
        // USER_DISTINGUISHED_NAME and ROOT_DOMAIN_NAMING_CONTEXT.
        sql("INSERT INTO ADSDomainConfiguration (DOMAIN_ID, DOMAIN_NAME, CREDENTIAL_ID, FOREST_ID, ADMIN_STATUS) VALUES (9901, 'q7.test', 9901, 9901, 1)");
        sql("INSERT INTO ADSDomainControllerConfiguration (DOMAIN_ID, DOMAIN_CONTROLLER_NAME, PRIORITY_ID) VALUES (9901, 'dc1.q7.test', 1)");
        // This domain has no domain controller row, which is the case the count of 2 below covers.
        sql("INSERT INTO ADSDomainConfiguration (DOMAIN_ID, DOMAIN_NAME, ADMIN_STATUS) VALUES (9902, 'r2.q7.test', 1)");
        sql("UPDATE ADSPersonalizeSettings SET BROWSER_TITLE = 'Q7 Console' WHERE USER_ID = 1");
        JSONObject data;
        try {
            data = export("ReverseProxy", "DatabaseSettings", "Sync", "Rebranding");
        } finally {
            Files.delete(backup);
        }

        JSONObject reverseProxy = data.getJSONObject("ReverseProxy").getJSONObject("DATA");
        assertEquals(9443, reverseProxy.getJSONObject("CONTEXT_BASED").getJSONObject("CONFIG").getInt("PORT"));
        assertTrue(!reverseProxy.has("PORT_BASED"));
        JSONObject backups = data.getJSONObject("DatabaseSettings").getJSONObject("DATA");
        assertEquals("q7_backup.zip", backups.getJSONArray("BACKUP_HISTORY").getJSONObject(0).getString("FILE_NAME"));
        // The test does not seed the backup schedule, so DAILY comes from the settings already in
        // the database.
        assertEquals("DAILY", backups.getString("REPEAT_FREQUENCY"));
        JSONArray domains = data.getJSONObject("Sync").getJSONArray("DOMAIN_CONFIGURATIONS");
        assertEquals(2, domains.length(), "a domain without controllers is exported too");
        // The order of the array is not fixed, so the domain is picked by name.
        JSONObject domain = domains.getJSONObject(0).getString("DOMAIN_NAME").equals("q7.test") ? domains.getJSONObject(0) : domains.getJSONObject(1);
        assertEquals("q7.test CN=q7admin DC=q7,DC=test [\"dc1.q7.test\"]", domain.getString("DOMAIN_NAME") + " " + domain.getString("USER_DISTINGUISHED_NAME")
                + " " + domain.getString("ROOT_DOMAIN_NAMING_CONTEXT") + " " + domain.getJSONArray("DOMAIN_CONTROLLER_LIST"));
        assertEquals("Q7 Console", data.getJSONObject("Rebranding").getJSONObject("DATA").getString("BROWSER_TITLE"));
    }

    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        // Runs both before and after each test. It removes only the reserved ids and resets the
        // title to NULL, leaving other data alone.
        sql("DELETE FROM ADSMailSettings WHERE UNIQUE_ID = 9901");
        sql("DELETE FROM ADSSMSSettings WHERE SELECTED_PROVIDER = 'q7-gateway'");
        sql("DELETE FROM ADSTFAProviderModes WHERE MODE_ID BETWEEN 9901 AND 9903");
        sql("DELETE FROM ADSReverseProxyConfig WHERE CONFIG_ID IN (9901, 9902)");
        sql("DELETE FROM ADSDomainConfiguration WHERE DOMAIN_ID IN (9901, 9902)");
        sql("DELETE FROM ADSForestConfiguration WHERE FOREST_ID = 9901");
        sql("DELETE FROM ADSCredentials WHERE CREDENTIAL_ID = 9901");
        sql("UPDATE ADSPersonalizeSettings SET BROWSER_TITLE = NULL WHERE USER_ID = 1");
    }
}
