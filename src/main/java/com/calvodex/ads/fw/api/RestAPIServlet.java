package com.calvodex.ads.fw.api;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The framework's action dispatcher for /RestAPI/WC/Name and Name.do. ACTIONS of
 * conf/RestAPI.json names the action class; the mTCall parameter names its method, which takes
 * (request, response) and runs on the class's getInstance() (or statically). Without mTCall the
 * method is "unspecified", else "execute". A returned view name is forwarded to its page (VIEWS).
 * REST API requests are first checked by the product's authorization (AUTHORIZATION_CLASS) and
 * may be routed to another product (URI_ROUTE_CLASS). A product's call to an API of another product
 * (/RestAPI/P2P/API_NAME) goes to the action named P2P, which relays it. Errors are answered as the
 * JSON of the error handler's properties.
 */
public class RestAPIServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    private static final String REST_API_PREFIX = "/RestAPI/WC/";
    private static final String P2P_PREFIX = "/RestAPI/P2P/";
    private static final String API_NOT_FOUND = "00000006";
    private static final String NOT_AUTHORIZED = "00000010";

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        boolean isRestAPI = path.startsWith(REST_API_PREFIX);
        String actionName = isRestAPI ? path.substring(REST_API_PREFIX.length()).split("/")[0]
                : path.startsWith(P2P_PREFIX) ? "P2P" : path.substring(path.lastIndexOf('/') + 1);
        String className = RestAPIUtil.getRestAPIConf().getJSONObject("ACTIONS").optString(actionName, null);
        RestAPIAuthorization authorization = null;
        try {
            if (className == null) {
                answerError(response, HttpServletResponse.SC_FORBIDDEN, API_NOT_FOUND);
                return;
            }
            if (isRestAPI) {
                authorization = (RestAPIAuthorization) RestAPIUtil.getConfiguredInstance("AUTHORIZATION_CLASS");
                if (authorization != null && !isAuthorized(authorization, request, response)) {
                    return;
                }
                URIRouteAPI uriRoute = (URIRouteAPI) RestAPIUtil.getConfiguredInstance("URI_ROUTE_CLASS");
                if (uriRoute != null && uriRoute.routeRequest(request, response)) {
                    return;
                }
            }
            Class<?> actionClass = Class.forName(className);
            Method method = getActionMethod(actionClass, request.getParameter("mTCall"));
            if (method == null) {
                answerError(response, HttpServletResponse.SC_FORBIDDEN, API_NOT_FOUND);
                return;
            }
            Object action = Modifier.isStatic(method.getModifiers()) ? null : actionClass.getMethod("getInstance").invoke(null);
            Object view = method.invoke(action, request, response);
            if (view instanceof String) {
                forward((String) view, request, response);
            }
        } catch (InvocationTargetException e) {
            LOGGER.log(Level.INFO, "Action " + actionName + " failed", e.getCause());
            answerError(response, 0, e.getCause().getMessage());
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Request " + path + " failed", e);
            answerError(response, 0, e.getMessage());
        } finally {
            if (authorization != null) {
                authorization.cleanupTask(request, response);
            }
        }
    }

    private boolean isAuthorized(RestAPIAuthorization authorization, HttpServletRequest request, HttpServletResponse response) throws IOException {
        String refusal = NOT_AUTHORIZED;
        try {
            if (authorization.isAuthorized(request)) {
                return true;
            }
        } catch (Exception e) {
            refusal = e.getMessage();
        }
        LOGGER.log(Level.INFO, "Request {0} refused: {1}", new Object[] { request.getRequestURI(), refusal });
        answerError(response, HttpServletResponse.SC_FORBIDDEN, refusal);
        return false;
    }

    private static Method getActionMethod(Class<?> actionClass, String mTCall) {
        for (String name : mTCall != null ? new String[] { mTCall } : new String[] { "unspecified", "execute" }) {
            try {
                return actionClass.getMethod(name, HttpServletRequest.class, HttpServletResponse.class);
            } catch (NoSuchMethodException e) {
                // try the next name
            }
        }
        return null;
    }

    private static void forward(String view, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String page = RestAPIUtil.getRestAPIConf().getJSONObject("VIEWS").optString(view, null);
        if (page == null) {
            LOGGER.log(Level.SEVERE, "No page for the view {0}", view);
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        request.getRequestDispatcher(page).forward(request, response);
    }

    /**
     * Writes the error handler's properties for the code as JSON. Status 0 means: 200 when the
     * handler knows the code, else 500.
     */
    private static void answerError(HttpServletResponse response, int status, String errorCode) throws IOException {
        Properties errorProps = new RestAPIErrorHandlerImpl().getErrorProperties(errorCode, null);
        JSONObject answer = errorProps != null ? new JSONObject(errorProps) : new JSONObject().put("STATUS_MESSAGE", String.valueOf(errorCode));
        if (response.isCommitted()) {
            return;
        }
        response.resetBuffer();
        response.setStatus(status != 0 ? status : errorProps != null ? HttpServletResponse.SC_OK : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(answer.toString());
    }
}
