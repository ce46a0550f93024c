/*
 * Exports product integration settings as a list of table entries under the key data, each entry
 * holding TABLE_NAME, OPERATION and TABLE_DATA. getTableData copies the activated rows of
 * ADSProductDetails for ADD, and the IS_ENABLED flag of each ADSProducts row for UPDATE, adding a
 * product name beside each product ID. getMigrationData then appends four columns of the first
 * centralized settings row. It also appends the single-shutdown product parameter with a criterion
 * on PARAM_NAME, and reading that parameter resets it to false as a side effect.
 */
package com.calvodex.log360.server.migration;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.log360.server.Log360Migration.Log360MigrationInterface;
import com.calvodex.log360.server.ProductActivation.ProductActivationHandler;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationSettingsMigration implements Log360MigrationInterface {
    private static final Logger LOGGER = Logger.getLogger(IntegrationSettingsMigration.class.getName());

    @Override
    public boolean isModuleMigrationRequired() {
        return true;
    }

    @Override
    public JSONObject getMigrationData() {
        JSONObject integrationSettingsobj = new JSONObject();
        JSONArray integrationSettingsJson = new JSONArray();

        // The order of entries in the array is fixed: product details, products, centralized
        // settings, then the shutdown parameter.
        integrationSettingsJson.put(getTableData("ADSProductDetails", "ADD"));
        integrationSettingsJson.put(getTableData("ADSProducts", "UPDATE"));

        // Centralized Settings
        JSONObject additionalSettings = new JSONObject();
        Row centralizedSettingsRow = DBUtil.getFirstRow("ADSCentralizedSettings", (Criteria) null);
        additionalSettings.put("TABLE_NAME", "ADSCentralizedSettings");
        additionalSettings.put("OPERATION", "UPDATE");

        JSONObject rowJSON = new JSONObject();
        rowJSON.put("SINGLE_SIGNOUT", centralizedSettingsRow.get("SINGLE_SIGNOUT"));
        rowJSON.put("SINGLE_CONSOLE", centralizedSettingsRow.get("SINGLE_CONSOLE"));
        rowJSON.put("NTLM_ENABLED_PRODUCTS", centralizedSettingsRow.get("NTLM_ENABLED_PRODUCTS"));
        rowJSON.put("CUSTOM_SSO", centralizedSettingsRow.get("CUSTOM_SSO"));

        additionalSettings.put("TABLE_DATA", new JSONArray().put(rowJSON));
        integrationSettingsJson.put(additionalSettings);

        // Single Shutdown Details
        additionalSettings = new JSONObject();
        // The value is read here, before it is set to false at the end of the method, so the
        // export carries the value that was in force before the reset.
        String singleShutdown = CommonUtil.getProductParamValue("ENABLE_SINGLE_SHUTDOWN");
        additionalSettings.put("TABLE_NAME", "ADSProductParams");
        additionalSettings.put("OPERATION", "UPDATE");

        additionalSettings.put("TABLE_DATA", new JSONArray().put(new JSONObject()
                .put("PARAM_NAME", "ENABLE_SINGLE_SHUTDOWN")
                .put("PARAM_VALUE", singleShutdown)
        ));
        // TABLE_CRITERIA gives the column, value and comparator that select the single
        // ENABLE_SINGLE_SHUTDOWN row. The product table entries carry no criterion.
        additionalSettings.put("TABLE_CRITERIA", new JSONObject()
                .put("CRITERIA_COLUMN", "PARAM_NAME")
                .put("CRITERIA_VALUE", "ENABLE_SINGLE_SHUTDOWN")
                .put("COMPARATOR", QueryConstants.EQUAL));

        integrationSettingsJson.put(additionalSettings);

        integrationSettingsobj.put("data", integrationSettingsJson);

        // This reset runs on every call, so a second call to getMigrationData exports false for
        // single shutdown.
        CommonUtil.setProductParamValue("ENABLE_SINGLE_SHUTDOWN", "false");

        return integrationSettingsobj;
    }

    /**
     * Builds one table entry. On any exception it logs and returns the entry with only TABLE_NAME
     * and OPERATION, because TABLE_DATA is put last.
     */
    private JSONObject getTableData(String tableName, String operation) {
        JSONObject data = new JSONObject();
        try {
            data.put("TABLE_NAME", tableName);
            data.put("OPERATION", operation);

            JSONArray tableRows = new JSONArray();
            Iterator iterator = DBUtil.getRows(tableName, (Criteria) null);
            while (iterator.hasNext()) {
                JSONObject rowJson = new JSONObject();

                Row row = (Row) iterator.next();

                if (tableName.equals("ADSProductDetails")) {
                    Long productId = (Long) row.get("PRODUCT_ID");
                    // Rows of products that are not activated are skipped, so only activated
                    // products appear in the details export. This check applies to that table
                    // alone.
                    if (!ProductActivationHandler.isProductActivated(productId)) {
                        continue;
                    }
                }

                List<String> columns = row.getColumns();

                for (String col : columns) {
                    // Each value goes through String.valueOf, so a null column becomes the text
                    // "null" and a number becomes its decimal text.
                    String value = String.valueOf(row.get(col));
                    // PRODUCT_ID is kept for both tables and paired with PRODUCT_NAME looked up
                    // from the same text. For example, PRODUCT_ID 5 yields "5" plus that product's
                    // name.
                    if (col.equalsIgnoreCase("PRODUCT_ID")) {
                        rowJson.put("PRODUCT_NAME", CommonUtil.getProductName(value));
                        rowJson.put("PRODUCT_ID", value);
                    } else {
                        // For ADSProducts only IS_ENABLED, the product ID and the name survive;
                        // other tables keep every column.
                        if (tableName.equals("ADSProducts")) {
                            if (col.equalsIgnoreCase("IS_ENABLED")) {
                                rowJson.put(col, value);
                            }
                        } else {
                            rowJson.put(col, value);
                        }
                    }
                }

                tableRows.put(rowJson);
            }
            data.put("TABLE_DATA", tableRows);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting table data in Integration Settings", e);
        }
        return data;
    }
}
