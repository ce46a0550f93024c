/*
 * Base for the usage trackers. It keeps an in-memory copy of one tracking table, lets a subclass
 * decide which requests it handles and how each one changes that copy, and writes the copy back
 * after every updateThreshold accepted requests, then reloads it and resets the counter.
 */
package com.calvodex.log360.server.metrack;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

abstract class UsageTracker {
    private static Logger LOGGER = Logger.getLogger(UsageTracker.class.getName());
    private final int updateThreshold;
    private int count = 0;
    private final String trackingTable;
    /**
     * Subclasses change it in updateDo; initDo replaces it after each successful write.
     */
    DataObject dataObject;

    UsageTracker(int updateThreshold, String trackingTable) {
        this.updateThreshold = updateThreshold;
        this.trackingTable = trackingTable;
        initDo();
    }


    private void reset() {
        count = 0;
    }

    private void increment() {
        // count is positive after the pre-increment, so the test holds when count is a multiple of
        // updateThreshold. With 5, writes happen at counts 5, 10 and so on, and a failed write
        // keeps count and the pending changes until the next multiple.
        if (++count % updateThreshold < 1) { // update after the updateThreshold number of requests have been tracked
            update();
        }
    }

    void update() {
        try {
            CommonUtil.getPersistence().update(dataObject);
            initDo();
            reset();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while updating DataObject for " + trackingTable + " with Error : " + e.getMessage());
        }
    }

    private void initDo() {
        try {
            dataObject = CommonUtil.getPersistence().get(trackingTable, (Criteria) null);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while initialising DataObject for " + trackingTable + " with Error : " + e.getMessage());
        }
    }
    abstract void updateDo(HttpServletRequest request);

    abstract boolean accept(HttpServletRequest request);

    boolean track(HttpServletRequest request){
        if(accept(request)) {
            updateDo(request);
            increment();
            return true;
        }
        return false;
    }
}
