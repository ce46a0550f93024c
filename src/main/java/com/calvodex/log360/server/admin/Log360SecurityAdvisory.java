/*
 * Supplies the security advisory base with alert data labelled with the fixed product name
 * "Log360".
 */
package com.calvodex.log360.server.admin;

import com.calvodex.ads.fw.onpremise.securityhardening.SecurityAdvisoryImpl;
import com.zoho.me.security.alert.common.AlertCommonData;

public class Log360SecurityAdvisory extends SecurityAdvisoryImpl {
    private static final String PRODUCT_NAME = "Log360";

    @Override
    public AlertCommonData getCommanData() {
        return new AlertCommonData(PRODUCT_NAME);
    }

}
