/*
 * Turns an error condition on a dashboard widget into a JSON object that the layout can show in
 * place of the widget. Each handler reads the request's resource bundle, the product id and
 * sometimes a domain name from errorParams. It looks up the product's record in the framework
 * LayoutUtil.productsMap and fills MESSAGE, usually SUB_MESSAGE, POINT_PRODUCT_ID,
 * PRODUCT_DISPLAY_NAME and DELETE_WIDGETS, which every handler sets to false. Every handler
 * catches any exception, logs it at INFO and returns whatever keys it had already put, so a caller
 * can get an empty or partial object instead of an exception. The domain handler also reads the
 * workgroup product list that the server-side LayoutUtil loads from the database.
 */
package com.calvodex.log360.server.dashboard.errorhander;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.LayoutUtil;
import com.calvodex.ads.fw.dashboard.errorhandling.ADSLayoutErrorHandler;
import com.calvodex.ads.fw.i18n.I18N;

import java.util.logging.Logger;

import org.json.JSONObject;

public class Log360DashboardErrorHandler extends ADSLayoutErrorHandler {

    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Builds the no-managed-servers component, which has no SUB_MESSAGE. The product lookup runs
     * before any put, so a missing product, a missing bundle or a failing getString leaves the
     * returned object empty.
     */
    public JSONObject noManagedServersFoundErrorHandler(JSONObject errorParams) {

        JSONObject errorComponent = new JSONObject();

        try{
            ADSResourceBundle resourceBundle = (ADSResourceBundle) errorParams.opt("RESOURCE_BUNDLE");
            // optLong gives 0 when PRODUCT_ID is absent or not numeric, and that 0 is boxed and
            // used as the productsMap key.
            Long productId = errorParams.optLong("PRODUCT_ID");
            // The product record must exist under this Long key. If the lookup returns null, the
            // optString call throws, the catch logs it, and the method returns the still empty
            // object.
            String productDisplayName = ((JSONObject)LayoutUtil.productsMap.get(productId)).optString("DISPLAY_NAME");

            errorComponent.put("MESSAGE", resourceBundle.getString("ads.dashboard.error.no_managed_servers_found"));
            errorComponent.put("POINT_PRODUCT_ID", productId);
            errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
            errorComponent.put("DELETE_WIDGETS", false);

        }catch(Exception e){
            out.log(java.util.logging.Level.INFO,"Exception while processing error component "+e);
        }

        return errorComponent;

    }

    /**
     * Picks the MESSAGE and SUB_MESSAGE keys by the product's PRODUCT_TYPE, and passes the product
     * display name as the single argument to each sub-message.
     */
    public JSONObject headerNotFoundErrorHandler(JSONObject errorParams) {

        JSONObject errorComponent = new JSONObject();

        try{
            ADSResourceBundle resourceBundle = (ADSResourceBundle) errorParams.opt("RESOURCE_BUNDLE");
            Long productId = errorParams.optLong("PRODUCT_ID");
            JSONObject productDetails = (JSONObject) LayoutUtil.productsMap.get(productId);

            String productType = productDetails.optString("PRODUCT_TYPE");

            // A type outside these four cases has no default branch, and that includes the empty
            // string optString returns when PRODUCT_TYPE is absent. The result then carries only
            // the product id, display name and DELETE_WIDGETS, with no MESSAGE.
            switch (productType) {

                case "DOMAIN_BASED_PRODUCT":
                    errorComponent.put("MESSAGE",resourceBundle.getString("ads.error.domain.config.message"));
                    errorComponent.put("SUB_MESSAGE", resourceBundle.handleGetObject("ads.error.domain.config.submessage",new String[]{productDetails.optString("DISPLAY_NAME")}));
                    break;
                case "TENANT_BASED_PRODUCT":
                    errorComponent.put("MESSAGE",resourceBundle.getString("ads.error.tenant.config.message"));
                    errorComponent.put("SUB_MESSAGE", resourceBundle.handleGetObject("ads.error.tenant.config.submessage",new String[]{productDetails.optString("DISPLAY_NAME")}));
                    break;
                case "ORGANIZATION_BASED_PRODUCT":
                    errorComponent.put("MESSAGE",resourceBundle.getString("ads.error.exchange.config.message"));
                    errorComponent.put("SUB_MESSAGE", resourceBundle.handleGetObject("ads.error.exchange.config.submessage",new String[]{productDetails.optString("DISPLAY_NAME")}));
                    break;
                case "CLOUD_BASED_PRODUCT":
                    errorComponent.put("MESSAGE",resourceBundle.getString("ads.error.cloud.config.message"));
                    errorComponent.put("SUB_MESSAGE", resourceBundle.handleGetObject("ads.error.cloud.config.submessage",new String[]{productDetails.optString("DISPLAY_NAME")}));
                    break;

            }
            String productDisplayName = ((JSONObject)LayoutUtil.productsMap.get(productId)).optString("DISPLAY_NAME");

            errorComponent.put("POINT_PRODUCT_ID", productId);
            errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
            errorComponent.put("DELETE_WIDGETS", false);

        }catch(Exception e){
            out.log(java.util.logging.Level.INFO,"Exception while processing error component "+e);
        }

        return errorComponent;

    }

