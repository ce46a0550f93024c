// Stand-in for the maker's request-security layer: the web filter that throttles requests. Its
// settings are <server.home>/conf/security.conf: security.provider (the product's
// com.calvodex.ads.fw.security.SecurityProvider, asked for dynamic keys), authentication.provider
// (the product's ZSecAuthenticationProviderImpl, which names the session cookie) and the rules
// throttle.<n>=<path regex> <method or *> <IP|SESSION|DYNAMIC> <key name or -> <requests> <seconds>.
// A request a rule covers is counted under the rule's key: the client address, the session
// cookie, or the provider's dynamic key (the client address when there is none); past the limit
// in the window it gets 429.
package com.adventnet.iam.security;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityFilter implements Filter {

    private final List<ActionRule> actionRules = new ArrayList<>();
    private final List<ThrottlesRule> throttlesRules = new ArrayList<>();
    /** rule index and key: {start of the window, requests in it} */
    private final Map<String, long[]> windows = new ConcurrentHashMap<>();
    private Object securityProvider;
    private Method dynamicKey;
    private ZSecAuthenticationProviderImpl authenticationProvider = new ZSecAuthenticationProviderImpl();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        Properties conf = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("server.home", ".."), "conf", "security.conf"))) {
            conf.load(in);
            if (conf.getProperty("security.provider") != null) {
                securityProvider = Class.forName(conf.getProperty("security.provider").trim()).getDeclaredConstructor().newInstance();
                dynamicKey = securityProvider.getClass().getMethod("getDynamicThrottlesKey", HttpServletRequest.class, ActionRule.class,
                        ThrottlesRule.class, String.class, ThrottlesRule.KeyType.class);
            }
            if (conf.getProperty("authentication.provider") != null) {
                authenticationProvider = (ZSecAuthenticationProviderImpl) Class.forName(conf.getProperty("authentication.provider").trim())
                        .getDeclaredConstructor().newInstance();
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new ServletException("Cannot read conf/security.conf: " + e.getMessage(), e);
        }
        for (int i = 1; conf.getProperty("throttle." + i) != null; i++) {
            String[] rule = conf.getProperty("throttle." + i).trim().split("\\s+");
            actionRules.add(new ActionRule(rule[0], "*".equals(rule[1]) ? null : rule[1]));
            throttlesRules.add(new ThrottlesRule(ThrottlesRule.KeyType.valueOf(rule[2]), "-".equals(rule[3]) ? null : rule[3],
                    Integer.parseInt(rule[4]), Long.parseLong(rule[5]) * 1000));
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        String path = request.getRequestURI().substring(request.getContextPath().length());
        long now = System.currentTimeMillis();
        for (int i = 0; i < actionRules.size(); i++) {
            ThrottlesRule rule = throttlesRules.get(i);
            if (actionRules.get(i).matches(path, request.getMethod())) {
                long[] window = windows.compute(i + ":" + key(request, actionRules.get(i), rule), (k, w) ->
                        w == null || now - w[0] >= rule.getWindowMillis() ? new long[] {now, 1} : new long[] {w[0], w[1] + 1});
                if (window[1] > rule.getLimit()) {
                    HttpServletResponse response = (HttpServletResponse) servletResponse;
                    response.setHeader("Retry-After", String.valueOf((window[0] + rule.getWindowMillis() - now) / 1000 + 1));
                    response.sendError(429, "Too many requests");
                    return;
                }
            }
        }
        if (windows.size() > 10000) {
            windows.values().removeIf(w -> now - w[0] > 3600000L);
        }
        chain.doFilter(servletRequest, servletResponse);
    }

    private String key(HttpServletRequest request, ActionRule actionRule, ThrottlesRule rule) throws ServletException {
        String key = null;
        if (rule.getKeyType() == ThrottlesRule.KeyType.SESSION) {
            key = authenticationProvider.GET_IAM_COOKIE(request);
        } else if (rule.getKeyType() == ThrottlesRule.KeyType.DYNAMIC && dynamicKey != null) {
            try {
                key = (String) dynamicKey.invoke(securityProvider, request, actionRule, rule, rule.getKeyName(), rule.getKeyType());
            } catch (ReflectiveOperationException e) {
                throw new ServletException(e);
            }
        }
        return key != null ? rule.getKeyType() + "=" + key : "IP=" + request.getRemoteAddr();
    }

    @Override
    public void destroy() {
    }
}
