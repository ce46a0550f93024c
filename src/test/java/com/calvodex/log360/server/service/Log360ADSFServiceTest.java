/*
 * Fakes an upgrade by storing build 1000 and clearing CommonUtil's cached upgrade flag through
 * reflection, then runs preADSFService. It checks that the stored build is back to the current one
 * and that secalt.properties names Log360SecurityAdvisory as its data_handler. In finally, the
 * flag is set to false and the file is deleted.
 */
package com.calvodex.log360.server.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.startup.util.StartupUtil;
import com.calvodex.log360.server.admin.Log360SecurityAdvisory;
import com.calvodex.testsupport.TestServer;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class Log360ADSFServiceTest {

    /** The first start after an upgrade records the new build and writes the security-advisory settings. */
    @Test
    void startAfterAnUpgradeWritesTheSecurityAdvisorySettings() throws Exception {
        TestServer.baseUrl();
        File advisorySettings = new File(System.getProperty("server.home"), "conf/secalt.properties");
        // The flag is a private static field, so it is reached by reflection, and set(null, ...)
        // needs no instance.
        Field upgraded = CommonUtil.class.getDeclaredField("productUpgraded");
        upgraded.setAccessible(true);
        String build = CommonUtil.getBuildNumber();
        // The stored build is set to 1000 so that it differs from CommonUtil.getBuildNumber().
        CommonUtil.setProductParamValue("PRODUCT_BUILD_NO", "1000");
        // null clears the cached answer about whether the product was upgraded.
        upgraded.set(null, null);
        try {
            new Log360ADSFService().preADSFService();

            assertEquals(build, CommonUtil.getProductParamValue("PRODUCT_BUILD_NO"));
            assertEquals(Log360SecurityAdvisory.class.getName(), StartupUtil.getProperties(advisorySettings.getPath()).getProperty("data_handler"));
        } finally {
            // false rather than null, so later tests in the same JVM see no upgrade.
            upgraded.set(null, false);
            advisorySettings.delete();
        }
    }
}
