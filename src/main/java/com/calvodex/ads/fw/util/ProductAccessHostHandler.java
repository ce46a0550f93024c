package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The hosts through which each integrated product is reached: its HOST in ADSProductDetails and
 * the addresses that name resolves to. They are kept in the framework cache under
 * PRODUCT_ACCESS_HOSTS as a map of product id to host set.
 */
public class ProductAccessHostHandler
{
    private static final Logger LOGGER = Logger.getLogger(ProductAccessHostHandler.class.getName());
    private static final String CACHE_KEY = "PRODUCT_ACCESS_HOSTS";

    private ProductAccessHostHandler()
    {
    }

    @SuppressWarnings("unchecked")
    private static synchronized Map<Long, Set<String>> getProductHosts()
    {
        Map<Long, Set<String>> productHosts = (Map<Long, Set<String>>) CacheHandler.get(CACHE_KEY);
        if (productHosts == null) {
            productHosts = new ConcurrentHashMap<>();
            CacheHandler.put(CACHE_KEY, productHosts);
        }
        return productHosts;
    }

    /**
     * Forgets the hosts of the product, or of every product for null.
     */
    public static void deleteProductHosts(Long productId)
    {
        if (productId == null) {
            getProductHosts().clear();
        } else {
            getProductHosts().remove(productId);
        }
    }

    /**
     * Records the hosts of the integrated products anew from ADSProductDetails.
     */
    public static void syncProductHostDetails()
    {
        try {
            Map<Long, Set<String>> productHosts = new ConcurrentHashMap<>();
            Iterator<Row> rows = CommonUtil.getPersistence().get("ADSProductDetails", (Criteria) null).getRows("ADSProductDetails");
            while (rows.hasNext()) {
                Row row = rows.next();
                Object host = row.get("HOST");
                if (host != null) {
                    Set<String> hosts = ConcurrentHashMap.newKeySet();
                    hosts.add(host.toString());
                    productHosts.put((Long) row.get("PRODUCT_ID"), hosts);
                }
            }
            getProductHosts().clear();
            getProductHosts().putAll(productHosts);
            updateRealTimeProductHosts();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to sync the product hosts", e);
        }
    }

    /**
     * Adds the addresses each recorded host name resolves to now.
     */
    public static void updateRealTimeProductHosts()
    {
        for (Set<String> hosts : getProductHosts().values()) {
            for (String host : new LinkedHashSet<>(hosts)) {
                try {
                    for (InetAddress address : InetAddress.getAllByName(host)) {
                        hosts.add(address.getHostAddress());
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.FINE, "Unable to resolve {0}", host);
                }
            }
        }
    }
}
