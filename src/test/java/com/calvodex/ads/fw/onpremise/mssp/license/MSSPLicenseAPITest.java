package com.calvodex.ads.fw.onpremise.mssp.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.standin.license.LicenseServer;
import com.calvodex.testsupport.TestDb;
import com.calvodex.testsupport.TestServer;
import com.calvodex.testsupport.WebLogin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MSSPLicenseAPITest {

    /**
     * The %s takes the component's ProductType, so one text yields both an MSSP licence and a
     * STANDALONE one.
     */
    private static final String LICENSE = "<License LicenseID=\"4711\" CustomerID=\"99\" LicensedTo=\"Acme\"><Component Name=\"CalvoDex Log360\""
            + " ProductType=\"%s\" LicenseType=\"R\" ExpiryDate=\"Never\"><Properties Name=\"NumberOfTechnicians\" Value=\"5\"/></Component></License>";

    /** The status code (hexadecimal text) of an upload of the licence file, or of no file. */
    static String upload(String mTCall, String license) throws Exception {
        // The boundary only has to be absent from the licence text, and a nanosecond suffix serves
        // for that.
        String boundary = "b" + System.nanoTime();
        // With a null licence the body holds only a plain NOTE field and no LICENSE_FILE part,
        // which is the no-file case.
        String body = "--" + boundary + "\r\n" + (license == null ? "Content-Disposition: form-data; name=\"NOTE\"\r\n\r\nnone"
                : "Content-Disposition: form-data; name=\"LICENSE_FILE\"; filename=\"license.xml\"\r\nContent-Type: text/xml\r\n\r\n" + license)
                + "\r\n--" + boundary + "--\r\n";
        // Reusing the admin login's cookies makes the upload an authenticated admin request.
        HttpClient client = HttpClient.newBuilder().cookieHandler(WebLogin.admin().cookies()).build();
        HttpRequest request = HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + "/RestAPI/WC/" + mTCall))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    private static String statusOf(String license) throws Exception {
        return new JSONObject(upload("MSSPLicenseAPI?mTCall=registerAndApplyLicense", license)).getString("STATUS_CODE");
    }

    /**
     * An MSSP licence passes the checks and is sent to the licence server (with the protocol this
     * server is reached by), which refuses it (70014); another product type is not an MSSP
     * licence (70001); no file is 5000; an unreachable licence server is 70011. Nothing is
     * applied: the licence details stay those of no licence.
     */
    @Test
    void registrationStopsAtTheLicenceServersRefusal() throws Exception {
        LicenseServer licenseServer = new LicenseServer(8411);
        licenseServer.start();
        // This product-1 row supplies the https protocol that the registration is expected to
        // forward.
        TestDb.sql("INSERT INTO ADSProductDetails (PRODUCT_ID, PROTOCOL, HOST, PORT) VALUES (1, 'https', 'localhost', 8400)");
        try {
            // Status codes come back as upper-case hexadecimal text, so 70014 is compared as
            // "1117E".
            assertEquals(Long.toHexString(70014).toUpperCase(), statusOf(String.format(LICENSE, "MSSP")));
            JSONObject registration = new JSONObject(licenseServer.getLastRequest());
            assertEquals("4711", registration.getString("LicenseID"));
            assertEquals("https", registration.getString("Protocol"));
            assertEquals(Long.toHexString(70001).toUpperCase(), statusOf(String.format(LICENSE, "STANDALONE")));
            // A null licence sends no file; 5000 is compared as "1388".
            assertEquals(Long.toHexString(5000).toUpperCase(), statusOf(null));
        } finally {
            licenseServer.stop();
            TestDb.sql("DELETE FROM ADSProductDetails WHERE PRODUCT_ID = 1");
        }
        assertEquals(Long.toHexString(70011).toUpperCase(), statusOf(String.format(LICENSE, "MSSP")));

        // The details are read after every registration attempt, so the empty LICENSED_TO shows
        // that none of them applied a licence.
        JSONObject details = new JSONObject(WebLogin.admin().get("/RestAPI/WC/MSSPLicenseAPI?mTCall=getLicenseDetails").body()).getJSONObject("response");
        assertEquals("", details.getJSONObject("LICENSE_DETAILS").getString("LICENSED_TO"));
        assertFalse(details.getBoolean("IS_PRODUCT_LICENSED"));
    }
}
