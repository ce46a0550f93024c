package com.calvodex.log360.server.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.testsupport.WebLogin;

import java.lang.reflect.Proxy;
import java.net.HttpCookie;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class SecurityAuthenticationImplTest {

    /** The request-security layer finds the session of a logged-in browser by the cookie the web app sets. */
    @Test
    void sessionCookieOfALoggedInBrowserIsTheOneNamed() throws Exception {
        WebLogin browser = WebLogin.as("admin", "admin");
        Cookie[] cookies = browser.cookies().getCookieStore().getCookies().stream().map(c -> new Cookie(c.getName(), c.getValue())).toArray(Cookie[]::new);
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getCookies") ? cookies : null);
        String session = browser.cookies().getCookieStore().getCookies().stream().filter(c -> c.getName().startsWith("JSESSIONID")).map(HttpCookie::getValue).findFirst().orElse(null);
        assertEquals(session, new SecurityAuthenticationImpl().GET_IAM_COOKIE(request));
    }
}
