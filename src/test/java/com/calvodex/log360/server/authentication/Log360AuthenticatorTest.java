package com.calvodex.log360.server.authentication;

import static com.calvodex.testsupport.TestDb.sql;
import static com.calvodex.testsupport.WebLogin.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianHandler;
import com.calvodex.testsupport.WebLogin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class Log360AuthenticatorTest {

    /**
     * The default admin logs in with the right password and reaches the pages; logout closes the
     * recorded session and sends back to the login page. A wrong password is refused.
     */
    @Test
    void defaultAdminLogsInAndOutAndAWrongPasswordIsRefused() throws Exception {
        WebLogin browser = new WebLogin();
        HttpResponse<String> login = browser.post("/j_security_check", "j_username=admin&j_password=admin");
        // A 302 is the redirect of a successful login; the body is shown if the status differs.
        assertEquals(302, login.statusCode(), login.body());
        assertTrue(location(login).endsWith("/Home.do"));
        // Once logged in, /Home.do sends on to /AppsHome.do, which shows that the session cookie
        // the WebLogin keeps is accepted.
        assertTrue(location(browser.get("/Home.do")).endsWith("/AppsHome.do"));

        // Logout is a GET on /SSOutAction.do, answered with a redirect to the login page.
        assertTrue(location(browser.get("/SSOutAction.do")).endsWith("/Login.do"));
        SelectQueryImpl lastSession = new SelectQueryImpl(Table.getTable("AaaAccSession"));
        lastSession.addSelectColumn(Column.getColumn("AaaAccSession", "*"));
        lastSession.setCriteria(new Criteria(Column.getColumn("AaaAccSession", "ACCOUNT_ID"), 1L, QueryConstants.EQUAL));
        // Sorted by SESSION_ID descending, so the first row is account 1's newest session, the one
        // just closed.
        lastSession.addSortColumn(new SortColumn("AaaAccSession", "SESSION_ID", false));
        // A positive CLOSETIME shows that logout recorded the session as closed.
        assertTrue(((Number) DataAccess.get(lastSession).getFirstRow("AaaAccSession").get("CLOSETIME")).longValue() > 0);
        // The same browser is now sent to the login page, so its old session cookie no longer
        // counts.
        assertTrue(location(browser.get("/Home.do")).endsWith("/Login.do"));

        HttpResponse<String> wrong = new WebLogin().post("/j_security_check", "j_username=admin&j_password=wrong");
        // The failed login is cleared before the assertions, which could fail, so the admin does
        // not stay on the way to a block in later tests.
        ADSAuthenticatorUtil.clearFailedLogins("admin", "ADS Authentication");
        assertEquals(401, wrong.statusCode());
        assertEquals("ads.login.common.error.invalid_credentials", new JSONObject(wrong.body()).getString("eSTATUS"));
    }

    /** A user of a domain set to LDAP over SSL logs in: his password goes to the domain controller over TLS. */
    @Test
    void domainLoginBindsOverSslWhenTheDomainIsSetToIt() throws Exception {
        // Sets up domain 9910 with IS_LDAP_SSL_ENABLED TRUE and one controller at 127.0.0.1. The
        // INSERT ... SELECT rows pick up the generated USER_ID and LOGIN_ID by name to build the
        // user, login and account.
        sql("INSERT INTO ADSDomainConfiguration (DOMAIN_ID, DOMAIN_NAME, IS_LDAP_SSL_ENABLED, ADMIN_STATUS) VALUES (9910, 'ssl.q7.test', TRUE, 1)");
        sql("INSERT INTO ADSDomainControllerConfiguration (DOMAIN_ID, DOMAIN_CONTROLLER_NAME, PRIORITY_ID) VALUES (9910, '127.0.0.1', 1)");
        sql("INSERT INTO AaaUser (FIRST_NAME) VALUES ('q7domainuser')");
        sql("INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) SELECT USER_ID, 'q7domainuser', 'ssl.q7.test' FROM AaaUser WHERE FIRST_NAME = 'q7domainuser'");
        sql("INSERT INTO AaaAccount (LOGIN_ID) SELECT LOGIN_ID FROM AaaLogin WHERE NAME = 'q7domainuser'");
        try (ServerSocket controller = new ServerSocket(636, 1, InetAddress.getByName("127.0.0.1"))) {
            // accept gives up after 20 seconds. The SocketTimeoutException is an IOException, so
            // the future then completes with -1.
            controller.setSoTimeout(20000);
            CompletableFuture<Integer> firstByte = CompletableFuture.supplyAsync(() -> {
                try (Socket bind = controller.accept()) {
                    // Only the first byte the server sends is read, and nothing is sent back.
                    return bind.getInputStream().read();
                } catch (IOException e) {
                    return -1;
                }
            });
            // The login response is not checked; the test only looks at what reached the socket.
            new WebLogin().post("/j_security_check", "j_username=q7domainuser&j_password=Secret-7&domainName=ssl.q7.test");

            // 0x16 is the TLS record type for a handshake, whereas a clear LDAP message starts
            // with the BER sequence tag 0x30.
            assertEquals(0x16, firstByte.get(), "a TLS handshake record, not an LDAP bind in clear");
        } finally {
            ADSAuthenticatorUtil.clearFailedLogins("q7domainuser", "ssl.q7.test");
            sql("DELETE FROM AaaUser WHERE FIRST_NAME = 'q7domainuser'");
            sql("DELETE FROM ADSDomainConfiguration WHERE DOMAIN_ID = 9910");
        }
    }

    /** In demo mode (conf/demo.conf) only the admin may log in; out of it any account may. */
    @Test
    void demoModeLetsOnlyTheAdminIn() throws Exception {
        File demo = new File(System.getProperty("server.home"), "conf/demo.conf");
        JSONObject operator = new JSONObject().put("PASSWORD", "Op3rator!")
                .put("userDetails", new JSONArray().put(new JSONObject().put("userList", new JSONArray().put("demooperator"))));
        CentralisedTechnicianHandler.getInstance().addTechnician(operator, null);
        try {
            // The first login succeeds before demo.conf exists, so the later refusal can come only
            // from demo mode.
            WebLogin.as("demooperator", "Op3rator!");
            // Written after that login, so demo mode applies from the next login on.
            Files.writeString(demo.toPath(), "demo.isDemo=true\n");
            HttpResponse<String> refused = new WebLogin().post("/j_security_check", "j_username=demooperator&j_password=Op3rator!");
            assertEquals(401, refused.statusCode());
            assertEquals("No such account configured for the user [demooperator]", new JSONObject(refused.body()).getString("eSTATUS"));
            // The admin still logs in while demo mode is on.
            WebLogin.as("admin", "admin");
        } finally {
            // demo.conf is removed first, so a failure in the user deletion below cannot leave the
            // server in demo mode.
            Files.deleteIfExists(demo.toPath());
            // The operator is deleted by the AaaUser id found for its name in ADS Authentication.
            DataAccess.delete(new Criteria(Column.getColumn("AaaUser", "USER_ID"), com.adventnet.authentication.util.AuthUtil.getUserId("demooperator", "ADS Authentication"), QueryConstants.EQUAL));
        }
    }
}
