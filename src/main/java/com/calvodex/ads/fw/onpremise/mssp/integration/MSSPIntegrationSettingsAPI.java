/*
 * Request handlers that add, remove and sync MSSP client products and report the DB sync position,
 * each writing its result to the response and returning null. processProductSettingsParams builds
 * the settings object that the save and remove handlers pass on. handleIntegrationFailure turns
 * any failure into an eSTATUS message. For a failed save, it also removes the ADS product entry.
 * getInstance lazily creates the single shared instance.
 */
package com.calvodex.ads.fw.onpremise.mssp.integration;

import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.integration.IntegrationHandler;
import com.calvodex.ads.fw.integration.IntegrationSettingsAPI;
import com.calvodex.ads.fw.onpremise.mssp.dbsync.MSSPDistributionHandler;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.util.OnPremMSSPClientUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSSPIntegrationSettingsAPI extends IntegrationSettingsAPI
{
    private static volatile MSSPIntegrationSettingsAPI instance = null;

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    /**
     * This uses double-checked locking on a volatile field. The second null check inside the lock
     * stops two threads that both saw null from each creating an instance.
     */
    public static MSSPIntegrationSettingsAPI getInstance()
    {
        if (instance == null)
        {
            synchronized (MSSPIntegrationSettingsAPI.class)
            {
                if (instance == null)
                {
                    instance = new MSSPIntegrationSettingsAPI();
                }
            }
        }
        return instance;
    }

    public String saveMSSPClient(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject statusObj;
        // The settings object starts empty, so handleIntegrationFailure gets a non-null object
        // even if parsing throws. That empty object has no UPDATE_TYPE, so it falls through to the
        // generic error lookup.
        JSONObject productSettings = new JSONObject();

        try
        {
            productSettings = processProductSettingsParams(request);
            // The MSSP product is added before the generic save. If the save throws,
            // handleIntegrationFailure removes the ADS product when PRODUCT_ID is present.
            MSSPIntegrationHandler.addMSSPProduct(productSettings);
            IntegrationHandler.save(productSettings);
            statusObj = new JSONObject();
            statusObj.put("PRODUCT_ID", productSettings.optLong("PRODUCT_ID"));
            statusObj.put("sSTATUS", MSSPIntegrationUtil.getSuccessStatus(productSettings.optString("UPDATE_TYPE")));

        }
        catch (Exception exception)
        {
            statusObj = handleIntegrationFailure(exception, productSettings);
        }

        CommonUtil.setResponseJSON(response, statusObj);
        return null;
    }

    public String removeMSSPClient(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject statusObj = new JSONObject();
        JSONObject productSettings = new JSONObject();
        try
        {
            productSettings = processProductSettingsParams(request);
            // The connection test runs only when the request asks for it. If the test throws,
            // nothing is removed.
            if(productSettings.optBoolean("HEALTH_CHECK_NEEDED"))
            {
                JumpToHandler.testConnection(productSettings, false);
            }
            statusObj = IntegrationHandler.remove(productSettings);
            MSSPIntegrationUtil.removeADSProduct(productSettings.getLong("PRODUCT_ID"));
            statusObj.put("sSTATUS", "ads.admin.integration_settings.message.remove_success");

        }
        catch (BaseStatusCode baseStatusCode)
        {
            // A BaseStatusCode reports its own display text and skips the rollback path. statusObj
            // is still the initial empty object unless IntegrationHandler.remove had already
            // returned.
            statusObj.put("eSTATUS", baseStatusCode.getDisplayText());
        }
        catch (Exception exception)
        {
            statusObj = handleIntegrationFailure(exception, productSettings);
        }
        CommonUtil.setResponseJSON(response, statusObj);
        return null;
    }

    public String syncNow(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject result = new JSONObject();
        try
        {
            // A missing or non-numeric PRODUCT_ID throws NumberFormatException, which leads to the
            // sync_failure message.
            Long productId = Long.parseLong(request.getParameter("PRODUCT_ID"));
            // forcePublish is true here, and only the first status object in the array is
            // examined.
            JSONObject status = MSSPDistributionHandler.synchronizeAll(productId, true).getJSONObject(0);
            // If either the fetch step or the execution step reports failure, in any letter case,
            // the sync becomes an error. Its message is the whole status JSON, so that JSON is
            // logged.
            if (status.optString("FETCH_STATUS").equalsIgnoreCase("failure") || status.optString("EXEC_STATUS").equalsIgnoreCase("failure"))
            {
                throw new Exception(status.toString());
            }
            result.put("sSTATUS", "ads.admin.integration_settings.syncnow.sync_success");
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, "Exception occurred in Integration sync now.", ex);
            result.put("eSTATUS", "ads.admin.integration_settings.syncnow.sync_failure");
        }
        CommonUtil.setResponseText(response, result.toString());
        return null;
    }

    @Override
    public JSONObject processProductSettingsParams(HttpServletRequest request) throws Exception
    {
        JSONObject productSettings = super.processProductSettingsParams(request);
        String updateType = productSettings.getString("UPDATE_TYPE");
        JSONArray featureDetailsArray = new JSONArray();
        JSONObject featureDetails = FeatureUtil.getFeatureDetails("MSSP_SUPPORT");

        // The feature details always go into the array. The array is attached as ADDITIONAL_PARAMS
        // only when the feature exists and IS_ENABLED is true.
        featureDetailsArray.put(featureDetails);

        if(featureDetails != null && featureDetails.optBoolean("IS_ENABLED"))
        {
            productSettings.put("ADDITIONAL_PARAMS", new JSONObject().put("FEATURES",featureDetailsArray));
        }

        if(updateType.equalsIgnoreCase("remove"))
        {
            Boolean healthCheckNeeded = Boolean.parseBoolean(request.getParameter("HEALTH_CHECK_NEEDED"));
            productSettings.put("HEALTH_CHECK_NEEDED",healthCheckNeeded);
        }
        if(updateType.equalsIgnoreCase("update"))
        {
            // For updates, the tag is the product tag name plus the product id; for example, tag
            // name T and PRODUCT_ID 42 give T_42. getLong throws if PRODUCT_ID is missing.
            productSettings.put("TAG_NAME", CommonUtil.getProductTagName() + "_" + productSettings.getLong("PRODUCT_ID"));
        }
        // The single NAME parameter fills NAME, PRODUCT_NAME, DISPLAY_NAME and COMPONENT_NAME.
        // These puts replace any value the superclass set under the same keys.
        productSettings.put("NAME",request.getParameter("NAME"));
        productSettings.put("EMAIL", request.getParameter("EMAIL"));
        productSettings.put("PRODUCT_NAME",request.getParameter("NAME"));
        productSettings.put("DISPLAY_NAME",request.getParameter("NAME"));
        productSettings.put("mTCall",updateType);
        productSettings.put("ICON_STYLE", CommonUtil.getProductIconStyle());
        productSettings.put("IS_CUSTOM_APP", false);
        productSettings.put("IS_PRIMARY_PRODUCT", true);
        productSettings.put("IS_ENABLED", true);
        productSettings.put("COMPONENT_NAME", request.getParameter("NAME"));
        productSettings.put("ICON_DISPLAY_NAME", CommonUtil.getProductDisplayName());
        productSettings.put("ADS_PRODUCT_ID", CommonUtil.getProductId());
        productSettings.put("RESET_DB_SYNC_LOG",false);

        return productSettings;
    }

    /**
     * For a save, this first removes the ADS product when PRODUCT_ID is set. It then hands the
     * settings to the client adapter's addClientOnFailure.
     */
    public JSONObject handleIntegrationFailure(Exception integrationException, JSONObject productSettings)
    {
        String errorStatus;

        try
        {
            if (productSettings.getString("UPDATE_TYPE").equalsIgnoreCase("save"))
            {
                if(productSettings.has("PRODUCT_ID"))
                {
                    MSSPIntegrationUtil.removeADSProduct(productSettings.getLong("PRODUCT_ID"));
                }
                OnPremMSSPClientUtil.getOnPremClientAdapter().addClientOnFailure(productSettings);
            }
            // The exception message is expected to be JSON carrying STATUS_MESSAGE. A message that
            // is not JSON, or any error in the cleanup above, goes to the catch instead.
            errorStatus = new JSONObject(integrationException.getMessage()).optString("STATUS_MESSAGE",null);
        }
        catch (Exception exception)
        {
            LOGGER.log(Level.SEVERE, "MSSP Client Integration Failed.", exception);
            Properties errorProperties = new RestAPIErrorHandlerImpl().getErrorProperties(integrationException.getMessage());
            // The fallback message comes from RestAPIErrorHandlerImpl's error properties, or is
            // the unknown_error key when there are none.
            errorStatus = errorProperties != null ? errorProperties.getProperty("STATUS_MESSAGE") : "ads.statuscode.displaytext.unknown_error";
        }

        JSONObject statusObj = new JSONObject();
        // If the JSON lacked STATUS_MESSAGE, errorStatus is null. org.json's put then drops the
        // key, so the reply has no eSTATUS.
        statusObj.put("eSTATUS", errorStatus);
        return statusObj;

    }

    /**
     * Reports DBSyncLogHandler's latest index under LAST_EVENT_ID.
     */
    public String getDBSyncDetails(HttpServletRequest request,HttpServletResponse response)
    {
        JSONObject result = new JSONObject();
        result.put(MSSPIntegrationConstants.LAST_EVENT_ID, DBSyncLogHandler.getLatestIndex());
        CommonUtil.setResponseJSON(response,result);
        return null;
    }
}
