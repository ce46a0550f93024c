package com.zoho.za.communityclient.util;

import com.calvodex.ads.fw.util.CommonUtil;

/**
 * The product the community client speaks for.
 */
public class ProductClientUtil {

    public static String getProductName() {
        return CommonUtil.getProductName();
    }
}