    /**
     * Has the same shape as the no-managed-servers handler and differs only in the message key.
     */
    public JSONObject widgetUnsupportedInLimitedFeatureErrorHandler(JSONObject errorParams) {

        JSONObject errorComponent = new JSONObject();

        try{
            ADSResourceBundle resourceBundle = (ADSResourceBundle) errorParams.opt("RESOURCE_BUNDLE");
            Long productId = errorParams.optLong("PRODUCT_ID");
            String productDisplayName = ((JSONObject)LayoutUtil.productsMap.get(productId)).optString("DISPLAY_NAME");

            errorComponent.put("MESSAGE",resourceBundle.getString("ads.dashboard.widget_unsupported_in_limited_version"));
            errorComponent.put("POINT_PRODUCT_ID", productId);
            errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
            errorComponent.put("DELETE_WIDGETS", false);

        }catch(Exception e){
            out.log(java.util.logging.Level.INFO,"Exception while processing error component "+e);
        }

        return errorComponent;

    }

    public JSONObject cloudAccountNotFoundErrorHandler(JSONObject errorParams) {

        JSONObject errorComponent = new JSONObject();

        try{
            ADSResourceBundle resourceBundle = (ADSResourceBundle) errorParams.opt("RESOURCE_BUNDLE");
            Long productId = errorParams.optLong("PRODUCT_ID");
            String productDisplayName = ((JSONObject)LayoutUtil.productsMap.get(productId)).optString("DISPLAY_NAME");
            // A missing DOMAIN_NAME becomes an empty string, which is still passed as the
            // sub-message argument.
            String domainName = errorParams.optString("DOMAIN_NAME");

            String subMessage = resourceBundle.handleGetObject("ads.dashboard.cloud_error_sub_message", new String[]{domainName});

            // MESSAGE comes from the global I18N bundle rather than the request's bundle, while
            // SUB_MESSAGE comes from the request bundle.
            errorComponent.put("MESSAGE", I18N.getInstance().getBundle().getString("ads.dashboard.error.cloud_account_incorrect"));
            errorComponent.put("SUB_MESSAGE",subMessage);
            errorComponent.put("POINT_PRODUCT_ID", productId);
            errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
            errorComponent.put("DELETE_WIDGETS", false);

        }catch(Exception e){
            out.log(java.util.logging.Level.INFO,"Exception while processing error component "+e);
        }

        return errorComponent;

    }

