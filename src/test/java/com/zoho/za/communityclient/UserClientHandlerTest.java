/*
 * Drives the community sign-in flow against a local community server that is started for each test
 * with one known user. A login transaction is opened with email and password, a one-time password
 * is requested and then verified, and the resulting session is checked and ended. The servlet
 * request, session and response are dynamic proxies. They record added cookies and session
 * attributes into this instance's list and map, so assertions read those after each handler call.
 * Setup also replaces the process-wide user credential with an admin one and restores it
 * afterwards.
 */
package com.zoho.za.communityclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.standin.community.CommunityServer;
import com.zoho.za.communityclient.util.CommunityUtil;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UserClientHandlerTest {

    private static final String EMAIL = "ann@example.com";

    /**
     * Filled by the proxies; JUnit's default per-method lifecycle gives each test a new instance,
     * so both start empty.
     */
    private final List<Cookie> cookies = new ArrayList<>();
    private final Map<String, Object> sessionAttributes = new HashMap<>();
    private CommunityServer community;
    private Credential before;

    @BeforeEach
    void startTheCommunitySite() throws Exception {
        Properties users = new Properties();
        users.setProperty(EMAIL, "right-password");
        // The server listens on the port of the configured API URL, so the handler's requests
        // reach it. It is given the same configured params_secret value.
        community = new CommunityServer(URI.create(CommunityUtil.getCommunityLinkProperty("communityAPIURL")).getPort(),
                CommunityUtil.getCommunityLinkProperty("params_secret"), users);
        community.start();
        // The previous credential is kept so stopTheCommunitySite can restore it. The admin
        // credential is the one checkUser reports by name when no community session matches.
        before = AuthUtil.getUserCredential();
        AuthUtil.setUserCredential(new Credential(1L, 1L, 1L, 1L, null, "admin", "System", null, null, null, null, "-"));
    }

    @AfterEach
    void stopTheCommunitySite() {
        community.stop();
        AuthUtil.setUserCredential(before);
    }

    @Test
    void signsInWithPasswordAndOneTimePasswordThenChecksAndEndsTheSession() {
        String id = UserClientHandler.initializeLoginTxn(credentials("right-password")).getJSONObject("data").getString("id");
        UserClientHandler.sendLoginOTP(login(id, null));
        // sentOtp returns the code the server produced for this email, so the test can pass the
        // correct one.
        JSONObject verified = UserClientHandler.verifyLoginOTP(request(), response(), login(id, community.sentOtp(EMAIL)));

        String sid = verified.getJSONObject("data").getJSONObject("attributes").getJSONObject("post_params").getString("sid");
        assertEquals(sid, sessionAttributes.get("communityID"));
        // A successful verification adds three cookies in order: the email, the servlet session id
        // S1 that the proxy's getId returns, and the community sid.
        assertEquals(List.of(EMAIL, "S1", sid), List.of(cookies.get(0).getValue(), cookies.get(1).getValue(), cookies.get(2).getValue()));
        Cookie[] signedIn = cookies.toArray(new Cookie[0]);
        // The same cookies checked with the matching session id S1 give user no 0 and the
        // signed-in email.
        JSONObject user = UserClientHandler.checkUser(signedIn, "S1", response()).getJSONObject("user");
        assertEquals(0, user.getInt("no"));
        assertEquals(EMAIL, user.getString("EMAIL"));

        assertEquals(0, UserClientHandler.signOutFromCommunity(EMAIL, sid, response()).getInt("no"));
        // After sign-out the same cookies give "Invalid Session" and fall back to the admin name.
        user = UserClientHandler.checkUser(signedIn, "S1", response()).getJSONObject("user");
        assertEquals("Invalid Session", user.getString("error"));
        assertEquals("admin", user.getString("name"));
    }

    @Test
    void refusesAWrongPasswordOrOneTimePasswordAndSignsOutCookiesOfAnotherSession() {
        assertTrue(UserClientHandler.initializeLoginTxn(credentials("wrong-password")).has("errors"));

        String id = UserClientHandler.initializeLoginTxn(credentials("right-password")).getJSONObject("data").getString("id");
        UserClientHandler.sendLoginOTP(login(id, null));
        // Picks a code that always differs from the sent one: if the sent code is 000000 it uses
        // 000001, otherwise 000000.
        String wrongOtp = community.sentOtp(EMAIL).equals("000000") ? "000001" : "000000";
        assertTrue(UserClientHandler.verifyLoginOTP(request(), response(), login(id, wrongOtp)).has("errors"));
        // A failed verification must add no cookie and set no communityID session attribute.
        assertTrue(cookies.isEmpty());
        assertNull(sessionAttributes.get("communityID"));

        UserClientHandler.verifyLoginOTP(request(), response(), login(id, community.sentOtp(EMAIL)));
        Cookie[] ofSessionS1 = cookies.toArray(new Cookie[0]);
        // Cookies from session S1 presented under S2 count as not signed in: the admin name is
        // shown and no email.
        JSONObject user = UserClientHandler.checkUser(ofSessionS1, "S2", response()).getJSONObject("user");
        assertEquals("admin", user.getString("name"));
        assertFalse(user.has("EMAIL"));
        // After that mismatched check, the same cookies under S1 give no 1 instead of the 0 a live
        // session gave in the first test.
        assertEquals(1, UserClientHandler.checkUser(ofSessionS1, "S1", response()).getJSONObject("user").getInt("no"));

        String dropped = UserClientHandler.initializeLoginTxn(credentials("right-password")).getJSONObject("data").getString("id");
        // Invalidating a transaction returns an empty JSON object, after which sending a code for
        // it returns errors.
        assertEquals(0, UserClientHandler.invalidateLoginTxn(login(dropped, null)).length());
        assertTrue(UserClientHandler.sendLoginOTP(login(dropped, null)).has("errors"));

        community.stop();
        // With the server stopped, initializeLoginTxn reports STATUS "error" instead of throwing.
        assertEquals("error", UserClientHandler.initializeLoginTxn(credentials("right-password")).getString("STATUS"));
    }

    private static JSONObject credentials(String password) {
        return new JSONObject().put("data", new JSONObject().put("attributes", new JSONObject().put("email", EMAIL).put("password", password)));
    }

    /**
     * Only verification needs attributes.otp; sendLoginOTP and invalidateLoginTxn get just
     * data.id.
     */
    private static JSONObject login(String id, String otp) {
        JSONObject data = new JSONObject().put("id", id);
        if (otp != null) {
            data.put("attributes", new JSONObject().put("otp", otp));
        }
        return new JSONObject().put("data", data);
    }

    private HttpServletResponse response() {
        // Only addCookie is recorded; every other response call is ignored and returns null.
        return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> {
            if (method.getName().equals("addCookie")) {
                cookies.add((Cookie) args[0]);
            }
            return null;
        });
    }

    private HttpServletRequest request() {
        HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpSession.class}, (proxy, method, args) -> {
            // getId always returns S1 and setAttribute writes into the shared map. Any other call
            // is answered by looking up its first argument in that map, which serves getAttribute.
            switch (method.getName()) {
            case "getId":
                return "S1";
            case "setAttribute":
                return sessionAttributes.put((String) args[0], args[1]);
            default:
                return sessionAttributes.get((String) args[0]);
            }
        });
        // Every request method returns the one session proxy, so getSession in any form yields it.
        return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> session);
    }
}
