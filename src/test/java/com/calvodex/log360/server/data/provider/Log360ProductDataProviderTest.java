package com.calvodex.log360.server.data.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.ProductDataProvider;

import java.nio.file.Files;
import java.nio.file.Path;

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
}
