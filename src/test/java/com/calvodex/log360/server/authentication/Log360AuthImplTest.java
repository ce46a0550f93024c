/*
 * Checks which second-factor authenticators are offered to the default admin (user id 1) as its
 * enrollment changes. The test seeds three provider modes with ids 901 to 903, of which 903 is
 * disabled. enroll replaces the user's enrollment with a single mode. secondFactors asks the
 * default authenticator implementation for the second-factor list, given the enabled
 * authenticators, and returns the mode ids sorted. A real login at the end checks the outcome when
 * no offered factor can be served.
 */
package com.calvodex.log360.server.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.impl.ADSAuthDefaultImpl;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.testsupport.WebLogin;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class Log360AuthImplTest {

    /**
     * Matches only the three seeded mode ids, so deleting with it leaves every other mode in
     * place.
     */
    private static final Criteria TEST_MODES = new Criteria(Column.getColumn("ADSTFAProviderModes", "MODE_ID"), new Long[] {901L, 902L, 903L}, QueryConstants.IN);

    private static List<Long> secondFactors() throws Exception {
        List<ADSAuthDO> offered = ADSAuthDefaultImpl.getInstance().getAuthenticatorsList(ADSAuthenticatorUtil.SECOND_FACTOR_AUTH,
                ADSTwoFactorHandler.getEnabledTFAAuthenticators(), "admin", "ADS Authentication");
        // Sorting makes the result comparable with List.of whatever order the list arrives in.
        return offered.stream().map(ADSAuthDO::getId).sorted().collect(Collectors.toList());
    }

    private static void enroll(long modeId) throws Exception {
        // Clearing first leaves exactly one enrollment row for user 1, so each call replaces the
        // enrollment rather than adding to it.
        ADSTwoFactorHandler.deleteUserEnrollment(new JSONArray().put(1L));
        WritableDataObject enrollment = new WritableDataObject();
        Row row = new Row("ADSTFAUserEnrollment");
        row.set("USER_ID", 1L);
        row.set("MODE_ID", modeId);
        row.set("ENROLLED_TIME", System.currentTimeMillis());
        enrollment.addRow(row);
        DataAccess.add(enrollment);
    }

    /**
     * With two-factor modes enabled, the second factor offered is the user's enrolled mode while it
     * is enabled, else every enabled mode; since none is served here, the login is refused.
     */
    @Test
    void secondFactorIsTheEnrolledModeWhileEnabledElseAllEnabledModes() throws Exception {
        WritableDataObject modes = new WritableDataObject();
        for (long id = 901; id <= 903; id++) {
            Row mode = new Row("ADSTFAProviderModes");
            mode.set("MODE_ID", id);
            mode.set("MODE_NAME", "mode" + id);
            // id != 903 leaves 901 and 902 enabled and 903 disabled.
            mode.set("ENABLED", id != 903);
            modes.addRow(mode);
        }
        // Deleting before adding keeps rows left under the same ids by an earlier failed run from
        // clashing with the new ones.
        DataAccess.delete(TEST_MODES);
        DataAccess.add(modes);
        try {
            // With no enrollment, both enabled modes are offered.
            assertEquals(List.of(901L, 902L), secondFactors());
            enroll(902);
            // Enrolled in the enabled mode 902, only that mode is offered.
            assertEquals(List.of(902L), secondFactors());
            enroll(903);
            // Enrolled in the disabled 903, the offer falls back to the enabled modes 901 and 902.
            assertEquals(List.of(901L, 902L), secondFactors());
            JSONObject refused = new JSONObject(new WebLogin().post("/j_security_check", "j_username=admin&j_password=admin").body());
            assertEquals("ads.login.tfa.second_factor_not_available", refused.getString("eSTATUS"));
        } finally {
            DataAccess.delete(TEST_MODES);
            // The enrollment is removed after the modes, so user 1 is left with no enrollment.
            ADSTwoFactorHandler.deleteUserEnrollment(new JSONArray().put(1L));
        }
    }
}
