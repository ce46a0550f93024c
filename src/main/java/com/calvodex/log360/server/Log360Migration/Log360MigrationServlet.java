/*
 * Serves migration requests, choosing the action from the mTCall parameter, and handles GET
 * exactly like POST. Every action first calls isUserAuthenticated, which either returns or throws.
 * Most failures are answered by writing the exception message as the response. Actions that return
 * data take the caller's PUBLICKEY and pass the serialized JSON to CryptoManager with RSA and
 * 128-bit AES settings before sending it. Other actions delegate to Log360MigrationApi or the file
 * migration handler. The shutDown action records the migration in service.properties and then asks
 * the service wrapper to stop the JVM.
 */
package com.calvodex.log360.server.Log360Migration;

import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;
import com.calvodex.ads.fw.common.util.PropertiesFileUtil;
import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.log360.server.security.cryptography.CryptoManager;
import com.calvodex.log360.server.util.Log360Util;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;

public class Log360MigrationServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(Log360MigrationServlet.class.getName());

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        String mtCall = request.getParameter("mTCall");
        JSONObject result = new JSONObject();
        // A missing call name is treated like an unknown one
        if (mtCall == null) {
            // No response body is written here, and a value matching no case also ends with
            // nothing written, since the switch has no default.
            return;
        }
        switch (mtCall) {
            case "authentication":
                try {
                    // Throws when authentication fails, with a message carrying a JSON error
                    // object that the catch below parses.
                    isUserAuthenticated(request);
                    // Set to true on the first successful authentication only; later calls find it
                    // already true and leave it.
                    boolean isFirstRequest = CommonUtil.getProductParamBooleanValue("IS_ONE_BUILD_INSTALLED");
                    if(!isFirstRequest){
                        CommonUtil.setProductParamValue("IS_ONE_BUILD_INSTALLED", "true");
                    }
                    result.put("status", "SUCCESS");
                    result.put("STATUS_CODE", 0);
                    CommonUtil.setResponseJSON(response, result);
                } catch (Exception e) {
                    JSONObject errorObject = new JSONObject();
                    try {
                        // If the message is not JSON text, the parse fails and the original
                        // exception is logged. The status then falls back to an empty string
                        // because errorObject stays empty.
                        errorObject = new JSONObject(e.getMessage());
                    } catch (Exception parseException) {
                        LOGGER.log(Level.SEVERE, " Exception during authentication: ", e);
                    }
                    result.put("status", errorObject.optString("STATUS_MESSAGE",""));
                    result.put("STATUS_CODE", -1);
                    CommonUtil.setResponseJSON(response, result);
                }
                break;
            case "getMigrationData":
                try {
                    isUserAuthenticated(request);
                    String publicKey = request.getParameter("PUBLICKEY");
                    // Checked only after authentication, so a caller who fails authentication gets
                    // that error instead.
                    if (publicKey == null) {
                        throw new Exception("public key is not found");
                    }
                    // Runs the full module collection, then encrypts its JSON text with the
                    // caller's public key under RSA/ECB/PKCS1 and 128-bit AES settings. The key is
                    // passed as an object holding KEY_ALGORITHM and PUBLIC_KEY.
                    JSONObject encryptedMigrationData = CryptoManager.doSymmetricEncyptiontion(CryptoManager.AsymmetricEncryptDecryptAlgorithm.RSA_ECB_PKCS1PADDING, CryptoManager.SymmetricEncryptDecryptAlgorithm.AES, CryptoManager.KeyLength.KEY_LENGTH_128, Log360MigrationHandler.getMigrationData().toString(), new JSONObject().put("KEY_ALGORITHM", CryptoManager.KeyAlgorithm.RSA).put("PUBLIC_KEY", publicKey));
                    CommonUtil.setResponseJSON(response, encryptedMigrationData);
                } catch (Exception e) {
                    CommonUtil.setResponseJSON(response, e.getMessage());
                }
                break;
            case "shutDown":
                try {
                    isUserAuthenticated(request);
                    // If LOG360_ONE_URL is missing, setProperty below throws NullPointerException
                    // because Properties rejects null values. The file is then not updated and the
                    // server is not stopped.
                    String log360OneUrl = request.getParameter("LOG360_ONE_URL");
                    // Resolved from the server.home system property, defaulting to the working
                    // directory, giving server.home/conf/service.properties.
                    Properties properties = PropertiesFileUtil.getPropertiesFromFile(System.getProperty("server.home", ".") + File.separator + "conf" + File.separator + "service.properties");
                    properties.setProperty("is_migrated", String.valueOf(true));
                    properties.setProperty("is_remotely_hosted", String.valueOf(Log360Util.isRemotelyHostedProduct("CalvoDex EventLog Analyzer")));
                    properties.setProperty("new_link", log360OneUrl);
                    // Written before the stop request so the migrated flag and new link are on
                    // disk when the service goes down.
                    PropertiesFileUtil.updatePropertiesFile(properties, System.getProperty("server.home", ".") + File.separator + "conf" + File.separator + "service.properties");
                    // stopAndReturn starts the wrapper's shutdown and returns without blocking the
                    // caller, which lets the success response below still be written.
                    WrapperManager.stopAndReturn(0);
                    result = new JSONObject();
                    result.put("response", "SUCCESS");
                    // Written straight to the response writer rather than through setResponseJSON,
                    // unlike the other actions.
                    response.getWriter().write(result.toString());
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, " Exception while shutting down Log360 server: ", e);
                    CommonUtil.setResponseJSON(response, e.getMessage());
                }
                break;
            case "updateELADetails":
                try {
                    isUserAuthenticated(request);
                    // The parameter is HTML-unescaped before parsing, so entity-encoded quotes
                    // such as &quot; become real JSON quotes. A missing parameter makes the JSON
                    // construction throw, and that message is returned.
                    JSONObject log360Details = new JSONObject(StringEscapeUtils.unescapeHtml4(request.getParameter("LOG360_DETAILS")));
                    result = Log360MigrationApi.updateLog360OneProductDetailsStatusApi(log360Details);
                    CommonUtil.setResponseJSON(response, result);
                } catch (Exception e) {
                    CommonUtil.setResponseJSON(response, e.getMessage());
                }
                break;
            case "getSyncStatus":
                try {
                    isUserAuthenticated(request);
                    CommonUtil.setResponseJSON(response, Log360MigrationApi.getDBSyncStatus());
                } catch (Exception e) {
                    CommonUtil.setResponseJSON(response, e.getMessage());
                }
                break;
            case "getDBSyncData":
                try {
                    isUserAuthenticated(request);
                    String publicKey = request.getParameter("PUBLICKEY");
                    if (publicKey == null) {
                        throw new Exception("public key is not found");
                    }
                    JSONObject encryptedMigrationData = CryptoManager.doSymmetricEncyptiontion(CryptoManager.AsymmetricEncryptDecryptAlgorithm.RSA_ECB_PKCS1PADDING, CryptoManager.SymmetricEncryptDecryptAlgorithm.AES, CryptoManager.KeyLength.KEY_LENGTH_128, Log360MigrationApi.getDBSyncDataObj().toString(), new JSONObject().put("KEY_ALGORITHM", CryptoManager.KeyAlgorithm.RSA).put("PUBLIC_KEY", publicKey));
                    CommonUtil.setResponseJSON(response, encryptedMigrationData);
                } catch (Exception e) {
                    CommonUtil.setResponseJSON(response, e.getMessage());
                }
                break;
            case "startAndStopReverseProxyServer":
                try {
                    isUserAuthenticated(request);
                    String publicKey = request.getParameter("PUBLICKEY");
                    // Only the presence of PUBLICKEY is checked; the value of OPERATION is passed
                    // on unchanged.
                    if (publicKey == null) {
                        throw new Exception("public key is not found");
                    }
                    String operation = request.getParameter("OPERATION");
                    result = Log360MigrationApi.updateReverseProxyServerStatus(operation);
                    CommonUtil.setResponseJSON(response, result);

                } catch (Exception e) {
                    CommonUtil.setResponseJSON(response, e.getMessage());
                }
                break;

            case "getFileMigrationData":
                try {
                    isUserAuthenticated(request);
                    String publicKey = request.getParameter("PUBLICKEY");
                    // The module list is parsed before the public key check, so a missing or
                    // malformed list fails first with a parse error.
                    JSONArray requiredModulesList = new JSONArray(StringEscapeUtils.unescapeHtml4(request.getParameter("requiredModulesList")));
                    if (publicKey == null) {
                        throw new Exception("public key is not found");
                    }
                    // Same encryption as getMigrationData, applied to the file-migration data for
                    // just the requested modules.
                    JSONObject encryptedMigrationData = CryptoManager.doSymmetricEncyptiontion(CryptoManager.AsymmetricEncryptDecryptAlgorithm.RSA_ECB_PKCS1PADDING, CryptoManager.SymmetricEncryptDecryptAlgorithm.AES, CryptoManager.KeyLength.KEY_LENGTH_128,Log360FileMigrationHandler.getFileMigrationData(requiredModulesList).toString(), new JSONObject().put("KEY_ALGORITHM", CryptoManager.KeyAlgorithm.RSA).put("PUBLIC_KEY", publicKey));
                    CommonUtil.setResponseJSON(response, encryptedMigrationData);
                } catch (Exception e) {
                    CommonUtil.setResponseJSON(response, e.getMessage());
                }
                break;
            case "getMigrationFile":
                try {
                    isUserAuthenticated(request);
                    String publicKey = request.getParameter("PUBLICKEY");
                    if (publicKey == null) {
                        throw new Exception("public key is not found");
                    }
                    // The file handler writes the response itself; this branch writes only when an
                    // exception is thrown.
                    Log360FileMigrationHandler.getMigrationFile(request,response);
                } catch (Exception e) {
                    CommonUtil.setResponseJSON(response, e.getMessage());
                }
                break;
            case "getChildComponentsStatus":
                try {
                    isUserAuthenticated(request);
                    Log360MigrationApi.getChildComponentsStatus(request,response);
                }catch (Exception e) {
                    CommonUtil.setResponseJSON(response,e.getMessage());
                }
                break;

        }

    }

    /**
     * Returns normally when the caller is accepted and otherwise throws an Exception whose message
     * is an ADSErrorHandler error object in JSON text. USERNAME and PASSWORD must both be present.
     * A non-empty USERNAME is checked as a super admin. An empty one is accepted only for a
     * request from the same host that is not forwarded through a proxy.
     */
    private static void isUserAuthenticated(HttpServletRequest request) throws Exception {
        String userName = request.getParameter("USERNAME");
        String password = request.getParameter("PASSWORD");
        String clientHost = request.getRemoteAddr();
        if (userName != null && password != null) {
            if (userName != null && !userName.equalsIgnoreCase("")) {
                String domainName = CommonUtil.getApplicationDomainName();
                // The domain stays the application domain unless isProductUser is present and is
                // anything other than true (case-insensitive), in which case the domainName
                // parameter is used.
                if (request.getParameter("isProductUser") != null && !Boolean.parseBoolean(request.getParameter("isProductUser"))) {
                    domainName = request.getParameter("domainName");
                }
                String authenticatorClass = CommonUtil.getProductParamValue("PRODUCT_AUTHENTICATION_CLASS");
                // PRODUCT_AUTHENTICATION_CLASS, when set, names a class that is created by
                // reflection with its no-argument constructor and cast to ADSProductAuthenticator;
                // otherwise the base authenticator is used.
                ADSProductAuthenticator authenticator = authenticatorClass == null ? new ADSProductAuthenticator() : (ADSProductAuthenticator) (Class.forName(authenticatorClass)).newInstance();
                if (!authenticator.isSuperAdmin(userName, password, domainName, false)) {
                    throw new Exception(ADSErrorHandler.getErrorObject("00004000").toString());
                }

            } else if (!CommonUtil.isSameHost(clientHost) || ProxyUtil.isForwardedRequest(request)) {
                throw new Exception(ADSErrorHandler.getErrorObject("00007").toString());
            }
        } else {
            throw new Exception(ADSErrorHandler.getErrorObject("00000009").toString());
        }
    }
}
