package com.calvodex.ads.fw.service.util;

import com.calvodex.ads.fw.util.CommonUtil;

import java.security.SecureRandom;

/**
 * The sequence number that identifies this server to the products integrated with it. It is made
 * once and kept in the product parameter PRODUCT_SEQUENCE_NUMBER.
 */
public class ProductUniqueSeqGenerator
{
    private static final String PARAM_NAME = "PRODUCT_SEQUENCE_NUMBER";
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static String currentSeqNumber;

    private ProductUniqueSeqGenerator()
    {
    }

    public static synchronized String getCurrentSeqNumber()
    {
        if (currentSeqNumber == null) {
            String stored = CommonUtil.getProductParamValue(PARAM_NAME);
            if (stored == null) {
                stored = com.calvodex.ads.fw.common.service.util.ProductUniqueSeqGenerator.getRandomText(16, ALPHABET, RANDOM);
                CommonUtil.setProductParamValue(PARAM_NAME, stored);
            }
            currentSeqNumber = stored;
        }
        return currentSeqNumber;
    }
}
