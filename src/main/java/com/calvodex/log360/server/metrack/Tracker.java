/*
 * Holds one instance of each usage tracker in static fields, built once by the singleton
 * constructor, and offers each request to them in a fixed order until one accepts it. An accepting
 * tracker buffers its change in memory and writes it once its own threshold is reached. destroy
 * writes the buffered changes of the trackers listed in updateTrackers, so counts gathered since
 * their last write reach the database at shutdown.
 */
package com.calvodex.log360.server.metrack;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 *  Tracker.java: Passes each request to the usage trackers; the first tracker that accepts it records it.
 */
public class Tracker {
    private static Logger LOGGER = Logger.getLogger(Tracker.class.getName());
    private static Tracker instanceObj;
    static ReportsTracker reportsTracker;
    static RequestOriginTracker requestOriginTracker;
    static ProductUsageTracker productUsageTracker;
    static DashboardUsageTracker dashboardUsageTracker;
    static ComplianceUsageTracker complianceUsageTracker;
    static TechnicianUsageTracker technicianUsageTracker;
    static DashboardTemplateUsageTracker dashboardTemplateUsageTracker;
    static DashboardWidgetUsageTracker dashboardWidgetUsageTracker;
    static GlobalSearchUsageTracker globalSearchUsageTracker;


    /**
     * The numbers are per-tracker thresholds, the count of accepted requests buffered before a
     * write, e.g. reports every 20, technicians every 5. Each constructor also loads its table.
     */
    private Tracker() {
        reportsTracker = new ReportsTracker(20);
        productUsageTracker = new ProductUsageTracker(5);
        dashboardUsageTracker = new DashboardUsageTracker(15);
        complianceUsageTracker = new ComplianceUsageTracker(20);
        technicianUsageTracker = new TechnicianUsageTracker(5);
        dashboardTemplateUsageTracker = new DashboardTemplateUsageTracker(5);
        dashboardWidgetUsageTracker = new DashboardWidgetUsageTracker(5);
        globalSearchUsageTracker = new GlobalSearchUsageTracker(5);
        requestOriginTracker = new RequestOriginTracker(1);
    }

    /**
     * Creation happens under a lock on the class, so concurrent first calls build only one
     * Tracker.
     */
    public static Tracker getInstance() {
        synchronized (Tracker.class) {
            if (instanceObj == null) {
                instanceObj = new Tracker();
            }
        }
        return instanceObj;
    }
    
    public void track(HttpServletRequest request) {
            try {
               // The || chain stops at the first tracker that accepts, so the order decides
               // ownership: an apps-pane request claimed by requestOriginTracker never reaches the
               // later trackers. An exception in any tracker is logged at FINE and skips the rest,
               // and the filter still passes the request on.
               if(requestOriginTracker.track(request) ||
               dashboardUsageTracker.track(request) ||
               productUsageTracker.track(request) ||
               reportsTracker.track(request) ||
               complianceUsageTracker.track(request) ||
               technicianUsageTracker.track(request) ||
               dashboardTemplateUsageTracker.track(request) ||
               dashboardWidgetUsageTracker.track(request) ||
               globalSearchUsageTracker.track(request)
               ) {
                    LOGGER.log(Level.FINE, "Request Tracked : {0}",request.getRequestURI());
                }
            }
            catch (Exception e) {
                LOGGER.log(Level.FINE, "Exception occurred for the request : " + request.getRequestURI());
            }
    }

    public void destroy() {
        updateTrackers();
    }

    /**
     * requestOriginTracker is not in this list; its threshold of 1 already writes on every
     * accepted request.
     */
    static void updateTrackers() {
        reportsTracker.update();
        productUsageTracker.update();
        dashboardUsageTracker.update();
        complianceUsageTracker.update();
        technicianUsageTracker.update();
        dashboardTemplateUsageTracker.update();
        dashboardWidgetUsageTracker.update();
        globalSearchUsageTracker.update();
    }
    
}
