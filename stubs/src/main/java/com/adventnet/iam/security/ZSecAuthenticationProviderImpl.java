// Stand-in for the maker's request-security layer: how the layer finds the session of a request.
// A product subclass names its own session cookie.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public class ZSecAuthenticationProviderImpl {

    /** The value of the cookie that identifies the request's session. */
    public String GET_IAM_COOKIE(HttpServletRequest request) {
        return SecurityUtil.getCookie(request, "JSESSIONID");
    }
}
