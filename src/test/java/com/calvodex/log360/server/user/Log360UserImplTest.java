/*
 * Creates an Operator user from linked AaaUser, AaaLogin, AaaAccount and AaaAuthorizedRole rows in
 * a single DataObject. It then calls UserHandler.isAdmin under different thread credentials. In
 * every case the answer follows the roles of the user id passed in, whoever the credential names:
 * admin asked about the operator gives false, and the operator asked about admin gives true. The
 * user is deleted in finally.
 */
package com.calvodex.log360.server.user;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.onpremise.user.OnPremUserImpl;

import org.junit.jupiter.api.Test;

class Log360UserImplTest {

    @Test
    void adminCheckFollowsTheRolesOfTheRequestsUser() throws Exception {
        // The nanoTime suffix keeps the login name unique from run to run.
        String name = "operator" + System.nanoTime();
        DataObject user = DataAccess.constructDataObject();
        Row aaaUser = new Row("AaaUser");
        aaaUser.set("FIRST_NAME", name);
        user.addRow(aaaUser);
        Row login = new Row("AaaLogin");
        // Each child row takes its parent's key from the parent Row before anything is written, so
        // the single add below stores all four rows linked.
        login.set("USER_ID", aaaUser.get("USER_ID"));
        login.set("NAME", name);
        login.set("DOMAINNAME", "ADS Authentication");
        user.addRow(login);
        Row account = new Row("AaaAccount");
        account.set("LOGIN_ID", login.get("LOGIN_ID"));
        user.addRow(account);
        Row role = new Row("AaaAuthorizedRole");
        role.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
        role.set("ROLE_ID", AuthUtil.getRoleId("Operator"));
        user.addRow(role);
        DataAccess.add(user);
        Long operatorId = (Long) aaaUser.get("USER_ID");
        try {
            // Confirms that the configured user implementation is Log360UserImpl before its
            // behaviour is checked.
            assertTrue(OnPremUserImpl.getInstance() instanceof Log360UserImpl, "user.impl names the product's class");
            Long adminId = AuthUtil.getUserId("admin", "ADS Authentication");
            assertTrue(isAdminAs(adminId, "admin", adminId));
            assertFalse(isAdminAs(operatorId, name, operatorId));
            assertFalse(isAdminAs(adminId, "admin", operatorId), "asked of another user, his own roles answer");
            assertTrue(isAdminAs(operatorId, name, adminId));
            assertFalse(UserHandler.isAdmin(operatorId), "no credential on the thread: the user's own roles answer");
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("AaaUser", "USER_ID"), operatorId, QueryConstants.EQUAL));
        }
    }

    /** The check a request of that user makes, with the credential the authentication filter sets. */
    private static boolean isAdminAs(Long sessionUserId, String loginName, Long userId) throws Exception {
        // The credential's arguments in order are the session user id, the login name and the "ADS
        // Authentication" domain.
        AuthUtil.setUserCredential(new Credential(sessionUserId, null, null, null, null, loginName, "System", null, null, null, null, "ADS Authentication"));
        try {
            return UserHandler.isAdmin(userId);
        } finally {
            // Cleared in finally so the next check on this thread starts without a credential.
            AuthUtil.setUserCredential(null);
        }
    }
}
