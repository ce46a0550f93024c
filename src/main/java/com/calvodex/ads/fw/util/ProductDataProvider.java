package com.calvodex.ads.fw.util;

import com.adventnet.persistence.PersistenceInitializer;

/**
 * The product's own answers to the framework; the class in use is named by the service property
 * PRODUCT_DATA_PROVIDER_IMPL_CLASS (see ADSObjectBuilder).
 */
public abstract class ProductDataProvider
{
    /**
     * True when this start created the database.
     */
    public boolean isColdStart()
    {
        return PersistenceInitializer.isColdStart();
    }

    /**
     * Replaces the product's secret keys by new ones.
     */
    public abstract void regenerateADSSecretKeys();
}
