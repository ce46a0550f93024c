/*
 * Singleton that resolves the product's implementations of two framework interfaces through
 * ObjectFactory by configuration key and casts them; each call goes to the factory again, and an
 * implementation of the wrong type fails with ClassCastException.
 */
package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorInterface;
import com.calvodex.ads.fw.common.util.ObjectFactory;

/**
 * Hands out the product's implementations of the framework's plug-in points, as named in the
 * service properties (server.home/conf/service.properties).
 */
public class ADSObjectBuilder
{
    /**
     * Created eagerly at class load, so getInstance needs no locking.
     */
    private static final ADSObjectBuilder INSTANCE = new ADSObjectBuilder();

    private ADSObjectBuilder()
    {
    }

    public static ADSObjectBuilder getInstance()
    {
        return INSTANCE;
    }

    public ProductDataProvider getProductDataProviderImpl() throws Exception
    {
        return (ProductDataProvider) ObjectFactory.getInstance().getImpl("PRODUCT_DATA_PROVIDER_IMPL_CLASS");
    }

    public ADSTwoFactorInterface getTFAAuthenticatorImpl() throws Exception
    {
        return (ADSTwoFactorInterface) ObjectFactory.getInstance().getImpl("TFA_AUTHENTICATOR_IMPL_CLASS");
    }
}
