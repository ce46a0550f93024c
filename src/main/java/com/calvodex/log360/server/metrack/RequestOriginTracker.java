/*
 * Records the session of each apps-pane request that carries a non-empty productcontext header
 * while MSSP integration is on, keeping one row per session ID in the tracking table. accept picks
 * out these requests, updateDo adds the row to the cached table copy held by the base class, and
 * the base class writes the copy out.
 */
package com.calvodex.log360.server.metrack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.util.OnPremMSSPClientUtil;
import com.calvodex.log360.server.util.Log360Util;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RequestOriginTracker extends UsageTracker {

    /**
     * A threshold of 1 makes the base class write after every accepted request, since any count
     * modulo 1 is 0.
     */
    RequestOriginTracker(int updateThreshold) {
        super(updateThreshold, "METrackerMSSPOriginatedSessions");
    }

    private static final Logger LOGGER = Logger.getLogger(RequestOriginTracker.class.getName());

    @Override
    void updateDo(HttpServletRequest request) {
        try {
            String productContext = request.getHeader("productcontext");

            if (productContext != null && !productContext.isEmpty()) {

                long sessionID = Log360Util.getSessionID(request.getSession());

                Criteria criteria = new Criteria(
                    new Column("METrackerMSSPOriginatedSessions", "SESSION_ID"),
                    sessionID, 
                    QueryConstants.EQUAL
                );

                // The session is looked up in the cached table copy, so a session seen before adds
                // no second row; a request without the header adds nothing but still counts toward
                // the threshold.
                Row sessionOriginRow = dataObject.getRow("METrackerMSSPOriginatedSessions", criteria);

                if (sessionOriginRow == null){
                    Row row = new Row("METrackerMSSPOriginatedSessions");
                    row.set("SESSION_ID", sessionID);
                    dataObject.addRow(row);
                }

            }
        }

        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while tracking request origin: ", e);
        }
    }

    @Override
    boolean accept(HttpServletRequest request) {
        return request.getRequestURI().contains("/AppsPane.do") && OnPremMSSPClientUtil.isMSSPIntegrated();
    }
    
}
