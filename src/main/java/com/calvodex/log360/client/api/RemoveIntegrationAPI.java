/*
 * Removes the product named by PRODUCT_NAME from integration through IntegrationSettingsAPI and
 * writes the resulting JSON as response text, optionally setting a managed-server-removal
 * notification. Callers reach it through the single instance from getInstance.
 */
package com.calvodex.log360.client.api;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.log360.client.admin.IntegrationSettingsAPI;
import com.calvodex.log360.client.admin.notification.impl.ManagedElARemovedNotifier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RemoveIntegrationAPI {

  /**
   * Volatile so that the double-checked locking in getInstance hands other threads a fully
   * constructed instance.
   */
  private static volatile RemoveIntegrationAPI instance = null;

  private RemoveIntegrationAPI() {

  }

  public static RemoveIntegrationAPI getInstance() {
    if (instance == null) {
      synchronized (RemoveIntegrationAPI.class) {
        if (instance == null) {
          instance = new RemoveIntegrationAPI();
        }
      }
    }
    return instance;
  }

  /**
   * Always returns null; any exception gives a 500 status.
   */
  public String execute(HttpServletRequest request, HttpServletResponse response) {
    try {
      String productName = request.getParameter("PRODUCT_NAME");
      // parseBoolean gives false for a missing or non-"true" value, so the notification is opt-in.
      Boolean notifyForManagedServerRemoval = Boolean
          .parseBoolean(request.getParameter("NOTIFY_FOR_MANAGED_SERVER_REMOVAL"));
      Long productId = CommonUtil.getProductId(productName);

      // When no id is found for PRODUCT_NAME, nothing is removed and no response text is written.
      if (productId != null) {
        JSONObject responseResult = IntegrationSettingsAPI.removeProductFromIntegration(productId, false);
        if (notifyForManagedServerRemoval) {
          // Runs after the removal, so if it throws, the product is already removed but the client
          // gets a 500 instead of the result.
          ManagedElARemovedNotifier.setNotification();
        }
        CommonUtil.setResponseText(response, responseResult.toString());
      }

      return null;
    } catch (Exception e) {
      e.printStackTrace();
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return null;
    }
  }
}
