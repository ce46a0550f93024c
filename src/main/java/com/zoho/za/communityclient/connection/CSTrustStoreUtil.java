package com.zoho.za.communityclient.connection;

import com.calvodex.ads.fw.ssl.TrustStoreUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The TLS socket factory for the community site: it trusts the certificates of the product's
 * trust store (conf/product_truststore.p12) when there is one, else the JVM's.
 */
public class CSTrustStoreUtil {

    public static SSLSocketFactory getADSSSLSocketFactory() throws Exception {
        KeyStore store = null;
        File storeFile = TrustStoreUtil.getTrustStoreFile();
        if (storeFile.exists()) {
            store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(storeFile)) {
                store.load(in, "product-trust".toCharArray());
            }
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        return context.getSocketFactory();
    }
}
