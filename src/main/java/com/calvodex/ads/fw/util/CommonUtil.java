/*
 * Gives framework code one static entry point to the product's configuration and data. Product
 * rows are read once into a list of JSON objects, ADSProducts columns laid over ADSProductInfos
 * columns, and every lookup by id, name or tag scans that list case-insensitively.
 * resetProductInfos and storeProductDetails drop the list together with product.conf and the table
 * cache, so later reads see fresh data. Integration rows, product parameters and centralized
 * settings are instead read from the persistence bean on each call. Most readers and writers catch
 * failures, log them and return null, false, an empty result or nothing rather than throw.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.PropertiesFileUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The framework's access to the product: its identity (server.home/conf/product.conf), the
 * products it knows (ADSProducts, ADSProductInfos), the products integrated with it
 * (ADSProductDetails), product parameters (ADSProductParams), centralized settings
 * (ADSCentralizedSettings), the persistence handles and the writing of responses.
 */
public class CommonUtil
{
    private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());
    private static final String APPLICATION_DOMAIN_NAME = "ADS Authentication";
    /**
     * These table names are used in Criteria, Column and Row constructors below and must match the
     * schema's table names exactly.
     */
    private static final String PRODUCTS = "ADSProducts";
    private static final String PRODUCT_DETAILS = "ADSProductDetails";
    private static final String PRODUCT_INFOS = "ADSProductInfos";
    private static final String PRODUCT_PARAMS = "ADSProductParams";
    private static final String CENTRALIZED_SETTINGS = "ADSCentralizedSettings";

    /**
     * Filled on the first getProductDetails call and set back to null by resetProductInfos; both
     * run under the class lock.
     */
    private static Properties productConf;
    /**
     * Null until the first successful read; a failed read leaves it null so the next call tries
     * again. Every lookup by id, name or tag scans this list in table order.
     */
    private static List<JSONObject> productInfos;
    /**
     * Null until isProductUpgraded first runs; resetProductInfos does not clear it, so the answer
     * holds for the rest of the run.
     */
    private static Boolean productUpgraded;
    /**
     * One shared instance behind getCachedPersistence; cleared whole by resetProductInfos or per
     * table by clearCachedTable.
     */
    private static final CachedPersistence CACHED_PERSISTENCE = new CachedPersistence();

    private CommonUtil()
    {
    }

    // ---------------------------------------------------------------- persistence

    public static Persistence getPersistence()
    {
        // The bean is looked up on every call rather than kept; null comes back when the lookup
        // fails.
        return lookupPersistence("Persistence");
    }

    /**
     * With dbSync, the persistence whose changes are published to the integrated products.
     */
    public static Persistence getPersistence(boolean dbSync)
    {
        // With dbSync false this is exactly the bean getPersistence returns.
        return dbSync ? lookupPersistence("DBSyncPersistence") : getPersistence();
    }

    public static Persistence getPersistenceLite()
    {
        // Returns the same bean as getPersistence.
        return getPersistence();
    }

    /**
     * Reads whole tables once and answers later reads from memory; a read that matches no cached
     * row reads the table again. The cache is dropped when the products are reset or stored.
     */
    public static Persistence getCachedPersistence()
    {
        // Always the same instance, so a cache clear from any caller affects every caller.
        return CACHED_PERSISTENCE;
    }

    static void clearCachedTable(String tableName)
    {
        // Lets other framework classes drop one table after changing it; the next get through the
        // cache reads that table whole again.
        CACHED_PERSISTENCE.clear(tableName);
    }

    private static Persistence lookupPersistence(String name)
    {
        try {
            // Any lookup failure is logged as SEVERE and turned into null.
            return (Persistence) BeanUtil.lookup(name);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to look up the persistence " + name, e);
            return null;
        }
    }

    // ---------------------------------------------------------------- product.conf

    /**
     * The properties of server.home/conf/product.conf.
     */
    public static synchronized Properties getProductDetails()
    {
        // Read once; later calls return the same Properties object, so a caller that changes it
        // changes it for every other caller until the next reset.
        if (productConf == null) {
            productConf = PropertiesFileUtil.getPropertiesFromFile(getConfFile("product.conf"));
        }
        return productConf;
    }

    public static String getProductName()
    {
        return getProductDetails().getProperty("product.name");
    }

    public static String getProductVerion()
    {
        return getProductDetails().getProperty("product.version");
    }

    public static String getBuildNumber()
    {
        return getProductDetails().getProperty("product.build_number");
    }

    public static String getBuildArchitecture()
    {
        return getProductDetails().getProperty("product.processor_architecture");
    }

    public static boolean isMSSP()
    {
        // Case-insensitive match on product.type; a missing property gives false.
        return "mssp".equalsIgnoreCase(getProductDetails().getProperty("product.type"));
    }

    /**
     * True when server.home/conf/demo.conf sets demo.isDemo to true.
     */
    public static boolean isDemo()
    {
        // Unlike product.conf, demo.conf is read again on every call, so a change to it applies
        // without a restart.
        return "true".equalsIgnoreCase(PropertiesFileUtil.getPropertiesFromFile(getConfFile("demo.conf")).getProperty("demo.isDemo"));
    }

    /**
     * The domain name under which the product's own users log in.
     */
    public static String getApplicationDomainName()
    {
        return APPLICATION_DOMAIN_NAME;
    }

    /**
     * True once in a run when the build number differs from the one the previous run recorded in
     * the product parameter PRODUCT_BUILD_NO; the current build number is then recorded.
     */
    public static synchronized boolean isProductUpgraded()
    {
        // Example: the previous run stored 6100 and this build is 6200, so the flag is true and
        // 6200 is stored. On a first run the stored value is null, so the flag is false but the
        // build is still stored. With the same build the flag is false and nothing is written.
        if (productUpgraded == null) {
            String previousBuild = getProductParamValue("PRODUCT_BUILD_NO");
            String currentBuild = getBuildNumber();
            productUpgraded = previousBuild != null && currentBuild != null && !previousBuild.equals(currentBuild);
            // Writes whenever the value differs, including when none was stored, so the next run
            // compares against this build.
            if (currentBuild != null && !currentBuild.equals(previousBuild)) {
                setProductParamValue("PRODUCT_BUILD_NO", currentBuild);
            }
        }
        // Auto-unboxed; it is never null here because the block above always assigns it.
        return productUpgraded;
    }

    // ---------------------------------------------------------------- products

    /**
     * One object per ADSProducts row, with the columns of its ADSProductInfos row added.
     */
    private static synchronized List<JSONObject> getProductInfos()
    {
        // The list is built under the class lock. On an exception the rows gathered so far are
        // returned but not cached, so the next call reads the tables again.
        if (productInfos == null) {
            List<JSONObject> infos = new ArrayList<>();
            try {
                // Both tables are read whole once and joined in memory by PRODUCT_ID, instead of
                // one query per product.
                DataObject products = getPersistence().get(PRODUCTS, (Criteria) null);
                DataObject installInfos = getPersistence().get(PRODUCT_INFOS, (Criteria) null);
                Iterator<Row> rows = products.getRows(PRODUCTS);
                while (rows.hasNext()) {
                    Row product = rows.next();
                    JSONObject info = new JSONObject();
                    // Filters the in-memory ADSProductInfos rows; only the first row with this
                    // PRODUCT_ID is used.
                    Row installInfo = installInfos.getRow(PRODUCT_INFOS, new Criteria(Column.getColumn(PRODUCT_INFOS, "PRODUCT_ID"), product.get("PRODUCT_ID"), QueryConstants.EQUAL));
                    if (installInfo != null) {
                        // Info columns are added first and product columns second, so where both
                        // tables have a column of the same name the ADSProducts value wins.
                        putColumns(info, installInfo);
                    }
                    putColumns(info, product);
                    // A licence names a product's component by the product's name.
                    info.put("COMPONENT_NAME", product.get("PRODUCT_NAME"));
                    infos.add(info);
                }
                productInfos = infos;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unable to read the products", e);
            }
            return infos;
        }
        return productInfos;
    }

    private static void putColumns(JSONObject json, Row row)
    {
        // Keys are upper-cased column names and null values are skipped, so an absent key means a
        // null column; the opt lookups elsewhere depend on the upper-case names.
        for (Object column : row.getColumns()) {
            Object value = row.get(column.toString());
            if (value != null) {
                json.put(column.toString().toUpperCase(), value);
            }
        }
    }

    private static JSONObject findProduct(String column, Object value)
    {
        // A null value matches nothing, so a lookup with an unknown or null product id returns
        // null.
        if (value == null) {
            return null;
        }
        for (JSONObject info : getProductInfos()) {
            Object current = info.opt(column);
            // Compares text forms ignoring case, so a Long 5 matches PRODUCT_ID 5 and tag "ela"
            // matches "ELA"; the first match in table order wins.
            if (current != null && current.toString().equalsIgnoreCase(value.toString())) {
                return info;
            }
        }
        return null;
    }

    /**
     * Drops the cached products; they are read again when next needed.
     */
    public static synchronized void resetProductInfos()
    {
        // Held under the class lock, so a concurrent getProductInfos either returns the old list
        // or waits and rebuilds it.
        productInfos = null;
        productConf = null;
        // Clears every cached table, not only the product tables.
        CACHED_PERSISTENCE.clear();
    }

    /**
     * Reads the products again, after products were added, integrated or removed.
     */
    public static void storeProductDetails(Boolean... flags)
    {
        // The flags are ignored; reading eagerly means a read failure is logged now rather than at
        // the next lookup.
        resetProductInfos();
        getProductInfos();
    }

    public static Long getProductId()
    {
        // Takes this product's name from product.conf, then its id from the product list; null
        // when that name is not in ADSProducts.
        return getProductId(getProductName());
    }

    public static Long getProductId(String productName)
    {
        JSONObject product = findProduct("PRODUCT_NAME", productName);
        // optLong gives 0 if the matched product has no PRODUCT_ID key.
        return product != null ? product.optLong("PRODUCT_ID") : null;
    }

    public static Long getProductIdByTagName(String tagName)
    {
        JSONObject product = findProduct("TAG_NAME", tagName);
        return product != null ? product.optLong("PRODUCT_ID") : null;
    }

    public static String getProductName(Long productId)
    {
        JSONObject product = findProduct("PRODUCT_ID", productId);
        return product != null ? product.optString("PRODUCT_NAME", null) : null;
    }

    /**
     * The name of the product whose id is given as text.
     */
    public static String getProductName(String productId)
    {
        // Long.valueOf throws NumberFormatException for null or non-numeric text; it is not caught
        // here.
        return getProductName(Long.valueOf(productId));
    }

    public static String getProductTagName()
    {
        // Null when this product's id cannot be resolved, since the lookup then matches nothing.
        return getProductTagName(getProductId());
    }

    public static String getProductTagName(Long productId)
    {
        JSONObject product = findProduct("PRODUCT_ID", productId);
        return product != null ? product.optString("TAG_NAME", null) : null;
    }

    public static String getProductDisplayName()
    {
        return getProductDisplayName(getProductId());
    }

    public static String getProductDisplayName(Long productId)
    {
        JSONObject product = findProduct("PRODUCT_ID", productId);
        return product != null ? product.optString("DISPLAY_NAME", null) : null;
    }

    /**
     * A column of the product's ADSProductInfos row, as text.
     */
    public static String getProductInfoDetails(Long productId, String column)
    {
        JSONObject product = findProduct("PRODUCT_ID", productId);
        return product != null ? product.optString(column, null) : null;
    }

    /**
     * The i18n key of the product's download link.
     */
    public static String getDownloadUrl(String tagName)
    {
        // String.valueOf keeps a null tag from throwing; the key then ends in "null", e.g.
        // ads.product.download_url.null.
        return "ads.product.download_url." + String.valueOf(tagName).toLowerCase();
    }

    /**
     * The style class of this product's icon.
     */
    public static String getProductIconStyle()
    {
        // For tag ELA this gives ads-product-icon-ela; an unresolved tag gives
        // ads-product-icon-null.
        return "ads-product-icon-" + String.valueOf(getProductTagName()).toLowerCase();
    }

    /**
     * Where the help documents of this product are, from the product parameter HELP_PATH.
     */
    public static JSONObject getHelpPathDetails()
    {
        JSONObject helpPath = new JSONObject();
        helpPath.put("HELP_PATH", getProductParamValue("HELP_PATH"));
        // The empty string stands in when product.default_locale is absent.
        helpPath.put("LOCALE", getProductDetails().getProperty("product.default_locale", ""));
        return helpPath;
    }

    /**
     * The product's ADSProducts and ADSProductDetails columns, and COMPONENT_NAME, in one object;
     * empty for an unknown product.
     */
    public static JSONObject getADSProductDetails(String productName)
    {
        JSONObject details = new JSONObject();
        JSONObject product = findProduct("PRODUCT_NAME", productName);
        if (product != null) {
            // Copied key by key into a new object so the cached product object is not changed by
            // putColumns below.
            for (String key : product.keySet()) {
                details.put(key, product.get(key));
            }
            // ADSProductDetails columns are added last, so on a shared column name they overwrite
            // the product list's value.
            Row integration = getIntegrationRow(product.optLong("PRODUCT_ID"));
            if (integration != null) {
                putColumns(details, integration);
            }
        }
        return details;
    }

    /**
     * The details of the product whose column has the value, e.g. ("TAG_NAME", "ELA").
     */
    public static JSONObject getADSProductDetails(String column, String value)
    {
        // Builds the full details of each product in turn until one matches, reading
        // ADSProductDetails once per product tried; a null value matches nothing and yields an
        // empty object.
        for (JSONObject product : getProductInfos()) {
            JSONObject details = getADSProductDetails(product.optString("PRODUCT_NAME"));
            // The column name is upper-cased to match the keys putColumns writes, and the value is
            // compared ignoring case.
            if (value != null && value.equalsIgnoreCase(details.optString(column.toUpperCase(), null))) {
                return details;
            }
        }
        return new JSONObject();
    }

    // ---------------------------------------------------------------- integration

    private static Row getIntegrationRow(Long productId)
    {
        if (productId == null) {
            return null;
        }
        try {
            // getFirstRow takes the first row if several match; any exception is logged and
            // treated like a product with no integration.
            return getPersistence().get(PRODUCT_DETAILS, new Criteria(Column.getColumn(PRODUCT_DETAILS, "PRODUCT_ID"), productId, QueryConstants.EQUAL)).getFirstRow(PRODUCT_DETAILS);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the integration details of product " + productId, e);
            return null;
        }
    }

    private static List<Row> getIntegrationRows()
    {
        List<Row> rows = new ArrayList<>();
        try {
            // Read whole on every call, without the cache; on failure the rows read so far,
            // possibly none, are returned.
            Iterator<Row> iterator = getPersistence().get(PRODUCT_DETAILS, (Criteria) null).getRows(PRODUCT_DETAILS);
            while (iterator.hasNext()) {
                rows.add(iterator.next());
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the integration details", e);
        }
        return rows;
    }

    /**
     * True when any product is integrated with this one.
     */
    public static boolean isProductIntegrated()
    {
        // A read failure yields an empty list and so counts as not integrated.
        return !getIntegrationRows().isEmpty();
    }

    public static boolean isProductIntegrated(Long productId)
    {
        return getIntegrationRow(productId) != null;
    }

    public static boolean isProductIntegrated(String productName)
    {
        return isProductIntegrated(getProductId(productName));
    }

    /**
     * The ids of the products integrated under the named product.
     */
    public static List<Long> getIntegratedProductDetailsID(String productName)
    {
        List<Long> productIds = new ArrayList<>();
        for (Row row : getIntegrationRows()) {
            // String.valueOf turns a null column into "null" instead of throwing; a null
            // productName matches no row.
            if (productName != null && productName.equalsIgnoreCase(String.valueOf(row.get("INTEGRATED_PRODUCT_NAME")))) {
                productIds.add((Long) row.get("PRODUCT_ID"));
            }
        }
        return productIds;
    }

    /**
     * The id of the product this one is integrated under, or null when it is integrated under
     * none.
     */
    public static Long getParentProductId()
    {
        String productName = getProductName();
        // Returns the id for the first row whose INTEGRATED_PRODUCT_NAME is another product's
        // name; rows naming this product itself are skipped.
        for (Row row : getIntegrationRows()) {
            Object parentName = row.get("INTEGRATED_PRODUCT_NAME");
            if (parentName != null && !parentName.toString().equalsIgnoreCase(productName)) {
                // Null when that parent name is not in the product list, which isParentProduct
                // then reads as being a parent.
                return getProductId(parentName.toString());
            }
        }
        return null;
    }

    public static boolean isParentProduct()
    {
        // Also true when the parent's name cannot be resolved to an id, since that returns null as
        // well.
        return getParentProductId() == null;
    }

    public static String getProductURL(Long productId)
    {
        Row row = getIntegrationRow(productId);
        if (row == null) {
            return null;
        }
        JSONObject settings = new JSONObject();
        putColumns(settings, row);
        // The row's columns are copied with upper-case keys so constructURL finds PROTOCOL, HOST,
        // PORT and CONTEXT.
        return constructURL(settings).toString();
    }

    public static String getProductURL(long productId)
    {
        // Boxes the primitive so the Long overload is chosen, not this one again.
        return getProductURL(Long.valueOf(productId));
    }

    public static String getProductURL(String productName)
    {
        return getProductURL(getProductId(productName));
    }

    /**
     * PROTOCOL://HOST:PORT/CONTEXT of the settings.
     */
    public static StringBuilder constructURL(JSONObject settings)
    {
        return constructURL(settings.optString("PROTOCOL", "http"), settings.optString("HOST"), settings.optInt("PORT"), settings.optString("CONTEXT", ""));
    }

    public static StringBuilder constructURL(String protocol, String host, int port, String context)
    {
        StringBuilder url = new StringBuilder(protocol).append("://").append(host).append(':').append(port);
        if (context != null && !context.isEmpty()) {
            // A slash is added only when missing, so "ads" and "/ads" both give .../ads; a
            // trailing slash is kept as given.
            url.append(context.startsWith("/") ? "" : "/").append(context);
        }
        return url;
    }

    public static StringBuilder constructURL(String protocol, String host, int port, String context, String path)
    {
        // The path is appended as given, with no separator added.
        return constructURL(protocol, host, port, context).append(path);
    }

    /**
     * PROTOCOL, HOST_NAME and PORT (text) under which this server is reached, from server.xml.
     */
    public static JSONObject getServerDetails()
    {
        JSONObject details = new JSONObject();
        try {
            // SSL decides both the scheme and which port key, HTTPS or HTTP, is read.
            JSONObject connection = new XMLHandler("server.xml").getConnectionSettings();
            boolean ssl = connection.optBoolean("SSL");
            details.put("PROTOCOL", ssl ? "https" : "http");
            details.put("PORT", connection.optString(ssl ? "HTTPS" : "HTTP"));
            // The host is this machine's own name, not one from server.xml. On failure the fields
            // already put, possibly none, are returned.
            details.put("HOST_NAME", InetAddress.getLocalHost().getHostName());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the server details", e);
        }
        return details;
    }

    /**
     * The address of the host, or "" when it cannot be resolved.
     */
    public static String getIPAddress(String hostName)
    {
        try {
            // An IP literal is returned as is; a name is resolved through the system resolver.
            return InetAddress.getByName(hostName).getHostAddress();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Unable to resolve {0}", hostName);
            return "";
        }
    }

    /**
     * True when the host name is this machine: a loopback address or an address of one of its
     * network interfaces.
     */
    public static boolean isSameHost(String hostName)
    {
        if (hostName == null || hostName.isEmpty()) {
            return false;
        }
        try {
            for (InetAddress address : InetAddress.getAllByName(hostName)) {
                // One resolved address being loopback, the wildcard address or bound to a local
                // interface is enough; a name that does not resolve gives false.
                if (address.isLoopbackAddress() || address.isAnyLocalAddress() || NetworkInterface.getByInetAddress(address) != null) {
                    return true;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Unable to resolve {0}", hostName);
        }
        return false;
    }

    // ---------------------------------------------------------------- product parameters

    public static String getProductParamValue(String paramName)
    {
        return getProductParamValue(getProductId(), paramName);
    }

    public static String getProductParamValue(Long productId, String paramName)
    {
        try {
            Row row = getProductParamRow(productId, paramName).getFirstRow(PRODUCT_PARAMS);
            // PARAM_VALUE is cast to String; a missing row gives null.
            return row != null ? (String) row.get("PARAM_VALUE") : null;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the product parameter " + paramName, e);
            return null;
        }
    }

    public static boolean getProductParamBooleanValue(String paramName)
    {
        // A missing parameter or any text other than "true", ignoring case, gives false.
        return Boolean.parseBoolean(getProductParamValue(paramName));
    }

    public static boolean setProductParamValue(String paramName, String paramValue)
    {
        // A null product id becomes the text "null", which Long.valueOf rejects, so the call logs
        // and returns false.
        return setProductParamValue(String.valueOf(getProductId()), paramName, paramValue);
    }

    /**
     * Sets the parameter of the product whose id is given as text, adding it when missing; false
     * when it could not be stored.
     */
    public static boolean setProductParamValue(String productId, String paramName, String paramValue)
    {
        try {
            Long id = Long.valueOf(productId);
            DataObject dataObject = getProductParamRow(id, paramName);
            // Adds a new row when the parameter is missing and otherwise updates it in the same
            // DataObject, so one update call below stores either case.
            Row row = dataObject.getFirstRow(PRODUCT_PARAMS);
            if (row == null) {
                row = new Row(PRODUCT_PARAMS);
                row.set("PRODUCT_ID", id);
                row.set("PARAM_NAME", paramName);
                row.set("PARAM_VALUE", paramValue);
                dataObject.addRow(row);
            } else {
                row.set("PARAM_VALUE", paramValue);
                dataObject.updateRow(row);
            }
            // Goes through the plain persistence bean, not the DBSync one.
            getPersistence().update(dataObject);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to set the product parameter " + paramName, e);
            return false;
        }
    }

    public static void removeProductParam(Long productId, String paramName)
    {
        try {
            // Deletes every row matching both the product and the parameter name; a failure is
            // only logged.
            getPersistence().delete(getProductParamCriteria(productId, paramName));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to remove the product parameter " + paramName, e);
        }
    }

    private static DataObject getProductParamRow(Long productId, String paramName) throws DataAccessException
    {
        return getPersistence().get(PRODUCT_PARAMS, getProductParamCriteria(productId, paramName));
    }

    private static Criteria getProductParamCriteria(Long productId, String paramName)
    {
        // Both the product id and the parameter name must match exactly.
        return new Criteria(Column.getColumn(PRODUCT_PARAMS, "PRODUCT_ID"), productId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(PRODUCT_PARAMS, "PARAM_NAME"), paramName, QueryConstants.EQUAL));
    }

    // ---------------------------------------------------------------- centralized settings

    /**
     * A column of the single ADSCentralizedSettings row, as text; null when it is not set.
     */
    public static String getCentralizedSettings(String settingName)
    {
        try {
            // The table is read whole and only its first row is used; the setting name is a column
            // name, not a row key.
            Row row = getPersistence().get(CENTRALIZED_SETTINGS, (Criteria) null).getFirstRow(CENTRALIZED_SETTINGS);
            Object value = row != null ? row.get(settingName) : null;
            return value != null ? value.toString() : null;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the centralized setting " + settingName, e);
            return null;
        }
    }

    /**
     * Stores the setting, published to the integrated products unless unpublished[0] is true.
     */
    public static void setCentralizedSettings(String settingName, String value, boolean... unpublished)
    {
        try {
            // No flag, or a false one, publishes through the DBSync bean; new boolean[] {} is such
            // an empty array and so publishes.
            boolean publish = unpublished.length == 0 || !unpublished[0];
            // The read uses the plain bean even when the write is published.
            DataObject dataObject = getPersistence().get(CENTRALIZED_SETTINGS, (Criteria) null);
            Row row = dataObject.getFirstRow(CENTRALIZED_SETTINGS);
            // When the table is empty, a first row is created holding only this setting.
            if (row == null) {
                row = new Row(CENTRALIZED_SETTINGS);
                row.set(settingName, value);
                dataObject.addRow(row);
            } else {
                row.set(settingName, value);
                dataObject.updateRow(row);
            }
            // A failure is logged, not thrown, so callers cannot tell that the setting was not
            // stored.
            getPersistence(publish).update(dataObject);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to store the centralized setting " + settingName, e);
        }
    }

    // ---------------------------------------------------------------- schedules

    /**
     * Enables or disables the schedule: ADMIN_STATUS of its Task_Input rows, 3 for enabled and 4
     * for disabled.
     */
    public static void enableDisableScheduler(Long scheduleId, boolean enable) throws DataAccessException
    {
        UpdateQuery query = new UpdateQueryImpl("Task_Input");
        query.setUpdateColumn("ADMIN_STATUS", enable ? 3 : 4);
        // All Task_Input rows with this SCHEDULE_ID are updated by one query.
        query.setCriteria(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        getPersistence().update(query);
    }

    // ---------------------------------------------------------------- formatting and responses

    public static String millisecondsToDate(long millis, String pattern, TimeZone timeZone)
    {
        // A new SimpleDateFormat per call, since that class is not thread-safe. Example: 0 with
        // yyyy-MM-dd in UTC gives 1970-01-01.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(timeZone);
        return format.format(new Date(millis));
    }

    public static void setResponseJSON(HttpServletResponse response, Object json)
    {
        write(response, "application/json", json);
    }

    public static void setResponseText(HttpServletResponse response, Object text)
    {
        write(response, "text/plain", text);
    }

    public static void setResponseText(HttpServletResponse response, String contentType, String text)
    {
        write(response, contentType, text);
    }

    private static void write(HttpServletResponse response, String contentType, Object body)
    {
        try {
            response.setContentType(contentType);
            // Set before getWriter is called, since the servlet API fixes the writer's encoding
            // when it is obtained.
            response.setCharacterEncoding("UTF-8");
            // String.valueOf writes "null" for a null body; the writer is neither flushed nor
            // closed here.
            response.getWriter().write(String.valueOf(body));
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Unable to write the response", e);
        }
    }

    private static String getConfFile(String name)
    {
        // Falls back to the working directory when server.home is unset.
        return System.getProperty("server.home", ".") + File.separator + "conf" + File.separator + name;
    }

    /**
     * Answers reads of a table from a copy of the whole table, read once.
     */
    private static final class CachedPersistence extends Persistence
    {
        /**
         * Keyed by table name; each value holds the whole table as read.
         */
        private final ADSCache<String, DataObject> tables = new ADSCache<>();

        @Override
        public DataObject get(String tableName, Criteria criteria) throws DataAccessException
        {
            // A cached table is filtered first; the database is read only when nothing is cached
            // or the filter finds no row.
            DataObject table = tables.get(tableName);
            DataObject result = table != null ? select(table, tableName, criteria) : null;
            if (result == null || result.isEmpty()) {
                // A miss reads the whole table again and replaces the cached copy, so rows added
                // since are found; a query that truly matches nothing reads the table every time.
                table = super.get(tableName, (Criteria) null);
                tables.put(tableName, table);
                result = select(table, tableName, criteria);
            }
            return result;
        }

        private DataObject select(DataObject table, String tableName, Criteria criteria)
        {
            // Matching rows are gathered into a fresh DataObject from constructDataObject, and the
            // cached table is kept as it is.
            DataObject result = constructDataObject();
            Iterator<Row> rows = table.getRows(tableName, criteria);
            while (rows.hasNext()) {
                result.addRow(rows.next());
            }
            return result;
        }

        void clear(String tableName)
        {
            // Only the named table is dropped; the next get reads it whole again.
            tables.remove(tableName);
        }

        void clear()
        {
            // Drops every table, so each next get reads its table from the database.
            tables.clear();
        }
    }
}
