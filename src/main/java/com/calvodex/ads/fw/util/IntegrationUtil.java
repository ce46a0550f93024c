package com.calvodex.ads.fw.util;

import org.json.JSONObject;

/**
 * Checks on the settings of products being integrated with this one.
 */
public class IntegrationUtil
{
    private IntegrationUtil()
    {
    }

    /**
     * The stored integration settings (ADSProductDetails) of the product, with its product
     * columns; empty when it is not integrated.
     */
    public static JSONObject getProductDetails(String productName)
    {
        return CommonUtil.isProductIntegrated(productName) ? CommonUtil.getADSProductDetails(productName) : new JSONObject();
    }

    /**
     * True when PRODUCT_ID names a product this one knows and that is not this product itself.
     */
    public static boolean isIntegratedProduct(JSONObject productSettings)
    {
        Long productId = productSettings.optLong("PRODUCT_ID");
        return CommonUtil.getProductName(productId) != null && !productId.equals(CommonUtil.getProductId());
    }

    /**
     * True when the settings belong to a product integrated with this one: it is stored, and a
     * SEQUENCE_ID in the settings matches the stored one.
     */
    public static boolean validateProductSettings(JSONObject productSettings)
    {
        Long productId = productSettings.optLong("PRODUCT_ID");
        if (!CommonUtil.isProductIntegrated(productId)) {
            return false;
        }
        String sequenceId = productSettings.optString("SEQUENCE_ID", null);
        return sequenceId == null || sequenceId.equals(CommonUtil.getADSProductDetails(CommonUtil.getProductName(productId)).optString("SEQUENCE_ID"));
    }
}
