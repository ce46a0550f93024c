/*
 * Sends technician add, update and delete requests to the client technician REST endpoint as the
 * admin, with a product server started for the test, and checks the static flag
 * ComplianceImpl.reFetchDelegationDetails after each one. The test clears the flag first and reads
 * it with getAndSet(false), so each assertion sees only the change made by the request just before
 * it. The technician name carries a nanoTime suffix so repeated runs do not collide. The finally
 * block stops the product server and deletes the AaaUser rows behind that login name.
 */
package com.calvodex.log360.server.delegation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.log360.server.compliance.ComplianceImpl;
import com.calvodex.standin.product.ProductServer;
import com.calvodex.testsupport.StandInProduct;
import com.calvodex.testsupport.TestDb;
import com.calvodex.testsupport.WebLogin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class Log360CentralisedTechnicianImplTest {

    /**
     * URL-encodes in UTF-8 so that JSON text can travel as a form parameter value.
     */
    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /**
     * A technician added, updated and deleted here and in EventLog Analyzer (the stand-in) makes
     * compliance fetch the delegations again after each change the product took; an update the
     * product refuses (he is no longer there) does not.
     */
    @Test
    void changesElaTookMakeComplianceFetchTheDelegationsAgain() throws Exception {
        ProductServer ela = StandInProduct.start();
        String name = "elatech" + System.nanoTime();
        // userDetails is a JSON array holding one domain with one user, and the product stores the
        // technician under the name joined to the domain name in lower case, which is the key the
        // assertions look up.
        String user = "userDetails=" + encode("[{\"domainName\":\"ADS Authentication\",\"userList\":[\"" + name + "\"]}]");
        String api = "/RestAPI/WC/ClientTechnicianAPI?mTCall=";
        WebLogin admin = WebLogin.admin();
        try {
            // Cleared so that a value left by earlier work cannot make the add look as if it set
            // the flag.
            ComplianceImpl.reFetchDelegationDetails.set(false);
            admin.post(api + "addTechnician", user + "&PASSWORD=Tech%40123&SELECTED_ROLES=Operator&productDelegations=" + encode("[{\"PRODUCT_ID\":3,\"OPERATION\":\"ADD\"}]"));
            assertTrue(ela.getState().records("technicians").has(name + "@ads authentication"));
            assertTrue(ComplianceImpl.reFetchDelegationDetails.getAndSet(false));

            String update = user + "&productDelegations=" + encode("[{\"PRODUCT_ID\":3,\"OPERATION\":\"UPDATE\"}]");
            admin.post(api + "updateTechnician", update);
            assertTrue(ComplianceImpl.reFetchDelegationDetails.getAndSet(false));

            admin.post(api + "deleteTechnician", user);
            assertFalse(ela.getState().records("technicians").has(name + "@ads authentication"));
            assertTrue(ComplianceImpl.reFetchDelegationDetails.getAndSet(false));

            // The technician was deleted just above, so the product refuses this second update and
            // the flag must stay false. A plain get() is enough because nothing reads the flag
            // afterwards.
            admin.post(api + "updateTechnician", update);
            assertFalse(ComplianceImpl.reFetchDelegationDetails.get());
        } finally {
            StandInProduct.stop(ela);
            TestDb.sql("DELETE FROM AaaUser WHERE USER_ID IN (SELECT USER_ID FROM AaaLogin WHERE NAME = ?)", name);
        }
    }
}
