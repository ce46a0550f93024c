/*
 * Counts global search use by tab name and event type, keeping one COUNT row per pair in the
 * inherited dataObject. accept admits search-data calls that are not frequent searches, plus
 * favourite updates. updateDo looks up the row for the request's tab and event and either raises
 * its count or adds a new row starting at 1. The counts change only in dataObject; this class
 * makes no database write itself.
 */
package com.calvodex.log360.server.metrack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class GlobalSearchUsageTracker extends UsageTracker {

    GlobalSearchUsageTracker(int updateThreshold) {
        super(updateThreshold, METrackConstants.GlobalSearchConstants.METRACKER_GLOBAL_SEARCH_USAGE_TABLE);
    }

    private static Logger out = Logger.getLogger(GlobalSearchUsageTracker.class.getName());

    @Override
    void updateDo(HttpServletRequest request) {
        try {
            JSONObject details = new JSONObject(request.getParameter("params"));
            // A favourite update always counts as ONCLICK_RESULT, and this replaces any EVENT_TYPE
            // sent in params.
            if(request.getParameter("mTCall").equalsIgnoreCase("updateFavourites")){
                details.put(METrackConstants.GlobalSearchConstants.EVENT_TYPE, METrackConstants.GlobalSearchConstants.ONCLICK_RESULT);
            }
            // details.get throws when TAB_NAME or EVENT_TYPE is absent, and the catch below logs
            // it, so such a request is not counted.
            Criteria crit = new Criteria(Column.getColumn(METrackConstants.GlobalSearchConstants.METRACKER_GLOBAL_SEARCH_USAGE_TABLE, METrackConstants.GlobalSearchConstants.TAB_NAME), details.get(METrackConstants.GlobalSearchConstants.TAB_NAME), QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn(METrackConstants.GlobalSearchConstants.METRACKER_GLOBAL_SEARCH_USAGE_TABLE, METrackConstants.GlobalSearchConstants.EVENT_TYPE), details.get(METrackConstants.GlobalSearchConstants.EVENT_TYPE), QueryConstants.EQUAL);
            // A null here means this tab and event pair has not been seen yet in dataObject.
            Row usageDetails = dataObject.getRow(METrackConstants.GlobalSearchConstants.METRACKER_GLOBAL_SEARCH_USAGE_TABLE, crit);
            
            if(usageDetails == null) {
                usageDetails = new Row(METrackConstants.GlobalSearchConstants.METRACKER_GLOBAL_SEARCH_USAGE_TABLE);
                usageDetails.set(METrackConstants.GlobalSearchConstants.TAB_NAME, details.get(METrackConstants.GlobalSearchConstants.TAB_NAME));
                usageDetails.set(METrackConstants.GlobalSearchConstants.EVENT_TYPE, details.get(METrackConstants.GlobalSearchConstants.EVENT_TYPE));
                usageDetails.set(METrackConstants.GlobalSearchConstants.COUNT, 1L);
                dataObject.addRow(usageDetails);
            }else{
                // Assumes COUNT holds a Long, so a stored 4 becomes 5 and the row is marked
                // updated.
                Long usageCount = (Long) usageDetails.get(METrackConstants.GlobalSearchConstants.COUNT);
                usageDetails.set(METrackConstants.GlobalSearchConstants.COUNT, ++usageCount);
                dataObject.updateRow(usageDetails);
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception in GlobalSearchUsageTracker::updateDo - ", e);
        }
        
    }

    @Override
    boolean accept(HttpServletRequest request) {
        String mTCall = request.getParameter("mTCall");
        JSONObject details = new JSONObject(request.getParameter("params"));
        // && binds tighter than ||, so this reads as (getGlobalSearchData and no isFreqSearch key)
        // or updateFavourites. params is parsed before mTCall is tested, so every request that
        // reaches accept needs a valid params JSON and a non-null mTCall, or it throws.
        return mTCall.equalsIgnoreCase("getGlobalSearchData") && !details.has("isFreqSearch") || mTCall.equalsIgnoreCase("updateFavourites");
    }

}
