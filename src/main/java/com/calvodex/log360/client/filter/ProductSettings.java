/*
 * Prepares per-user display settings before the request continues, skipping URIs listed in the
 * comma-separated "excludedUrls" init parameter. For any other URI it loads the user's
 * personalization settings, optionally refreshed by the "refreshSettings" parameter. It binds a
 * JSTL localization context for the user's locale and stores theme, title, favicon and logo as
 * request attributes. Failures are only logged, and the request always continues down the chain.
 */
package com.calvodex.log360.client.filter;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.personalize.PersonalizeHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.jstl.core.Config;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

import org.json.JSONObject;

public class ProductSettings implements Filter {
    
    Logger logger = Logger.getLogger(ProductSettings.class.getName());
     
    private FilterConfig filterConfig = null;
    
    private List<String> excludedUrls;
     
    public void init(FilterConfig filterConfig) {
        String excludePattern = filterConfig.getInitParameter("excludedUrls");
        // Entries are not trimmed, so "/a, /b" stores " /b" and never matches; a missing init
        // parameter makes split throw and fails init.
        excludedUrls = Arrays.asList(excludePattern.split(","));
    }

    public void destroy() {}

     public void doFilter(ServletRequest servlet_Request, ServletResponse servlet_Response, FilterChain filterChain) throws IOException, ServletException {
        try
        {                                                    
             HttpServletRequest s_request    = (HttpServletRequest) servlet_Request;
             String url 		  = s_request.getRequestURI();
             // Pairs are replaced left to right without overlap, so "///x" becomes "//x", which
             // then cannot match an excluded entry "/x".
             url = url.replace("//", "/");
             // The match is exact and whole, with no prefix or wildcard matching.
             if(!excludedUrls.contains(url))
             {
                    // getSession() creates a session when none exists, so every non-excluded
                    // request ends up with one.
                    ServletContext context = s_request.getSession().getServletContext();
                    s_request.getSession();
                    
                    servlet_Request.setCharacterEncoding("UTF-8");
                    // An absent parameter gives false, and so does any value other than "true" in
                    // any letter case.
                    boolean refreshSettings = s_request.getParameter("refreshSettings") != null ? Boolean.parseBoolean(s_request.getParameter("refreshSettings")) : Boolean.FALSE;
                    JSONObject personalizeSettings = PersonalizeHandler.getPersonalizeSettings(s_request, refreshSettings);
                    Locale locale = (Locale)personalizeSettings.get("USER_LOCALE");
                    ADSResourceBundle rb = I18N.getInstance().getBundle(locale);
                    LocalizationContext lContext = new LocalizationContext(rb, locale);
                    // Request-scoped, so JSTL fmt tags rendering this request resolve keys in this
                    // user's bundle.
                    Config.set(servlet_Request, "javax.servlet.jsp.jstl.fmt.localizationContext", lContext);  
                    // These are request attributes, so each non-excluded request carries
                    // its own user's settings.
                    s_request.setAttribute("selectedTheme", personalizeSettings.optString("THEME_COLOR"));
                    // BROWSER_TITLE holds a resource key, and the displayed title is its text in
                    // the user's bundle.
                    s_request.setAttribute("browserTitle", rb.getString(personalizeSettings.optString("BROWSER_TITLE")));
                    // A missing value passes null, and setAttribute with null removes the
                    // attribute.
                    s_request.setAttribute("faviconPath",personalizeSettings.optString("FAVICON_PATH",null));
                    s_request.setAttribute("logoPath",personalizeSettings.optString("LOGO_PATH",null));
                    // Application-wide and shared by all users, so it is rewritten on every
                    // non-excluded request.
                    context.setAttribute("isDemoPromotionBanner",Boolean.parseBoolean(ObjectFactory.getServiceProperty("IS_DEMO_PROMOTION_BANNER","false")));
                    servlet_Response.setCharacterEncoding("UTF-8");
             }
            
        }
        catch(Exception e) {
        
            // Attributes set before the failure stay on the request, and the rest are left unset.
            logger.log(Level.INFO, "Exception in doFilter() : " + e.getMessage(), e);
        }
        filterChain.doFilter(servlet_Request, servlet_Response);
    }
}
