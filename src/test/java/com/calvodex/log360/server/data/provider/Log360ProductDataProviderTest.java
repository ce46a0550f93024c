package com.calvodex.log360.server.data.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.ProductDataProvider;
import com.calvodex.testsupport.StandInProduct;
import com.calvodex.testsupport.TestDb;
import com.calvodex.testsupport.TestServer;
import com.calvodex.testsupport.WebLogin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class Log360ProductDataProviderTest {

    /**
     * The provider the framework hands out (as Log360ADSFService reaches it on a cold start) is
     * the product's, and it renews the secret keys: what the old key encrypted no longer decrypts.
     */
    @Test
    void productsProviderRenewsTheSecretKeys() throws Exception {
        ProductDataProvider provider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
        assertEquals(Log360ProductDataProviderTest.class.getPackageName() + ".Log360ProductDataProvider", provider.getClass().getName());
        String before = CipherUtil.encrypt("secret", "DBSYNC_ENCRYPT_DECRYPT");
        assertEquals("secret", CipherUtil.decrypt(before, "DBSYNC_ENCRYPT_DECRYPT"));
        // The other tests' data stays readable: the keys are put back afterwards.
        Path keys = Path.of(System.getProperty("server.home"), "conf", "crypto_keys.properties");
        byte[] kept = Files.readAllBytes(keys);
        try {
            provider.regenerateADSSecretKeys();
            assertThrows(Exception.class, () -> CipherUtil.decrypt(before, "DBSYNC_ENCRYPT_DECRYPT"));
        } finally {
            Files.write(keys, kept);
        }
    }

    /** The integration settings page reads each integrated product with its Elasticsearch state, without its password. */
    @Test
    void integratedProductsCarryTheirElasticsearchState() throws Exception {
        StandInProduct.integrate();
        try {
            TestDb.sql("UPDATE ADSProductDetails SET PASSWORD = 'secret' WHERE PRODUCT_ID = 3");
            TestDb.sql("DELETE FROM ESComponentDetails WHERE PRODUCT_ID = 3");
            TestDb.sql("INSERT INTO ESComponentDetails (PRODUCT_ID, STATUS) VALUES (3, ?)", "ads.admin.serchenginemgmt.display.loading_removingdatafromselectednode");

            JSONObject product = new JSONObject(WebLogin.admin().get("/RestAPI/WC/IntegrationSettingsAPI?mTCall=getIntegratedProducts").body()).getJSONArray("PRODUCTS").getJSONObject(0);
            assertEquals(3, product.getLong("PRODUCT_ID"));
            assertTrue(product.getBoolean("ELASTICSEARCH_SUPPORTED") && product.getBoolean("REMOVING_DATA"));
            assertFalse(product.has("PASSWORD"));
        } finally {
            TestDb.sql("DELETE FROM ESComponentDetails WHERE PRODUCT_ID = 3");
            TestDb.sql("DELETE FROM ADSProductDetails WHERE PRODUCT_ID = 3");
        }
    }

    /** The host builds its web connector through the provider: a header over Tomcat's default 8 KB, within the product's 64 KB, is read. */
    @Test
    void webConnectorTakesTheProductsHeaderSize() throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + "/Login.do")).header("X-Padding", "x".repeat(20000)).build();
        assertEquals(200, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
    }
}
