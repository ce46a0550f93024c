/*
 * Singleton URI router that extends the framework route API with one request-parameter tweak. When
 * the request's productId equals the id derived from Constants.ME_ELA and the parameters lack
 * selectedProdComp, the session's value is copied in.
 */
package com.calvodex.log360.client.api;

import com.calvodex.ads.fw.api.URIRouteAPI;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.log360.client.common.Constants;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class Log360URIRouteAPI extends URIRouteAPI {

  /**
   * Volatile so the double-checked locking in getInstance never hands out a partly constructed
   * instance.
   */
  private static volatile Log360URIRouteAPI log360URIRouteAPI = null;

  private Log360URIRouteAPI() {
  }

  public static Log360URIRouteAPI getInstance() {
    if (log360URIRouteAPI == null) {
      synchronized (Log360URIRouteAPI.class) {
        // Checked again under the lock because another thread may have created the instance
        // between the first check and entering the block.
        if (log360URIRouteAPI == null) {
          log360URIRouteAPI = new Log360URIRouteAPI();
        }
      }
    }
    return log360URIRouteAPI;
  }

  @Override
  protected void customiseReqParams(Properties param, HttpServletRequest request) {
    String productId = request.getParameter("productId");
    // Only fills a missing value, so an explicit selectedProdComp parameter wins over the session
    // one; any other productId leaves params untouched.
    if ((productId != null) && (productId.equals(String.valueOf(CommonUtil.getProductId(Constants.ME_ELA))))
        && (param.getProperty("selectedProdComp") == null)) {
      Object selectedProdComp = request.getSession().getAttribute("selectedProdComp");
      if (selectedProdComp != null) {
        param.setProperty("selectedProdComp", selectedProdComp.toString());
      }
    }
  }
}
