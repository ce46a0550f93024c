/*
 * Passes a license code and the sender's sequence id from the request to
 * HostHandler.updateLicenseCode, through a lazily created singleton.
 */
package com.calvodex.log360.client.api;

import com.calvodex.log360.server.domain.HostHandler;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HostupdateAPI {

    /**
     * volatile so the double-checked lock in getInstance never hands out a partly built object.
     */
    private static volatile HostupdateAPI instance = null;

    private HostupdateAPI() {
    }

    public static HostupdateAPI getInstance() {
        if (instance == null) {
            synchronized (HostupdateAPI.class) {
                //Check for null again as multiple threads can reach the above step
                if (instance == null) {
                    instance = new HostupdateAPI();
                }
            }
        }
        return instance;
    }

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    /**
     * Always returns null; any response content is left to the caller.
     */
    public String updateLicenseCode(HttpServletRequest request, HttpServletResponse response)  {
        String productSeqNumber = request.getParameter("SEQUENCE_ID");
        String licenseCode = request.getParameter("LICENSE_CODE");
        LOGGER.info("request Recived from : " + productSeqNumber);
        // Missing values or the literal text "null" are only logged; the update below still runs
        // with those values.
        if (productSeqNumber == null || licenseCode == null || licenseCode.equalsIgnoreCase("null") || productSeqNumber.equalsIgnoreCase("null")) {
            LOGGER.info("updateLicenseCode called for invalid entries licenseCode :  " + licenseCode);
        }
        HostHandler.updateLicenseCode(productSeqNumber, licenseCode);
        return null;
    }

}
