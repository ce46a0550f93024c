/*
 * Supplies request-specific values for throttle rules. A key named "requestID" resolves to the
 * caller's HTTP session id. Any other key name yields null.
 */
package com.calvodex.log360.server.security;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.ThrottlesRule;

import javax.servlet.http.HttpServletRequest;

public class SecurityProvider extends com.calvodex.ads.fw.security.SecurityProvider {
    @Override
    public String getDynamicThrottlesKey(HttpServletRequest request, ActionRule actionRule, ThrottlesRule throttlesRule, String keyName, ThrottlesRule.KeyType keyType) {
        if ("requestID".equals(keyName)) {
            // The servlet API's getSession() creates a session if none exists, so this never
            // returns null for a missing session.
            return request.getSession().getId();
        }
        return null;
    }
}
