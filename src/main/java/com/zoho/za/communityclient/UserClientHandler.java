/*
 * Checks, signs out and logs in a user against a remote community service, returning the service's
 * JSON reply or a small status object with "no" 1 on failure. Each call builds a JSON parameter
 * object that names the server endpoint as "requestURL", sends it through CSURLConnection to the
 * configured community API URL, and parses the reply. Three browser cookies tie a local HTTP
 * session to a community login: verifyLoginOTP sets them through
 * CommunityUtil.setCommunityCookies, checkUser reads them, and signOutFromCommunity or an "Invalid
 * Session" reply removes them. The OTP and invalidate calls address a login transaction by the id
 * found under "data" in their params.
 */
package com.zoho.za.communityclient;

import com.adventnet.authentication.util.AuthUtil;
import com.zoho.za.community.server.util.EncryptionUtil;
import com.zoho.za.community.server.util.StringUtil;
import com.zoho.za.communityclient.connection.CSURLConnection;
import com.zoho.za.communityclient.util.CommunityUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class UserClientHandler {

    private static Logger logger = Logger.getLogger(com.zoho.za.communityclient.UserClientHandler.class.getName());


    /**
     * The result's "user" key holds either the community server's reply or a local status object,
     * where "no" 1 marks an error. currentSessionID must equal the adcommunityID cookie value,
     * otherwise the community login is treated as belonging to another session.
     */
    public static JSONObject checkUser(Cookie[] cookies, String currentSessionID, HttpServletResponse response) {

        JSONObject responseSent = new JSONObject();

        try {
            Cookie emailCookie = CommunityUtil.getCookie(cookies, "adcommunityEmail");
            Cookie adCommunityIDCookie = CommunityUtil.getCookie(cookies, "adcommunityID");
            Cookie communityIDCookie = CommunityUtil.getCookie(cookies, "communityID");

            // If any of the three cookies is missing, the user is not signed in to the community,
            // so the reply carries "no" 0 with only the local login name.
            if (emailCookie == null || adCommunityIDCookie == null || communityIDCookie == null) {
                responseSent.put("user", new JSONObject().put("no", 0).put("name", AuthUtil.getUserCredential().getLoginName()));
            } else {

                // The ID cookie stores the session ID it was created under, so a mismatch means
                // the session changed. The remote login is ended first, then the check runs again
                // with null instead of the request's cookies, because removing cookies only
                // changes the response and the array still holds the old values.
                if (!adCommunityIDCookie.getValue().equals(currentSessionID)) {
                    signOutFromCommunity(emailCookie.getValue(), communityIDCookie.getValue(), response);
                    return UserClientHandler.checkUser(null, currentSessionID, response);
                }
                JSONObject params = new JSONObject();
                params.put("requestURL",CommunityUtil.getCommunityLinkProperty("Server_checkUser"));
                params.put("email",emailCookie.getValue());
                params.put("communityID",communityIDCookie.getValue());

                // Parameters travel encrypted inside a single "params" query value rather than as
                // separate query fields.
                String url = CommunityUtil.getCommunityLinkProperty("communityAPIURL")+"?"+"params"+"="+ EncryptionUtil.getEncryptedString(params.toString());

                String result = CSURLConnection.getConnectionResult(url);

                JSONObject fromCheckInCommunityServer = new JSONObject(result);

                // A "no" of 1 is a failed check, and an "Invalid Session" error also drops the
                // stored cookies. In either case the local login name is added so callers can
                // still show the locally logged-in user.
                if (fromCheckInCommunityServer.getInt("no") == 1) {
                    if (fromCheckInCommunityServer.has("error") && fromCheckInCommunityServer.getString("error").equals("Invalid Session"))
                        CommunityUtil.removeCookies(response);
                    // If an error reply has no "error" key, the reason is logged as empty and the
                    // reply is still passed on to the caller.
                    logger.log(Level.FINE, "CheckUser error in checking for user:" + fromCheckInCommunityServer.optString("error"));
                    fromCheckInCommunityServer.put("name", AuthUtil.getUserCredential().getLoginName());

                } else {
                    // A successful reply must contain "EMAIL", otherwise getString throws and the
                    // catch reports the server as offline. System details are then refreshed for
                    // this community ID.
                    logger.log(Level.FINE, "CheckUser details:" + fromCheckInCommunityServer.getString("EMAIL"));
                    CommunityClientHandler.updateSystemDetails(communityIDCookie.getValue());
                }

                logger.log(Level.FINE, "CheckUser response: " + result + System.getProperty("line.separator"));

                responseSent.put("user", fromCheckInCommunityServer);
            }

        } catch (Exception e) {
            // Any failure, including a network error, an unparseable reply or a missing key,
            // reaches the caller as "server offline" with "no" 1.
            logger.log(Level.SEVERE, "CheckUser Exception checking for user:" + e.toString());
            JSONObject errorJson = new JSONObject();
            errorJson.put("no", 1);
            errorJson.put("error", "server offline");
            responseSent.put("user", errorJson);
        }

        logger.log(Level.FINE, "CheckUser After sending obj:" + responseSent);

        return responseSent;
    }

    /**
     * Returns "no" 0 with the raw reply text under "data", or "no" 1 on failure. Cookies are
     * removed only when the remote call returns without throwing.
     */
    public static JSONObject signOutFromCommunity(String userEmail, String communityID, HttpServletResponse response) {
        JSONObject responseJson = new JSONObject();
        try {

            logger.log(Level.FINE, " Commmunity Server Signout  " + System.getProperty("line.separator"));

            JSONObject params = new JSONObject();
            params.put("requestURL",CommunityUtil.getCommunityLinkProperty("Server_communitySignout"));
            params.put("communityID",communityID);
            params.put("email",userEmail);

            String url = CommunityUtil.getCommunityLinkProperty("communityAPIURL")+"?"+"params"+"="+ EncryptionUtil.getEncryptedString(params.toString());
            String result = CSURLConnection.getConnectionResult(url);
            responseJson.put("data", result);
            responseJson.put("no", 0);
            CommunityUtil.removeCookies(response);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in serverSignout:" + e.toString());
            responseJson.put("no", 1);
        }
        return responseJson;

    }

    /**
     * POSTs params to the login endpoint, modifying params in place by adding "requestURL".
     * Returns the parsed reply as is, or {"no":1} if the call or the parsing fails.
     */
    public static JSONObject initializeLoginTxn(JSONObject params){
        JSONObject responseJson = new JSONObject();
        try {
            String url = CommunityUtil.getCommunityLinkProperty("Server_loginURL");
            params.put("requestURL",url);
            String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityLinkProperty("communityAPIURL"), "POST",params);
            responseJson = new JSONObject(result);
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while initializing login transaction : ",e);
            responseJson.put("no", 1);
        }

        return responseJson;
    }

    public static JSONObject invalidateLoginTxn(JSONObject params){
        JSONObject responseJson = new JSONObject();
        try {
            // The transaction id from params.data.id is appended to the login URL, so id "42"
            // gives <loginURL>/42. An empty reply, which a 204 produces, leaves an empty object as
            // the result.
            String url = CommunityUtil.getCommunityLinkProperty("Server_loginURL")+ "/" + params.getJSONObject("data").getString("id");
            params.put("requestURL",url);
            String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityLinkProperty("communityAPIURL"), "DELETE",params);
            if(!StringUtil.isNullorEmpty(result))
                responseJson = new JSONObject(result);
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while invalidating login transaction : ",e);
            responseJson.put("no", 1);
        }

        return responseJson;
    }

    public static JSONObject sendLoginOTP(JSONObject params){
        JSONObject responseJson = new JSONObject();
        try {
            String url = CommunityUtil.getCommunityLinkProperty("Server_loginURL")+ "/" + params.getJSONObject("data").getString("id");
            params.put("requestURL",url);
            // The HTTP method stays POST, and a patch is signalled only by the IS_PATCH_CALL flag
            // inside the parameters.
            params.put("IS_PATCH_CALL", true);
            String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityLinkProperty("communityAPIURL"), "POST",params);
            responseJson = new JSONObject(result);
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while sending login OTP : ",e);
            responseJson.put("no", 1);
        }

        return responseJson;
    }

    public static JSONObject verifyLoginOTP(HttpServletRequest request, HttpServletResponse response, JSONObject params){
        JSONObject responseJson = new JSONObject();
        try {
            String url = CommunityUtil.getCommunityLinkProperty("Server_loginURL")+ "/" + params.getJSONObject("data").getString("id");
            params.put("requestURL",url);
            params.put("IS_PATCH_CALL", true);
            String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityLinkProperty("communityAPIURL"), "POST",params);
            responseJson = new JSONObject(result);

            // A reply without "errors" whose data.attributes.post_params holds "sid" is a
            // completed login. The sid becomes the community ID in both the cookies and the
            // session, bound to the current session ID so checkUser can later detect a session
            // change. If any nested object is missing, the exception here adds "no" 1 to the
            // already parsed reply.
            if(!responseJson.has("errors") && responseJson.optJSONObject("data").optJSONObject("attributes").optJSONObject("post_params").has("sid")) {
                String communityIDValue = responseJson.optJSONObject("data").optJSONObject("attributes").optJSONObject("post_params").getString("sid");
                String email = responseJson.optJSONObject("data").optJSONObject("attributes").optJSONObject("post_params").optJSONObject("communityUser").getString("EMAIL");

                CommunityUtil.setCommunityCookies(response, email, request.getSession().getId(), communityIDValue);
                request.getSession().setAttribute("communityID", communityIDValue);
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while verifying login OTP : ",e);
            responseJson.put("no", 1);
        }

        return responseJson;
    }

}
