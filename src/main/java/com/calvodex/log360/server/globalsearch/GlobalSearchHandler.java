/*
 * Builds the tab tree that global search shows the current user. getSearchTabsTreeList takes the
 * tabs the user's role makes available, keeps only COMPLIANCE, ADMIN and REPORTS, and fills each
 * from getSubTabs. getSubTabs appends an action sub-tab whose categories and child menus
 * getTabActions builds from fixed JSON and then localises through the user's resource bundle. The
 * tab-based tree is not provided here.
 */
package com.calvodex.log360.server.globalsearch;

import com.calvodex.ads.fw.authentication.ADSRoleHandler;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.globalsearch.GlobalSearchDefaultImpl;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.reports.util.ReportsUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.log360.server.devicemanagement.DeviceManagementUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalSearchHandler extends GlobalSearchDefaultImpl {

    private static final Logger LOGGER = Logger.getLogger(GlobalSearchHandler.class.getName());

    @Override
    public JSONArray getSearchTabsTreeList(ClientRequestHandler clientRequestHandler) {
        // Returned even when an exception cuts the loop short, so the caller gets the tabs added
        // before the failure, or an empty array.
        JSONArray tabs = new JSONArray();
        try {
            Long userId = clientRequestHandler.getUserID();
            ADSResourceBundle rb = I18N.getInstance().getBundle(userId);
            HashMap aaaDetails = ADSRoleHandler.getAAADetails(userId, rb);
            JSONArray delegatedTabs = JSONUtil.getJSONArrayFrmListOfHash((ArrayList) aaaDetails.get("AVAILABLE_TABS"));
            // count is the next free index, so kept tabs are packed without gaps when others are
            // skipped.
            int count = 0;

            for (int i = 0; i < delegatedTabs.length(); i++) {
                JSONObject obj = new JSONObject();
                JSONObject readTabs = delegatedTabs.getJSONObject(i);
                String tabName = (String) readTabs.get("TAB_NAME");
                if (tabName.equalsIgnoreCase("COMPLIANCE") || tabName.equalsIgnoreCase("ADMIN") || tabName.equalsIgnoreCase("REPORTS")) {

                    String url = (String) readTabs.get("TAB_URL");
                    obj.put("DISPLAYNAME", readTabs.get("TAB_DISPLAY_NAME"));
                    // Names are matched ignoring case but stored upper-cased, so the output is
                    // uniform whatever case the role data used.
                    obj.put("NAME", tabName.toUpperCase());
                    JSONArray subTabs = new JSONArray();
                    subTabs = getSubTabs(clientRequestHandler, tabName, userId, rb);
                    obj.put("LIST", subTabs);
                    obj.put("URL", url);
                    obj.put("TYPE", "TAB");
                    // A tab needs sub-tabs to be kept, except ADMIN, which stays even with an
                    // empty list, for example when the user is not the default admin or MSSP mode
                    // is on.
                    if (!subTabs.isEmpty() || tabName.equalsIgnoreCase("ADMIN")) {
                        tabs.put(count++, obj);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting tabs data for Global Search", e);
        }
        return tabs;
    }

    public static JSONArray getSubTabs(ClientRequestHandler clientRequestHandler, String tabName, Long userId, ADSResourceBundle rb) throws Exception {

        JSONArray subTabs = new JSONArray();
        JSONObject actionSubTab = new JSONObject();
        if (tabName.equalsIgnoreCase("COMPLIANCE")) {
            subTabs = ComplianceUtils.getComplianceDataForGlobalSearch(clientRequestHandler, userId);
            actionSubTab.put("TYPE", "SUBTAB");
            actionSubTab.put("NAME", "COMPLIANCE ACTIONS");
            JSONArray complianceActionList = new JSONArray();
            // The array is attached before getTabActions fills it; org.json keeps the same array
            // object, so the sub-tab sees the entries added afterwards.
            actionSubTab.put("LIST", complianceActionList);
            getTabActions(tabName, complianceActionList, rb);
            // Appended without an emptiness check, so COMPLIANCE has at least this entry whenever
            // the data lookup succeeds and passes the filter in getSearchTabsTreeList.
            subTabs.put(actionSubTab);
        } else if (tabName.equalsIgnoreCase("REPORTS")) {
            subTabs = ReportsUtil.getReportsDataForGlobalSearch(userId);
            actionSubTab.put("TYPE", "SUBTAB");
            actionSubTab.put("NAME", "REPORTS ACTIONS");
            JSONArray reportsActionList = new JSONArray();
            actionSubTab.put("LIST", reportsActionList);
            // Report data must be non-empty to get the action sub-tab, so a user with no reports
            // yields an empty list and the REPORTS tab is dropped.
            if (!subTabs.isEmpty()) {
                getTabActions(tabName, reportsActionList, rb);
                subTabs.put(actionSubTab);
            }
        } else if (tabName.equalsIgnoreCase("ADMIN") && UserHandler.isDefaultAdmin() && !CommonUtil.isMSSP()) {
            subTabs = DeviceManagementUtil.getSupportedProductsDetails(rb);
        }
        return subTabs;
    }

    /**
     * Appends the action categories for tabName to actionList, then replaces each DISPLAYNAME, in
     * categories and their children, with its string from rb. Each child also gets SEARCH_TAG, the
     * localised name of its category.
     */
    public static void getTabActions(String tabName, JSONArray actionList, ADSResourceBundle rb) {

        if (tabName.equalsIgnoreCase("Compliance")) {
            // Single-quoted JSON is accepted by org.json's parser; the DISPLAYNAME values here are
            // resource-bundle keys resolved in the loop below.
            JSONArray manageCompliance = new JSONArray("[{'NAME':'ADD_COMPLIANCE','DISPLAYNAME':'ads.compliance.add_compliance','LINKTO':'compliance.addcompliance','TYPE':'CHILDMENU'},{'NAME':'MANAGE_COMPLIANCE','DISPLAYNAME':'ads.compliance.manage_compliance','LINKTO':'compliance.managecompliance','TYPE':'CHILDMENU'}]");
            JSONArray scheduleCompliance = new JSONArray("[{'NAME':'ADD_SCHEDULE','DISPLAYNAME':'ads.common.text.add_schedule','LINKTO':'compliance.addschedule','TYPE':'CHILDMENU'},{'NAME':'MANAGE_SCHEDULE','DISPLAYNAME':'ads.compliance.manage_schedule','LINKTO':'compliance.manageschedule','TYPE':'CHILDMENU'}]");
            JSONArray viewCompliance = new JSONArray("[{'NAME':'COMPLIANCE','DISPLAYNAME':'ads.common.tab_name.compliance','LINKTO':'compliance.landingpage','TYPE':'CHILDMENU'}]");

            JSONObject manageComplianceCategory = new JSONObject("{'DISPLAYNAME':'ads.compliance.create_and_manage_compliance','TYPE':'CATEGORY','NAME':'CREATE_AND_MANAGE_COMPLIANCE'}");
            manageComplianceCategory.put("LIST", manageCompliance);

            JSONObject scheduleComplianceCategory = new JSONObject("{'DISPLAYNAME':'ads.compliance.schedule_compliance','TYPE':'CATEGORY','NAME':'SCHEDULE_COMPLIANCE'}");
            scheduleComplianceCategory.put("LIST", scheduleCompliance);

            JSONObject viewComplianceCategory = new JSONObject("{'DISPLAYNAME':'ads.compliance.view_compliance','TYPE':'CATEGORY','NAME':'VIEW_COMPLIANCE'}");
            viewComplianceCategory.put("LIST", viewCompliance);

            actionList.put(manageComplianceCategory).put(scheduleComplianceCategory).put(viewComplianceCategory);

        } else if (tabName.equalsIgnoreCase("Reports")) {
            // These display names are plain text, not bundle keys, yet they still go through
            // rb.getString below.
            JSONArray manageReportsChild = new JSONArray("[{'NAME':'MANAGE_REPORTS','DISPLAYNAME':'Manage Reports','LINKTO':'reports.addreports','TYPE':'CHILDMENU'}]");
            JSONObject manageReportsCategory = new JSONObject("{'DISPLAYNAME':'Manage Reports','TYPE':'CATEGORY','NAME':'MANAGE_REPORTS'}");
            manageReportsCategory.put("LIST", manageReportsChild);

            actionList.put(manageReportsCategory);
        }

        // A child's SEARCH_TAG is read from the category's DISPLAYNAME before that key is
        // translated at the end of the outer loop; reversing the order would pass an already
        // translated string to rb.getString.
        for (int i = 0; i < actionList.length(); i++) {
            JSONObject getActionCategory = (JSONObject) actionList.get(i);
            JSONArray getActionChildArray = (JSONArray) getActionCategory.get("LIST");
            for (int child = 0; child < getActionChildArray.length(); child++) {
                JSONObject getActionChild = (JSONObject) getActionChildArray.get(child);
                getActionChild.put("DISPLAYNAME", rb.getString((String) getActionChild.get("DISPLAYNAME")));
                getActionChild.put("SEARCH_TAG", rb.getString((String) getActionCategory.get("DISPLAYNAME")));
            }
            getActionCategory.put("DISPLAYNAME", rb.getString((String) getActionCategory.get("DISPLAYNAME")));
        }
    }

    @Override
    public JSONArray getTabBasedTreeList(ClientRequestHandler clientRequestHandler, String tabName) {
        return null;
    }
}
