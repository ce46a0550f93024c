package com.calvodex.log360.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.testsupport.Programs;

import java.io.File;

import org.junit.jupiter.api.Test;

class ChangePasswordHandlerTest {

    @Test
    void restorePasswordResetsAdminAndLeavesAnUnlicensedInstallWithoutAForcedChange() throws Exception {
        String domain = CommonUtil.getApplicationDomainName();
        AuthUtil.changePasswordForUser("admin", "System", null, "changed-" + System.nanoTime(), domain);
        Criteria forcedReset = new Criteria(Column.getColumn("ADSFeatures", "FEATURE_NAME"), "FORCE_DEFAULT_PASSWORD_RESET", QueryConstants.EQUAL);
        DataAccess.delete(forcedReset);
        DataObject feature = DataAccess.constructDataObject();
        Row row = new Row("ADSFeatures");
        row.set("PRODUCT_ID", CommonUtil.getProductId());
        row.set("FEATURE_NAME", "FORCE_DEFAULT_PASSWORD_RESET");
        row.set("IS_ENABLED", true);
        feature.addRow(row);
        DataAccess.add(feature);
        try {
            Programs.Result result = Programs.run(new File(System.getProperty("server.home")), "", ChangePasswordHandler.class.getName(), "restorePassword");

            assertEquals(0, result.exitCode(), result.output());
            assertTrue(result.output().contains("Password Changed to 'admin'."), result.output());
            assertTrue(AuthUtil.validatePassword("admin", "admin", domain));
            assertNotEquals("true", ForcePasswordResetUtil.getResetPasswordParamValue("FORCE_LOGIN_CHANGE_PASSWORD"));
        } finally {
            DataAccess.delete(forcedReset);
        }
    }
}
