/*
 * Checks that the global search gives a predefined security-posture policy to the default admin
 * but not to an operator holding role 2. The test inserts layout and policy rows, creates the
 * operator, compares both users' search answers for the policy key, and deletes the layout and the
 * operator in finally.
 */
package com.calvodex.log360.server.compliance;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianHandler;
import com.calvodex.testsupport.TestDb;
import com.calvodex.testsupport.WebLogin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ComplianceImplTest {

    /**
     * The SQL Server security posture needs VIEW_ALL_RISK_POSTURE: the global search offers it to
     * the default admin, not to an operator.
     */
    @Test
    void sqlServerPostureIsSearchedOnlyByWhoMayViewAllPostures() throws Exception {
        // nanoTime modulo 10^9 gives a layout id that is unlikely to clash with earlier runs.
        long layoutId = System.nanoTime() % 1000000000L;
        String operator = "postureop" + System.nanoTime();
        TestDb.sql("INSERT INTO ADSLayout (LAYOUT_ID, LAYOUT_NAME, USER_ID) VALUES (?, 'ads.compliance.analyzer.security.posture.name.MSSQLSECURITY', 1)", layoutId);
        TestDb.sql("INSERT INTO CompliancePolicy (LAYOUT_ID, IS_PREDEFINED, IS_SECURITY_POSTURE) VALUES (?, TRUE, TRUE)", layoutId);
        // The database assigns POLICY_ID, and the search answer refers to it as POLICY_ plus that
        // id, e.g. POLICY_17.
        String policy = "POLICY_" + TestDb.value("SELECT POLICY_ID FROM CompliancePolicy WHERE LAYOUT_ID = ?", layoutId);
        // The operator gets role 2 as SELECTED_ROLES, with no domain in its userDetails.
        CentralisedTechnicianHandler.getInstance().addTechnician(new JSONObject().put("PASSWORD", "Op3rator!").put("SELECTED_ROLES", "2")
                .put("userDetails", new JSONArray().put(new JSONObject().put("userList", new JSONArray().put(operator)))), null);
        try {
            assertTrue(WebLogin.admin().post("/RestAPI/WC/GlobalSearch?mTCall=getGlobalSearchData", "").body().contains(policy));
            String operatorsTree = WebLogin.as(operator, "Op3rator!").post("/RestAPI/WC/GlobalSearch?mTCall=getGlobalSearchData", "").body();
            // The operator's answer must still contain COMPLIANCE, so the missing policy can't be
            // put down to an empty answer.
            assertTrue(operatorsTree.contains("COMPLIANCE"), operatorsTree);
            assertFalse(operatorsTree.contains(policy), operatorsTree);
        } finally {
            TestDb.sql("DELETE FROM ADSLayout WHERE LAYOUT_ID = ?", layoutId);
            // AaaUser rows are found through their login name, because the test holds only the
            // name.
            TestDb.sql("DELETE FROM AaaUser WHERE USER_ID IN (SELECT USER_ID FROM AaaLogin WHERE NAME = ?)", operator);
        }
    }
}
