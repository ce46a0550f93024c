package com.calvodex.ads.fw.util;

/**
 * The components of the integrated products (ADSProductComponents).
 */
public class ProductComponentUtil
{
    private ProductComponentUtil()
    {
    }

    /**
     * Drops the components, and the device allocation settings that say whether a product has
     * child components, from the cached persistence, so that they are read again.
     */
    public static void clearChildComponentsCache()
    {
        CommonUtil.clearCachedTable("ADSProductComponents");
        CommonUtil.clearCachedTable("LOG360DeviceAllocationSettings");
    }
}
