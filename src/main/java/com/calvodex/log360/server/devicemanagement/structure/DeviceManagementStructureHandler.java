/*
 * Builds the column definitions for the device management tables from the
 * ADSUIColumnConfigurations rows, copying each row's settings through setColumnValues and then
 * adjusting them per table. The allocation table shows the NAME column and sets column widths
 * depending on whether the product has child components, and attaches search choices from
 * getFixedValues and a status filter from getFilterData. The add-device popup tables attach a
 * filter from getPopupFilterData and show REASON or OS depending on the product's device status
 * errors. Errors are printed, and the columns built up to that point are returned.
 */
package com.calvodex.log360.server.devicemanagement.structure;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureProviderImpl;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.log360.server.devicemanagement.DeviceManagementUtil;
import com.calvodex.log360.server.domain.HostHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManagementStructureHandler extends ClientTableStructureProviderImpl
{
    @Override
    protected JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dobj)
    {
        JSONArray arr = new JSONArray();
        try
        {
            com.calvodex.ads.fw.i18n.ADSResourceBundle rb = I18N.getInstance().getBundle(tableIdentifier.getLocale());
            Iterator<Row> columns = dobj.getRows("ADSUIColumnConfigurations");
            JSONObject obj;
            JSONObject requestJson = tableIdentifier.getRequest();
            JSONObject customStructure = requestJson.optJSONObject("CUSTOM_STRUCTURE");
            JSONObject reqParams = customStructure != null ? customStructure.optJSONObject("REQUEST_PARAMS") : null;
            // productId comes from the request top level, else from
            // CUSTOM_STRUCTURE.REQUEST_PARAMS, else stays null and is passed on as null to the
            // DeviceManagementUtil checks.
            Long productId = requestJson.has("productId") ? Long.valueOf(requestJson.getLong("productId")) : (reqParams != null ? Long.valueOf(reqParams.getLong("productId")) : null);

            if (tableIdentifier.getTableName().equalsIgnoreCase("DEVICE_ALLOCATION_MANAGEMENT_TABLE"))
            {
                boolean hasChildComps = DeviceManagementUtil.hasChildComponents(productId);

                while (columns.hasNext())
                {
                    Row column = columns.next();
                    obj = new JSONObject();
                    String columnName = (String) column.get("COLUMNNAME");

                    // NAME is kept only when the product has child components; every other column
                    // is kept in this branch.
                    if (!columnName.equalsIgnoreCase("NAME") || hasChildComps)
                    {
                        setColumnValues(obj, column);
                        // Set after setColumnValues so it replaces the WEIGHT-based width: 32%
                        // each with child components, 48% each without.
                        obj.put("WIDTH", hasChildComps ? "32%" : "48%");
                        JSONObject search = new JSONObject().put("IS_SEARCHABLE", true);

                        // Only DEVICE_NAME gets free-text search; NAME and STATUS get a select
                        // list; other columns get no SEARCH entry.
                        switch (columnName)
                        {
                            case "DEVICE_NAME":
                            {
                                obj.put("SEARCH", search);
                                break;
                            }
                            case "NAME":
                            case "STATUS":
                            {
                                search.put("SELECT_OPTIONS", getFixedValues(requestJson, columnName, hasChildComps, rb));
                                obj.put("SEARCH", search);
                                break;
                            }
                        }

                        if (columnName.equalsIgnoreCase("STATUS") && hasChildComps)
                        {
                            // selectedStatusFilter must exist here, or the JSON getter throws and
                            // the method returns only the columns added so far.
                            JSONArray filter = getFilterData(requestJson.getJSONArray("selectedStatusFilter"), rb);
                            obj.put("FILTER", filter);
                            // The plain icon shows when nothing is excluded: with the three fixed
                            // entries from getFilterData, 0 or 3 selected values give the plain
                            // icon, while 1 or 2 give the ticked one.
                            obj.put("FILTER_CLASS", (filter.length() == requestJson.getJSONArray("selectedStatusFilter").length() || requestJson.getJSONArray("selectedStatusFilter").length() == 0) ? "fw-icn-filter-white" : "fw-icn-filter-white-tick");
                        }
                        arr.put(obj);
                    }
                }
            }
            else if (tableIdentifier.getTableName().startsWith("ADD_DOMAIN_DEVICE_TABLE") || tableIdentifier.getTableName().startsWith("ADD_WKG_DEVICE_TABLE"))
            {
                String tableName = tableIdentifier.getTableName();

                while (columns.hasNext())
                {
                    Row column = columns.next();
                    obj = new JSONObject();
                    String columnName = (String) column.get("COLUMNNAME");

                    setColumnValues(obj, column);

                    if (columnName.equalsIgnoreCase("DEVICE_NAME"))
                    {
                        // FILTER_QUERY is required here, read with getJSONObject, while COL_FILTER
                        // is read optionally.
                        JSONObject filter = getPopupFilterData(tableName, requestJson.getJSONObject("FILTER_QUERY").optJSONArray("COL_FILTER"), rb);
                        obj.put("FILTER", filter.optJSONArray("FILTER"));
                        obj.put("FILTER_CLASS", filter.optString("FILTER_CLASS"));
                    }
                    // Names that start with the domain prefix but differ from it keep every
                    // column. For the exact domain table and all workgroup tables, REASON is kept
                    // only when the product's device status has errors and OS only when it has
                    // none; for example, with errors true, REASON passes and OS is dropped.
                    if ((!tableName.equals("ADD_DOMAIN_DEVICE_TABLE") && !tableName.startsWith("ADD_WKG_DEVICE_TABLE")) || ((!columnName.equalsIgnoreCase("REASON") || DeviceManagementUtil.deviceStatusHasErrors(productId)) && (!columnName.equalsIgnoreCase("OS") || !DeviceManagementUtil.deviceStatusHasErrors(productId))))
                    {
                        arr.put(obj);
                    }
                }
            }
            else
            {
                // Any other table gets the configured columns unchanged.
                while (columns.hasNext())
                {
                    Row column = columns.next();
                    obj = new JSONObject();
                    setColumnValues(obj, column);
                    arr.put(obj);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return arr;
    }

    /**
     * Builds the three fixed status filter entries; an empty selection list marks all of them
     * selected, otherwise each is selected only if its exact, case-sensitive server value appears
     * in the list.
     */
    private JSONArray getFilterData(JSONArray list, com.calvodex.ads.fw.i18n.ADSResourceBundle rb)
    {
        JSONArray filters = new JSONArray();
        try
        {
            ArrayList<String> arr = new ArrayList<>();
            for (int i = 0; i < list.length(); i++)
            {
                arr.add(list.optString(i));
            }
            JSONObject obj = new JSONObject();
            obj.put("SERVER_VALUE","Failed");
            obj.put("CLIENT_VALUE",rb.getString("ads.admin.device_allocation.filter.value.failed"));
            obj.put("IS_SELECTED",arr.size() == 0 || arr.contains("Failed"));
            filters.put(obj);

            obj = new JSONObject();
            obj.put("SERVER_VALUE","Allocated");
            obj.put("CLIENT_VALUE",rb.getString("ads.admin.device_allocation.filter.value.allocated"));
            obj.put("IS_SELECTED",arr.size() == 0 || arr.contains("Allocated"));
            filters.put(obj);

            obj = new JSONObject();
            obj.put("SERVER_VALUE","Duplicate");
            obj.put("CLIENT_VALUE",rb.getString("ads.admin.device_allocation.filter.value.duplicate"));
            obj.put("IS_SELECTED",arr.size() == 0 || arr.contains("Duplicate"));
            // Only the last entry carries the top border, separating it from the two above.
            obj.put("STYLE","border-top: #e4e4e4 solid 1px");
            filters.put(obj);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return filters;
    }

    /**
     * Gives the choices for a searchable column: child components for NAME, and for STATUS either
     * the product's status list or the fixed list. productId is read as getColumnDefinition reads
     * it: the top level, else CUSTOM_STRUCTURE.REQUEST_PARAMS.
     */
    private JSONArray getFixedValues(JSONObject requestJSON, String columnName, boolean hasChildComps, com.calvodex.ads.fw.i18n.ADSResourceBundle rb)
    {
        JSONArray fixedValues = new JSONArray();
        try
        {
            Long productId = requestJSON.has("productId") ? requestJSON.getLong("productId") : requestJSON.getJSONObject("CUSTOM_STRUCTURE").getJSONObject("REQUEST_PARAMS").getLong("productId");
            // Columns other than NAME and STATUS, a status result without statusList, and any
            // exception all give an empty array.
            if (columnName.equalsIgnoreCase("NAME"))
            {
                fixedValues = DeviceManagementUtil.getChildComponents(productId, true, rb).getJSONArray("COMPONENTS");
            }
            else if (columnName.equalsIgnoreCase("STATUS"))
            {
                if (hasChildComps)
                {
                    JSONObject result = HostHandler.getDeviceStatus(productId, rb.getLocale());
                    if (result.has("statusList"))
                    {
                        fixedValues = result.getJSONArray("statusList");
                    }
                }
                else
                {
                    fixedValues = getPredefinedStatusValues(rb);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return fixedValues;
    }

    /**
     * Returns three fixed choices in order, with the server values -1, 2 and 0 paired with
     * localized labels; a missing resource key stops the list at the entries already added.
     */
    private JSONArray getPredefinedStatusValues(com.calvodex.ads.fw.i18n.ADSResourceBundle rb)
    {
        JSONArray jarr = new JSONArray();
        try
        {
            JSONObject json = new JSONObject();
            json.put("SERVER_VALUE", -1L);
            json.put("CLIENT_VALUE", rb.getString("ads.admin.device_allocation.fixed_value.all"));
            jarr.put(json);

            json = new JSONObject();
            json.put("SERVER_VALUE", 2L);
            json.put("CLIENT_VALUE", rb.getString("ads.admin.device_allocation.fixed_value.disabled"));
            jarr.put(json);

            json = new JSONObject();
            json.put("SERVER_VALUE", 0L);
            json.put("CLIENT_VALUE", rb.getString("ads.admin.device_allocation.filter.value.allocated"));
            jarr.put(json);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return jarr;
    }

    /**
     * Copies the configuration row's fields one to one, except WIDTH, which is WEIGHT with a
     * percent sign appended, so that 25 becomes "25%". JSONException is left to the caller.
     */
    private void setColumnValues(JSONObject obj, Row column) throws JSONException
    {
        obj.put("CUSTOMEXPRESSION", column.get("CUSTOMEXPRESSION"));
        obj.put("COLUMN_TABLENAME", column.get("COLUMN_TABLENAME"));
        obj.put("CLASS", column.get("CLASS"));
        obj.put("ISINDICATOR", column.get("ISINDICATOR"));
        obj.put("DISPLAY_NAME", column.get("DISPLAY_NAME"));
        obj.put("ISHTML", column.get("ISHTML"));
        obj.put("COLUMN_DISPLAY_TYPE", column.get("COLUMN_DISPLAY_TYPE"));
        obj.put("TABLEID", column.get("TABLEID"));
        obj.put("COLUMNNAME", column.get("COLUMNNAME"));
        obj.put("DISPLAY_KEY", column.get("DISPLAY_KEY"));
        obj.put("ISSORTABLE", column.get("ISSORTABLE"));
        obj.put("IS_PSEUDO", column.get("IS_PSEUDO"));
        obj.put("IS_EXPORTABLE", column.get("IS_EXPORTABLE"));
        obj.put("INDEX", column.get("INDEX"));
        obj.put("WIDTH", column.get("WEIGHT") + "%");
        obj.put("CONFIG_ID", column.get("CONFIG_ID"));
    }

    /**
     * Returns FILTER, the option list, and FILTER_CLASS, which icon to show, for the device-name
     * column of the add-device popups.
     */
    private JSONObject getPopupFilterData(String tableName, JSONArray filterJsonArr, com.calvodex.ads.fw.i18n.ADSResourceBundle rb)
    {
        JSONObject retJson = new JSONObject();
        JSONArray filters = new JSONArray();

        try
        {
            List<Long> filterList = JSONUtil.toLongList(filterJsonArr);
            // groupOpts is used only for its size, the number of group-1 options listed below.
            List<Long> groupOpts = Arrays.asList(2561L, 2576L);

            // These calls pass a boxed Long, so they use List.remove(Object) and drop the first
            // matching value rather than an index; the first also reports whether -2 was selected.
            boolean isUnallocatedSelected = filterList.remove(-2L);
            filterList.remove(-1L);

            // Selecting both group-1 options counts as selecting none: for example [2561, 2576,
            // -2] leaves [2561, 2576], is cleared, and ends with only -1 and the -2 entry marked
            // selected, with the ticked icon because -2 was chosen.
            if (filterList.size() == groupOpts.size())
            {
                filterList = new ArrayList<>();
            }
            // The plain icon shows only when no group-1 option and no -2 value remain; an empty
            // COL_FILTER gives the plain icon, and -1 is then added so its entry shows as
            // selected.
            retJson.put("FILTER_CLASS", (filterList.size() < 1 && !isUnallocatedSelected) ? "fw-icn-filter-white" : "fw-icn-filter-white-tick");

            if (filterList.size() < 1){
                filterList.add(-1L);
            }
            // Tables starting with the domain prefix list -1, both group-1 values and -2; every
            // other table lists only the -2 entry.
            if(tableName.startsWith("ADD_DOMAIN_DEVICE_TABLE")){
                JSONObject obj;
                obj = new JSONObject();
                obj.put("SERVER_VALUE", -1L);
                obj.put("CLIENT_VALUE", rb.getString("ads.admin.device_allocation.filter.value.all"));
                obj.put("GROUP", "1");
                obj.put("IS_SELECTED", filterList.contains(-1L));
                filters.put(obj);

                obj = new JSONObject();
                obj.put("SERVER_VALUE", 2561l);
                obj.put("CLIENT_VALUE", rb.getString("ads.admin.device_allocation.filter.value.servers"));
                obj.put("GROUP", "1");
                obj.put("IS_SELECTED", filterList.contains(2561l));
                filters.put(obj);

                obj = new JSONObject();
                obj.put("SERVER_VALUE", 2576l);
                obj.put("CLIENT_VALUE", rb.getString("ads.admin.device_allocation.filter.value.workstations"));
                obj.put("GROUP", "1");
                obj.put("IS_SELECTED", filterList.contains(2576l));
                filters.put(obj);

                obj = new JSONObject();
                obj.put("SERVER_VALUE", -2L);
                obj.put("CLIENT_VALUE", rb.getString("ads.admin.device_allocation.filter.value.unallocated"));
                obj.put("GROUP", "2");
                obj.put("IS_SELECTED", isUnallocatedSelected);
                obj.put("STYLE", "border-top: #e4e4e4 solid 1px");
                filters.put(obj);
            }
            else{
                JSONObject obj;
                obj = new JSONObject();
                obj.put("SERVER_VALUE", -2L);
                obj.put("CLIENT_VALUE", rb.getString("ads.admin.device_allocation.filter.value.unallocated"));
                obj.put("GROUP", "2");
                obj.put("IS_SELECTED", isUnallocatedSelected);
                filters.put(obj);
            }
            retJson.put("FILTER", filters);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return retJson;
    }
}
