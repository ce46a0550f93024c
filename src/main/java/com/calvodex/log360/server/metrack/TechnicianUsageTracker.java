/*
 * Counts technician-management actions in a single counter row, one column per action. accept
 * picks out the table-data request for the technician table and the technician REST calls whose
 * mTCall value is known. updateDo maps the action to its column through URL_MAP and raises that
 * counter in the cached table copy, which the base class writes every five accepted requests.
 */
package com.calvodex.log360.server.metrack;

import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class TechnicianUsageTracker extends UsageTracker {

    TechnicianUsageTracker(int updateThreshold) {
        super(updateThreshold, "METrackerTechnicianManagement");
    }

    /**
     * Maps the action name (the mTCall parameter, or GetTableData for the table servlet) to the
     * counter column it raises.
     */
    private static final HashMap<String, String> URL_MAP = new HashMap<>();

    static {
        URL_MAP.put("addTechnician", "ADD_COUNT");
        URL_MAP.put("updateTechnician", "MODIFY_COUNT");
        URL_MAP.put("GetTableData", "VIEW_COUNT");
        URL_MAP.put("deleteTechnicians", "DELETE_COUNT");
        URL_MAP.put("enableDisableTechnicians", "STATUS_UPDATE_COUNT");
    }

    private static Logger LOGGER = Logger.getLogger("ADSLogger");

    @Override
    void updateDo(HttpServletRequest request) {
        try {
            String requestURI = request.getRequestURI();
            String action = request.getParameter("mTCall");

            if (requestURI.equals("/servlet/GetTableData")) {
                action = "GetTableData";
            }

            // The table is treated as one row: if it exists, the mapped column is read and raised
            // by one, e.g. ADD_COUNT 3 becomes 4 on an addTechnician call; if not, a new row is
            // added with only that column set to 1.
            if (dataObject.getRow("METrackerTechnicianManagement") != null) {
                Row row = dataObject.getRow("METrackerTechnicianManagement");
                row.set(URL_MAP.get(action), (long) row.get(URL_MAP.get(action)) + 1);
                dataObject.updateRow(row);
            } else {
                Row row = new Row("METrackerTechnicianManagement");
                row.set(URL_MAP.get(action), 1L);
                dataObject.addRow(row);
            }
        } catch (Exception jse) {
            LOGGER.info("Exception in TechnicianUsageTracker::updateDo - " + jse);
        }
    }

    @Override
    boolean accept(HttpServletRequest request) {
        String requestURI = request.getRequestURI();
        if(requestURI.contains("/servlet/GetTableData")) {
            JSONObject params = new JSONObject(request.getParameter("request"));
            // isNull is true both when TABLE_NAME is absent and when it is JSON null, and either
            // case falls through to false.
            if(!params.isNull("TABLE_NAME")) {
                String tableName = params.optString("TABLE_NAME", null);
                return tableName.equals("MANAGE_TECHNICIAN");
            }
        }
        else if(requestURI.contains("/RestAPI/WC/TechnicianManagement")) {
            return URL_MAP.containsKey(request.getParameter("mTCall"));
        }
        return false;
    }
    
}
