package com.zoho.za.communityclient.util;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The community site's links (conf/community.properties: communityAPIURL, the Server_* request
 * paths) and the browser cookies that keep a community sign-in.
 */
public class CommunityUtil {

    private static final Logger LOGGER = Logger.getLogger(CommunityUtil.class.getName());
    private static final String[] COOKIES = { "adcommunityEmail", "adcommunityID", "communityID" };
    private static Properties links;

    private static synchronized Properties getLinks() {
        if (links == null) {
            Properties properties = new Properties();
            File file = new File(System.getProperty("server.home"), "conf" + File.separator + "community.properties");
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Unable to read " + file, e);
            }
            links = properties;
        }
        return links;
    }

    public static String getCommunityLinkProperty(String key) {
        return getLinks().getProperty(key, "");
    }

    public static Cookie getCookie(Cookie[] cookies, String name) {
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(name)) {
                    return cookie;
                }
            }
        }
        return null;
    }

    /** Keeps the community sign-in in the browser: the e-mail, the session it was made in, and the community session. */
    public static void setCommunityCookies(HttpServletResponse response, String email, String sessionId, String communityId) {
        String[] values = { email, sessionId, communityId };
        for (int i = 0; i < COOKIES.length; i++) {
            Cookie cookie = new Cookie(COOKIES[i], values[i]);
            cookie.setPath("/");
            cookie.setHttpOnly(true);
            response.addCookie(cookie);
        }
    }

    public static void removeCookies(HttpServletResponse response) {
        for (String name : COOKIES) {
            Cookie cookie = new Cookie(name, "");
            cookie.setPath("/");
            cookie.setMaxAge(0);
            response.addCookie(cookie);
        }
    }

    /** Puts the texts of the support and community pages, in the user's language, into the session. */
    public static void initCommunityResourceBundle(ADSResourceBundle resourceBundle, HttpSession session) {
        session.setAttribute("communityResourceBundle", resourceBundle);
    }
}
