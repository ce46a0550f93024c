/*
 * Checks login by single sign-on ticket. withTicket builds a JSON ticket naming the user, the
 * domain if any and an expiry time. It encrypts the ticket with CipherUtil under the
 * ADS_ENCRYPT_DECRYPT argument and stores it as the ADSSSOTICKET cookie of a fresh browser. The
 * test sets up a domain with a separate flat name and a domain technician, then follows where
 * /Home.do redirects: to /AppsHome.do when the ticket logs the user in, and to /Login.do when it
 * does not.
 */
package com.calvodex.log360.server.authentication;

import static com.calvodex.testsupport.WebLogin.location;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.AuthConfigHandler;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianHandler;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.testsupport.TestServer;
import com.calvodex.testsupport.WebLogin;

import java.net.HttpCookie;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class Log360CustomSSOAuthenticatorTest {

    private static final String DOMAIN = "sso.example.test";

    /** A browser carrying the single sign-on ticket another product of the suite issued. */
    private static WebLogin withTicket(String loginName, String domainName, long lifetime) throws Exception {
        JSONObject ticket = new JSONObject().put("LOGIN_NAME", loginName).put("DOMAIN_NAME", domainName)
                .put("IS_DOMAIN_AUTHENTICATION", domainName != null).put("EXPIRY_TIME", System.currentTimeMillis() + lifetime);
        WebLogin browser = new WebLogin();
        HttpCookie cookie = new HttpCookie("ADSSSOTICKET", CipherUtil.encrypt(ticket.toString(), "ADS_ENCRYPT_DECRYPT"));
        cookie.setPath("/");
        // Path / sends the cookie with every request to the server, and version 0 makes it a plain
        // Netscape-style cookie.
        cookie.setVersion(0);
        // Stored against the test server's base URL, so the browser sends the cookie to that host.
        browser.cookies().getCookieStore().add(URI.create(TestServer.baseUrl()), cookie);
        return browser;
    }

    /**
     * A valid ticket logs its user in without the login form: a product account, and a domain
     * account whose ticket names the domain by its flat name. An expired ticket, or one of a
     * blocked user, leads to the login page.
     */
    @Test
    void ticketLogsItsUserInUnlessExpiredOrBlocked() throws Exception {
        TestServer.baseUrl();
        WritableDataObject domain = new WritableDataObject();
        Row row = new Row("ADSDomainConfiguration");
        row.set("DOMAIN_NAME", DOMAIN);
        // The flat name SSOEXAMPLE differs from DOMAIN, so the domain ticket below works only if
        // the server resolves the flat name to this configured domain.
        row.set("DOMAIN_FLAT_NAME", "SSOEXAMPLE");
        row.set("DOMAIN_DNS_NAME", DOMAIN);
        domain.addRow(row);
        DataAccess.add(domain);
        // The technician is added with DOMAIN_NAME set and no password, as a user of DOMAIN.
        CentralisedTechnicianHandler.getInstance().addTechnician(new JSONObject()
                .put("userDetails", new JSONArray().put(new JSONObject().put("userList", new JSONArray().put("ssouser")).put("DOMAIN_NAME", DOMAIN))), null);
        try {
            // A product-account ticket carries no domain and lasts 60 seconds.
            WebLogin admin = withTicket("admin", null, 60000);
            assertTrue(location(admin.get("/Home.do")).endsWith("/AppsHome.do"));
            assertTrue(location(withTicket("ssouser", "SSOEXAMPLE", 60000).get("/Home.do")).endsWith("/AppsHome.do"));
            // A lifetime of -1000 puts EXPIRY_TIME in the past.
            assertTrue(location(withTicket("admin", null, -1000).get("/Home.do")).endsWith("/Login.do"));

            // With blocking on at a count of 1, one recorded failed login blocks ssouser.
            AuthConfigHandler.updateBlockUserSettings(new JSONObject().put("IS_ENABLED", true).put("BAD_LOGIN_COUNT", 1));
            // The failure is recorded under the full DOMAIN name while the ticket carries the flat
            // name, so the block takes effect only if the server maps one to the other.
            ADSAuthenticatorUtil.recordFailedLogin("ssouser", DOMAIN);
            // A ticket that is still valid must now lead to the login page.
            assertTrue(location(withTicket("ssouser", "SSOEXAMPLE", 60000).get("/Home.do")).endsWith("/Login.do"));
        } finally {
            // Blocking is put back to off with a count of 5, and the failure is cleared. The user
            // id is then looked up by name and DOMAIN before the domain row itself is deleted.
            AuthConfigHandler.updateBlockUserSettings(new JSONObject().put("IS_ENABLED", false).put("BAD_LOGIN_COUNT", 5));
            ADSAuthenticatorUtil.clearFailedLogins("ssouser", DOMAIN);
            DataAccess.delete(new Criteria(Column.getColumn("AaaUser", "USER_ID"), AuthUtil.getUserId("ssouser", DOMAIN), QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), DOMAIN, QueryConstants.EQUAL));
        }
    }
}
