/*
 * Holds the session attribute key and action names used to grant gap analysis and risk posture
 * access.
 */
package com.calvodex.log360.server.compliance;

public class Log360ComplianceAnalyzerConstants {
    
    public static final String ALLOWED_COMPLIANCE_ACTIONS = "ALLOWED_COMPLIANCE_ACTIONS";

    public static class ComplianceActions{
        public static final String VIEW_ALL_RISK_POSTURE = "VIEW_ALL_RISK_POSTURE";
        public static final String[] ALL = {"VIEW_GAP_ANALYSIS", "VIEW_ALL_RISK_POSTURE"};
    }

}
