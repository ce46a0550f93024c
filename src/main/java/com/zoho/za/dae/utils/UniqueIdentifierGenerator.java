/*
 * Holds a product identifier cached in a static field and stored in the ADSProductParams table
 * under PRODUCT_UNIQUE_ID. A populate call reads the stored value, or when no row exists, saves a
 * supplied or freshly generated one. getProductUniqueIndentifier triggers that lazily when the
 * cache is empty.
 */
package com.zoho.za.dae.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UniqueIdentifierGenerator {
    
    private static final Logger LOGGER = Logger.getLogger(UniqueIdentifierGenerator.class.getName());
    private static final String PRODUCT_UNIQUE_ID = "PRODUCT_UNIQUE_ID";
    protected static final String LIMITEDSTR = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    protected static final Integer LENGTH = 6;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Cached value; it stays null until a populate call assigns it.
     */
    private static String uniqueIdentifier = null;

    public static void populateUniqueIdentifier() {
        populateUniqueIdentifier(null);
    }

    /**
     * Synchronized so that concurrent calls run the read-then-store sequence one at a time. An
     * existing row always wins over the argument, so uniqueId takes effect only when no row
     * exists. Errors are only logged, not rethrown.
     */
    public static synchronized void populateUniqueIdentifier(String uniqueId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), PRODUCT_UNIQUE_ID, QueryConstants.EQUAL);
            DataObject dobj = DBHandler.getPersistenceObject().get("ADSProductParams", criteria);
            if(dobj.isEmpty()) {
                Long productID = CommonUtil.getProductId();
                if(uniqueId != null) {
                    uniqueIdentifier = uniqueId;
                }
                else {
                    uniqueIdentifier = generateProductUniqueIdentifier();
                }
                CommonUtil.setProductParamValue(String.valueOf(productID), PRODUCT_UNIQUE_ID, uniqueIdentifier);
            }
            else {
                uniqueIdentifier = dobj.getFirstValue("ADSProductParams", "PARAM_VALUE").toString();
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while populating product unique identifier : ", ex);
        }
    }

    /**
     * Six characters drawn from LIMITEDSTR, lowercased, followed by the decimal digits of
     * System.nanoTime().
     */
    private static String generateProductUniqueIdentifier(){
        Long timestamp = System.nanoTime();
        return ProductUniqueSeqGenerator.getRandomText(LENGTH, LIMITEDSTR.toCharArray(), RANDOM).toLowerCase() + timestamp;
    }
    
    public static String getProductUniqueIndentifier() {
        // The lazy load is skipped when isParentProduct is true. The method then returns whatever
        // was set before, possibly null.
        if(uniqueIdentifier == null && !com.calvodex.ads.fw.util.CommonUtil.isParentProduct()) {
            populateUniqueIdentifier();
        }
        return uniqueIdentifier;
    }
    
    
}
