// Stand-in for the maker's request-security layer: the rule of a request path (a URL pattern and
// its HTTP method) that the layer's throttles and checks hang on.
package com.adventnet.iam.security;

import java.util.regex.Pattern;

public class ActionRule {

    private final Pattern urlPattern;
    private final String method;

    public ActionRule(String urlPattern, String method) {
        this.urlPattern = Pattern.compile(urlPattern);
        this.method = method;
    }

    /** Whether the rule covers the request path with that method (any method for a rule without one). */
    public boolean matches(String path, String requestMethod) {
        return urlPattern.matcher(path).matches() && (method == null || method.equalsIgnoreCase(requestMethod));
    }
}