    /**
     * Chooses one of three outcomes by domain name: an unsupported-source message for workgroups
     * on products that do not allow them, a workgroup-not-found message for products that do, and
     * a domain-not-found message for every other name.
     */
    public JSONObject domainNotFoundErrorHandler(JSONObject errorParams) {

        JSONObject errorComponent = new JSONObject();

        try{
            ADSResourceBundle resourceBundle = (ADSResourceBundle) errorParams.opt("RESOURCE_BUNDLE");
            Long productId = errorParams.optLong("PRODUCT_ID");
            String productDisplayName = ((JSONObject)LayoutUtil.productsMap.get(productId)).optString("DISPLAY_NAME");
            String domainName = errorParams.optString("DOMAIN_NAME");

            String subMessage;

            // With no DOMAIN_NAME, the sub-message points to the product's domain configuration;
            // otherwise it names both the missing domain and the product. This value is used only
            // in the final else branch below.
            if(domainName.isEmpty()){
                subMessage = resourceBundle.handleGetObject("ads.error.domain.config.submessage", new String[]{productDisplayName});
            } else {
                subMessage = resourceBundle.handleGetObject("ads.dashboard.nodomain.errorhandler.text", new String[]{domainName, productDisplayName});
            }

            /*"Workgroup Servers" is treated as a domain; products that do not allow workgroups get an unsupported source message.*/
            if(domainName.equalsIgnoreCase("Workgroup Servers") && !com.calvodex.log360.server.dashboard.util.LayoutUtil.workGroupAllowedProducts.contains(productId)){
                // The name matches case-insensitively. For example, "workgroup servers" for
                // product 7, when 7 is absent from the cached list, sets only MESSAGE and no
                // SUB_MESSAGE. That list is filled when the server LayoutUtil class initializes,
                // so products flagged in the table afterwards are not seen here.
                errorComponent.put("MESSAGE",resourceBundle.getString("ads.dashboard.common.unsupported_source"));
                
            }else if(domainName.equalsIgnoreCase("Workgroup Servers")){
            	// Reached only for products in the workgroup list; the sub-message takes the
            	// product display name.
            	errorComponent.put("MESSAGE",resourceBundle.getString("ads.dashboard.widget.workgroup_servers_not_found"));
            	errorComponent.put("SUB_MESSAGE",resourceBundle.handleGetObject("ads.dashboard.widget.workgroup_sub_message", new String[]{productDisplayName})); 
            	
            } else {
                // Covers every other domain name, including an empty one, which then gets the
                // configuration sub-message chosen above.
                errorComponent.put("MESSAGE", I18N.getInstance().getBundle().getString("ads.restapi.error.domain_not_found"));
                errorComponent.put("SUB_MESSAGE", subMessage);
            }

            errorComponent.put("POINT_PRODUCT_ID", productId);
            errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
            errorComponent.put("DELETE_WIDGETS", false);

        }catch(Exception e){
            out.log(java.util.logging.Level.INFO,"Exception while processing error component "+e);
        }

        return errorComponent;

    }
    
    /**
     * Uses a fixed access-denied message and sub-message that take no arguments; only the product
     * id and display name vary between calls.
     */
    public JSONObject domainAccessDeniedErrorHandler(JSONObject errorParams) {

        JSONObject errorComponent = new JSONObject();

        try{
        	
        	ADSResourceBundle resourceBundle = (ADSResourceBundle) errorParams.opt("RESOURCE_BUNDLE");
            Long productId = errorParams.optLong("PRODUCT_ID");
            String productDisplayName = ((JSONObject)LayoutUtil.productsMap.get(productId)).optString("DISPLAY_NAME");    
			String message = resourceBundle.getString("ads.dashboard.widget.access_denied_message");
			String subMessage = resourceBundle.getString("ads.dashboard.widget.access_denied_sub_message");
			
			errorComponent.put("MESSAGE", message);
			errorComponent.put("SUB_MESSAGE", subMessage);
            errorComponent.put("POINT_PRODUCT_ID", productId);
            errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
            errorComponent.put("DELETE_WIDGETS", false);

        }catch(Exception e){
            out.log(java.util.logging.Level.INFO,"Exception while processing error component "+e);
        }

        return errorComponent;

    }
    
    /**
     * Has the same shape as the access-denied handler, using the user-not-authorized keys.
     */
    public JSONObject userNotAuthorizedErrorHandler(JSONObject errorParams) {

        JSONObject errorComponent = new JSONObject();

        try{
        	
        	ADSResourceBundle resourceBundle = (ADSResourceBundle) errorParams.opt("RESOURCE_BUNDLE");
            Long productId = errorParams.optLong("PRODUCT_ID");
            String productDisplayName = ((JSONObject)LayoutUtil.productsMap.get(productId)).optString("DISPLAY_NAME");    
			String message = resourceBundle.getString("ads.dashboard.widget.user_not_auth_message");
			String subMessage = resourceBundle.getString("ads.dashboard.widget.user_not_auth_sub_message");
			
			errorComponent.put("MESSAGE", message);
			errorComponent.put("SUB_MESSAGE", subMessage);
            errorComponent.put("POINT_PRODUCT_ID", productId);
            errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
            errorComponent.put("DELETE_WIDGETS", false);

        }catch(Exception e){
            out.log(java.util.logging.Level.INFO,"Exception while processing error component "+e);
        }

        return errorComponent;

    }


}
