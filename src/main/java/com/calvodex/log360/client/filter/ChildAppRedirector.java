/*
 * Answers requests itself instead of passing them on, except that a URI containing
 * /servlet/GetTableData whose request is not redirectable goes straight down the filter chain. For
 * every other request, only an admin user may proceed, and only while the product parameter
 * HIDE_CONFIGURATION_TAB is "false". The request's redirection details plus its locale go to
 * ChildAppRedirectorHandler, and the returned text is written out as the response body. Other
 * users get the unauthorized display text, and any exception is logged and becomes a 500 error.
 */
package com.calvodex.log360.client.filter;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.log360.server.configuration.ChildAppRedirectorHandler;
import com.calvodex.ads.fw.common.response.PredefinedStatusCodes;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChildAppRedirector implements Filter {
    
     Logger logger = Logger.getLogger("ADSLogger");
     
     public void init(FilterConfig filterConfig) {
     }

     public void destroy() {
     }

     public void doFilter(ServletRequest servlet_Request, ServletResponse servlet_Response, FilterChain filterChain)
        throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servlet_Request;
        HttpServletResponse response = (HttpServletResponse) servlet_Response;
        String url = request.getRequestURI();
        String requestType = request.getContentType();
        // Only this branch reaches the chain; any other URI, or a redirectable GetTableData
        // request, is answered below and never reaches later filters or the servlet.
        if(url.contains("/servlet/GetTableData") && !(ChildAppRedirectorHandler.checkRedirectability(request))){
            filterChain.doFilter(servlet_Request, servlet_Response);
        }else{ 
            try {
                String resp = null;
                // equals is called on the returned value, so a null parameter value throws here
                // and ends in the catch block as a 500.
                if(UserHandler.isAdmin(UserHandler.getUserId())&& CommonUtil.getProductParamValue("HIDE_CONFIGURATION_TAB").equals("false")){
                    // A request without a Content-Type header gets its response written as JSON.
                    if(requestType == null){
                        requestType = ResponseType.APPLICATIONJSON.getResponseType();                        
                    }
                    String locale = I18NUtil.getLocale(request).toString();
                    Properties prop = ChildAppRedirectorHandler.getRequestRedirectionDetails(request);
                    // Put after the details are built, so it overrides any "locale" key they
                    // already hold.
                    prop.put("locale",locale);
                    resp = ChildAppRedirectorHandler.getRequestRedirectionResponse(prop);
                    CommonUtil.setResponseText(response,requestType,resp);
                }else{
                    // status code for an unauthorized user
                    CommonUtil.setResponseText(response, BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.UNAUTHORIZED).getDisplayText());
                }
            } catch (Exception e) {
            	logger.info("The Exception is " + e.toString());
            	// sendError throws IllegalStateException on a committed response, for example when
            	// the text was partly written before the failure.
            	if(!response.isCommitted()){
            	    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            	}
            }
        }
    }
}
