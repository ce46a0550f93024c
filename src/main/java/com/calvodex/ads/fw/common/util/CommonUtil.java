/*
 * Forwards each call, with the same arguments, to com.calvodex.ads.fw.util.CommonUtil and returns
 * its result. No state or logic is added.
 */
package com.calvodex.ads.fw.common.util;

import com.adventnet.persistence.Persistence;

import javax.servlet.http.HttpServletResponse;

/**
 * The common form of the framework's CommonUtil; com.calvodex.ads.fw.util.CommonUtil does the
 * work.
 */
public class CommonUtil
{
    /**
     * Only static methods, so no instances.
     */
    private CommonUtil()
    {
    }

    public static String getApplicationDomainName()
    {
        return com.calvodex.ads.fw.util.CommonUtil.getApplicationDomainName();
    }

    public static Persistence getPersistence()
    {
        return com.calvodex.ads.fw.util.CommonUtil.getPersistence();
    }

    public static Long getProductId()
    {
        return com.calvodex.ads.fw.util.CommonUtil.getProductId();
    }

    /**
     * Looks up the id of the named product rather than that of the current one.
     */
    public static Long getProductId(String productName)
    {
        return com.calvodex.ads.fw.util.CommonUtil.getProductId(productName);
    }

    public static String getProductName()
    {
        return com.calvodex.ads.fw.util.CommonUtil.getProductName();
    }

    public static String getProductParamValue(String paramName)
    {
        return com.calvodex.ads.fw.util.CommonUtil.getProductParamValue(paramName);
    }

    /**
     * The product id is passed as text, and the delegate's boolean result is returned unchanged.
     */
    public static boolean setProductParamValue(String productId, String paramName, String paramValue)
    {
        return com.calvodex.ads.fw.util.CommonUtil.setProductParamValue(productId, paramName, paramValue);
    }

    public static boolean isDemo()
    {
        return com.calvodex.ads.fw.util.CommonUtil.isDemo();
    }

    public static boolean isMSSP()
    {
        return com.calvodex.ads.fw.util.CommonUtil.isMSSP();
    }

    public static boolean isParentProduct()
    {
        return com.calvodex.ads.fw.util.CommonUtil.isParentProduct();
    }

    /**
     * The delegate writes the object to the servlet response.
     */
    public static void setResponseJSON(HttpServletResponse response, Object json)
    {
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, json);
    }

    public static void setResponseText(HttpServletResponse response, Object text)
    {
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, text);
    }
}
