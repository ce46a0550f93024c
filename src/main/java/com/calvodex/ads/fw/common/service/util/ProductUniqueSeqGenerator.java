package com.calvodex.ads.fw.common.service.util;

import java.security.SecureRandom;

/**
 * Random text for the product's unique identifiers.
 */
public class ProductUniqueSeqGenerator
{
    private ProductUniqueSeqGenerator()
    {
    }

    /**
     * length characters drawn from the alphabet.
     */
    public static String getRandomText(Integer length, char[] alphabet, SecureRandom random)
    {
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            text.append(alphabet[random.nextInt(alphabet.length)]);
        }
        return text.toString();
    }
}
