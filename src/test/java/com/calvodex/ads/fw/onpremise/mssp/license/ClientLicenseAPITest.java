package com.calvodex.ads.fw.onpremise.mssp.license;

import static com.calvodex.ads.fw.onpremise.mssp.servlet.MSSPUpdateProductDetailsTest.callAsMssp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.onpremise.mssp.servlet.MSSPUpdateProductDetailsTest;
import com.calvodex.standin.product.ProductServer;
import com.calvodex.testsupport.WebLogin;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** This server's licence as a client of an MSSP: no licence file, and none that verifies. */
class ClientLicenseAPITest {

    private static final String LICENSE = "<License LicenseID=\"4711\" CustomerID=\"99\" LicensedTo=\"Acme\"><Component Name=\"CalvoDex Log360\""
            + " ProductType=\"%s\" LicenseType=\"R\" ExpiryDate=\"Never\"/></License>";

    /**
     * The MSSP reads this server's licence (none) and sends it a sub-licence, which the licence
     * check refuses (the component fails); the licence page hides promotions while an MSSP
     * manages the server; an uploaded MSSP licence is not a licence of this product, and one of
     * this product does not verify either.
     */
    @Test
    void licencesFromTheMsspAndTheUserStopAtTheLicenceCheck() throws Exception {
        ProductServer mssp = MSSPUpdateProductDetailsTest.integrateMssp();
        try {
            JSONObject collective = new JSONObject(callAsMssp("/RestAPI/WC/ClientLicenseAPI?mTCall=getCollectiveLicenseDetails", "GET_COMPONENTS_LICENSE_DETAILS=TRUE"));
            assertEquals("", collective.getJSONObject("CLIENT_LICENSE_DETAILS").getString("LICENSE_TYPE_CODE"));

            String encrypted = URLEncoder.encode(CryptoUtil.encrypt(String.format(LICENSE, "STANDALONE"), "FILE_ENCRYPT_DECRYPT"), StandardCharsets.UTF_8);
            JSONObject applied = new JSONObject(callAsMssp("/RestAPI/WC/ClientLicenseAPI?mTCall=upgradeMSSPClientLicense", "ENCRYPTED_LICENSE=" + encrypted));
            assertEquals("ads.header.tab_component.license.invalid_license", applied.getString("eSTATUS"));
            assertEquals(1, applied.getJSONArray("FAILED_COMPONENTS").getLong(0));

            JSONObject status = new JSONObject(WebLogin.admin().get("/RestAPI/WC/ClientLicenseAPI?mTCall=loadLicenseStatus").body());
            assertFalse(status.getBoolean("IS_LICENSE_PURCHASED"));
            assertTrue(status.getBoolean("HIDE_PROMOTIONAL_DETAILS"));

            assertEquals("The license file is not valid for this product.",
                    new JSONObject(MSSPLicenseAPITest.upload("ClientLicenseAPI?mTCall=upgradeLicense", String.format(LICENSE, "MSSP"))).getString("eSTATUS"));
            assertEquals("ads.header.tab_component.license.invalid_license",
                    new JSONObject(MSSPLicenseAPITest.upload("ClientLicenseAPI?mTCall=upgradeLicense", String.format(LICENSE, "STANDALONE"))).getString("eSTATUS"));
        } finally {
            MSSPUpdateProductDetailsTest.removeMssp(mssp);
        }
    }
}
