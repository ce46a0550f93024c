/*
 * Checks that the command-line reset tool leaves two parameters unset when the forced
 * default-password-reset feature row is enabled: the forced password change and the product
 * lockout. The test inserts that feature row for the current product, runs the tool in a child
 * process through ChangePasswordHandlerTest.runResetTool, and removes the row afterwards.
 */
package com.calvodex.log360.server.admin;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetUtil;
import com.calvodex.ads.fw.util.CommonUtil;


import org.junit.jupiter.api.Test;

class ChangePasswordHandlerForcedResetTest {

    /** With forced default-password reset on, the tool checks the licence: an unlicensed install gets no forced change. */
    @Test
    void unlicensedInstallGetsNoForcedPasswordChange() throws Exception {
        Criteria forcedReset = new Criteria(Column.getColumn("ADSFeatures", "FEATURE_NAME"), "FORCE_DEFAULT_PASSWORD_RESET", QueryConstants.EQUAL);
        // Deleting any existing row first leaves the table with only the row added below, whatever
        // an earlier run left behind. The same criteria is reused in the finally block.
        DataAccess.delete(forcedReset);
        DataObject feature = DataAccess.constructDataObject();
        Row row = new Row("ADSFeatures");
        row.set("PRODUCT_ID", CommonUtil.getProductId());
        row.set("FEATURE_NAME", "FORCE_DEFAULT_PASSWORD_RESET");
        row.set("IS_ENABLED", true);
        feature.addRow(row);
        DataAccess.add(feature);
        try {
            ChangePasswordHandlerTest.runResetTool();
            // assertNotEquals passes whether the parameter is absent or holds any value other than
            // "true", so both an unset and a false value count as no forced change.
            assertNotEquals("true", ForcePasswordResetUtil.getResetPasswordParamValue("FORCE_LOGIN_CHANGE_PASSWORD"));
            assertNotEquals("true", ForcePasswordResetUtil.getResetPasswordParamValue("ACCESS_TO_PRODUCT_DISABLED"));
        } finally {
            // Runs even when the tool or an assertion fails, so later tests do not find the
            // feature switched on.
            DataAccess.delete(forcedReset);
        }
    }
}
