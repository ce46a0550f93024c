/*
 * Exports each login's dashboard layouts as nested JSON, limited to layouts whose LAYOUT_GROUP_ID
 * is null. A single query left-joins tabs, LHS entries, containers and their customization, type,
 * menu, duration, product and template rows onto the layouts of all logins. The static helpers
 * then pick rows out of that shared DataObject by matching TAB_ID, ID or CONTAINER_ID, turning
 * each row into a column-name-to-value object. "DATA" and "PRODUCT_DETAILS" are added only when
 * logins were found. Otherwise, or on an exception, which is logged, an empty object is returned.
 */
package com.calvodex.log360.server.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.log360.server.Log360Migration.Log360MigrationInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardMigrationHandler implements Log360MigrationInterface
{

    private static Logger LOGGER = Logger.getLogger(DashboardMigrationHandler.class.getName());

    /**
     * Unconditionally reports that this module needs migration.
     */
    @Override
    public boolean isModuleMigrationRequired()
    {
        return true;
    }

    @Override
    public JSONObject getMigrationData()
    {
        JSONObject log360Data = new JSONObject();
        try
        {
            // Explicit select columns per table load rows of all twelve tables into the DataObject
            // so the helpers can look them up later.
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
            selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ADSLayout", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ADSLayoutTabs", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ADSTabVsContainer", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ADSDashboardCustomization", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ADSContainerVsType", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ADSContainerVsMenu", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ADSLayoutLHS", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ADSContainerVsDuration", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ADSLayoutContainers", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ADSProducts", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ADSTabTemplates", "*"));


            // The inner join keeps only logins that own a layout, and the remaining left joins
            // keep layouts and tabs even when their child rows are missing.
            selectQuery.addJoin(new Join("AaaLogin", "ADSLayout", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ADSLayout", "ADSLayoutTabs", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("ADSLayout", "ADSLayoutLHS", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("ADSLayoutTabs", "ADSTabVsContainer", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("ADSTabVsContainer", "ADSLayoutContainers", new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("ADSLayoutContainers", "ADSDashboardCustomization", new String[]{"CONTAINER_ID"},new String[]{"CONTAINER_ID"}, Join.LEFT_JOIN))	;
            selectQuery.addJoin(new Join("ADSDashboardCustomization", "ADSProducts", new String[]{"POINT_PRODUCT_ID"},new String[]{"PRODUCT_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("ADSLayoutContainers", "ADSContainerVsType", new String[]{"CONTAINER_ID"},new String[]{"CONTAINER_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("ADSLayoutContainers", "ADSContainerVsMenu", new String[]{"CONTAINER_ID"},new String[]{"CONTAINER_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("ADSLayoutContainers", "ADSContainerVsDuration",new String[]{"CONTAINER_ID"},new String[]{"CONTAINER_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("ADSLayoutTabs", "ADSTabTemplates",new String[]{"TEMPLATE_ID"},new String[]{"ID"}, Join.LEFT_JOIN));
            // Filters on LAYOUT_GROUP_ID being null, so only layouts outside a layout group are
            // exported.
            selectQuery.setCriteria(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_GROUP_ID"), null, QueryConstants.EQUAL));

            DataObject dataOBJ = CommonUtil.getPersistence().get(selectQuery);
            if(!dataOBJ.isEmpty())
            {
                JSONArray LoginDetailsObj = new JSONArray();
                // Holds the login columns under "AaaLogin" and the tab list under
                // "CONNECTED_TABLE" for the login being exported.
                HashMap<String, Object> LoginDetailsMap = new HashMap<String, Object>();

                Iterator AAALoginItr = dataOBJ.getRows("AaaLogin");
                while(AAALoginItr.hasNext())
                {
                    Row AAALoginRow = (Row)AAALoginItr.next();
                    JSONObject AAALoginObj = new JSONObject();
                    List AAAcolumns = AAALoginRow.getColumns();
                    for(int i=0;i<AAAcolumns.size();i++)
                    {
                        // Every login column is copied as is, except DOMAINNAME. A value equal to
                        // the application's domain name, compared without case, becomes
                        // "PRODUCT_AUTHENTICATION".
                        if (AAAcolumns.get(i).equals("DOMAINNAME"))
                        {
                            String domainName = (String) AAALoginRow.get((String) AAAcolumns.get(i));
                            if(domainName.equalsIgnoreCase(CommonUtil.getApplicationDomainName()))
                            {
                                domainName = "PRODUCT_AUTHENTICATION";
                            }
                            AAALoginObj.put((String)AAAcolumns.get(i), domainName);
                        }
                        else
                            AAALoginObj.put((String)AAAcolumns.get(i), AAALoginRow.get((String)AAAcolumns.get(i)));
                    }
                    LoginDetailsMap.put("AaaLogin", AAALoginObj);

                    // getRow yields a single layout row related to this login, and the tabs are
                    // then taken from that layout.
                    Row adsLayoutRow = dataOBJ.getRow("ADSLayout",AAALoginRow);
                    Iterator adsLayoutTabItr = dataOBJ.getRows("ADSLayoutTabs",adsLayoutRow);

                    JSONArray adsLayoutTabs=new JSONArray();
                    while (adsLayoutTabItr.hasNext())
                    {
                        Row adsLayoutTabRow = (Row)adsLayoutTabItr.next();


                        JSONObject adsLayoutTabsObj = new JSONObject();
                        List columns = adsLayoutTabRow.getColumns();
                        for (int i = 0; i < columns.size(); i++)
                        {
                            adsLayoutTabsObj.put((String) columns.get(i), adsLayoutTabRow.get((String)columns.get(i)));
                        }

                        // Each tab entry carries the tab's own columns, its template object and
                        // the list of its containers.
                        HashMap<String,Object> contianerData =new HashMap<>();
                        contianerData.put("ADSLayoutTabs",adsLayoutTabsObj);
                        contianerData.put("ADSTabTemplates",getTabTemplatesData(dataOBJ,adsLayoutTabRow));
                        contianerData.put("CONNECTED_TABLE",getContainerData(dataOBJ,adsLayoutTabRow));
                        adsLayoutTabs.put(contianerData);
                    }
                    LoginDetailsMap.put("CONNECTED_TABLE", adsLayoutTabs);
                    LoginDetailsObj.put(LoginDetailsMap);
                }
                // Integration flags and data are written only when at least one login was
                // exported.
                if(LoginDetailsObj.length() > 0)
                {
                    JSONObject productDetails = new JSONObject();
                    // The integration state of two products, found by their tag names, is recorded
                    // alongside the data.
                    productDetails.put("IS_UEBA_INTEGRATED", CommonUtil.isProductIntegrated(CommonUtil.getProductIdByTagName("LOG360UEBA")));
                    productDetails.put("IS_0365_INTEGRATED", CommonUtil.isProductIntegrated(CommonUtil.getProductIdByTagName("O365")));
                    log360Data.put("DATA",LoginDetailsObj);
                    log360Data.put("PRODUCT_DETAILS",productDetails);
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in migration of Dashboard", e);
        }
        return log360Data;
    }

    /**
     * Copies the columns of the template row whose ID equals the tab's TEMPLATE_ID into one flat
     * object. A tab with no template gives an empty object, and if several rows matched, later
     * rows overwrite same-named keys.
     */
    public static JSONObject getTabTemplatesData(DataObject dataObj, Row tabRow) throws Exception
    {

        JSONObject tabTemplateArray =new JSONObject();
        Iterator tabTemplateItr =dataObj.getRows("ADSTabTemplates",new Criteria(Column.getColumn("ADSTabTemplates","ID"),tabRow.get("TEMPLATE_ID"),QueryConstants.EQUAL));
        while(tabTemplateItr.hasNext()){
            Row tabTemplateRow=(Row)tabTemplateItr.next();

            List columns=tabTemplateRow.getColumns();
            for (int i = 0; i < columns.size(); i++)
            {
                tabTemplateArray.put((String)columns.get(i), tabTemplateRow.get((String)columns.get(i)));
            }
        }
        return tabTemplateArray;
    }

    /**
     * For each tab-to-container link of this tab, finds the containers with that CONTAINER_ID and
     * builds one entry per container. Each entry holds the container's columns and its linked
     * rows, keyed by table name. A tab without containers gives an empty array.
     */
    public static JSONArray getContainerData(DataObject dataObj, Row tabRow) throws Exception
    {
        JSONArray ContainerDataArray =new JSONArray();
        Iterator tabVsContainerItr = dataObj.getRows("ADSTabVsContainer",new Criteria(Column.getColumn("ADSTabVsContainer","TAB_ID"),tabRow.get("TAB_ID"),QueryConstants.EQUAL));
        while (tabVsContainerItr.hasNext())
        {

            Row tabVsContainerRow=(Row)tabVsContainerItr.next();
            Iterator adsLayoutContainerItr= dataObj.getRows("ADSLayoutContainers",new Criteria(Column.getColumn("ADSLayoutContainers","CONTAINER_ID"),tabVsContainerRow.get("CONTAINER_ID"),QueryConstants.EQUAL));

            while(adsLayoutContainerItr.hasNext())
            {
                Row containerRow = (Row)adsLayoutContainerItr.next();
                JSONObject adsLayoutContainerObj = new JSONObject();

                List columns = containerRow.getColumns();

                for (int i = 0; i < columns.size(); i++)
                {
                    adsLayoutContainerObj.put((String)columns.get(i), containerRow.get((String) columns.get(i)));
                }
                HashMap<String,Object> containerData=new HashMap<>();

                containerData.put("ADSLayoutContainers",adsLayoutContainerObj);
                containerData.put("ADSLayoutTabsVsProducts",getContainerLinkedData(dataObj,"ADSLayoutTabsVsProducts",containerRow));
                containerData.put("ADSDashboardCustomization",getContainerLinkedData(dataObj,"ADSDashboardCustomization",containerRow));
                containerData.put("ADSContainerVsType",getContainerLinkedData(dataObj,"ADSContainerVsType",containerRow));
                containerData.put("ADSTabVsContainer",getContainerLinkedData(dataObj,"ADSTabVsContainer",containerRow));
                // Durations are kept as an array so that every duration row of the container
                // survives, unlike the single merged objects used for the other tables.
                containerData.put("ADSContainerVsDuration",getContainerDurationData( dataObj,"ADSContainerVsDuration", containerRow));
                containerData.put("ADSProducts",getContainerProductData(dataObj,"ADSProducts",containerRow));
                ContainerDataArray.put(containerData);
            }
        }
        return ContainerDataArray;
    }
    /**
     * Returns one object per row of tableName whose CONTAINER_ID equals the given row's. For
     * example, two duration rows for a container give an array of two objects.
     */
    public static JSONArray getContainerDurationData(DataObject dataObj, String tableName, Row tabRow) throws Exception
    {
        JSONArray containerDurationData =new JSONArray();
        Iterator dataItr =dataObj.getRows(tableName,new Criteria(Column.getColumn(tableName,"CONTAINER_ID"),tabRow.get("CONTAINER_ID"),QueryConstants.EQUAL));
        while(dataItr.hasNext())
        {
            JSONObject data = new JSONObject();
            Row dataRow = (Row)dataItr.next();
            List columns = dataRow.getColumns();
            for (int i = 0; i < columns.size(); i++)
            {
                data.put((String)columns.get(i), dataRow.get((String) columns.get(i)));
            }
            containerDurationData.put(data);
        }
        return containerDurationData;
    }
    /**
     * Merges every row of tableName whose CONTAINER_ID equals the given row's into one object.
     * With two matching rows, a column present in both keeps the second row's value, and no match
     * gives an empty object.
     */
    public static JSONObject getContainerLinkedData(DataObject dataObj,String tableName,Row tabRow) throws Exception
    {
        JSONObject data =new JSONObject();
        Iterator dataItr =dataObj.getRows(tableName,new Criteria(Column.getColumn(tableName,"CONTAINER_ID"),tabRow.get("CONTAINER_ID"),QueryConstants.EQUAL));
        while(dataItr.hasNext())
        {
            Row dataRow = (Row)dataItr.next();
            List columns = dataRow.getColumns();
            for (int i = 0; i < columns.size(); i++)
            {
                data.put((String)columns.get(i), dataRow.get((String) columns.get(i)));
            }
        }
        return data;
    }
    /**
     * Merges the rows of tableName that satisfy a criteria on
     * ADSDashboardCustomization.CONTAINER_ID equal to the given container's id. It uses the same
     * last-row-wins merge as getContainerLinkedData.
     */
    public static JSONObject getContainerProductData(DataObject dataObj,String tableName,Row tabRow)throws Exception
    {
        JSONObject data =new JSONObject();
        Iterator dataItr =dataObj.getRows(tableName,new Criteria(Column.getColumn("ADSDashboardCustomization","CONTAINER_ID"),tabRow.get("CONTAINER_ID"),QueryConstants.EQUAL));
        while(dataItr.hasNext())
        {
            Row dataRow = (Row) dataItr.next();
            List columns = dataRow.getColumns();
            for (int i = 0; i < columns.size(); i++)
            {
                data.put((String) columns.get(i), dataRow.get((String) columns.get(i)));
            }
        }
        return data;
    }
}
