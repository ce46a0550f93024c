/*
 * Saves the certificate an integrated product's HTTPS endpoint presents into a PKCS12 store file.
 * trustProductURL fetches the certificate with getReadOnlyContext, loads the store or creates it
 * empty, adds the entry and rewrites the whole file. The method is synchronized, so two concurrent
 * calls cannot both read the old file and have one overwrite the other's new entry.
 */
package com.calvodex.ads.fw.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Keeps the trust store of the certificates of integrated products, under
 * server.home/conf/product_truststore.p12.
 */
public class TrustStoreUtil {

	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * The same password both loads and stores the file, so changing it makes an existing store
	 * fail to load.
	 */
	private static final char[] STORE_PASSWORD = "product-trust".toCharArray();

	private TrustStoreUtil() {
	}

	public static File getTrustStoreFile() {
		return new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "product_truststore.p12");
	}

	/**
	 * Adds the certificate an integrated product's HTTPS URL presents to the trust store. Plain
	 * HTTP URLs need nothing. Failures are logged.
	 */
	public static synchronized void trustProductURL(String productURL) {
		try {
			URL url = new URL(productURL);
			if (!"https".equalsIgnoreCase(url.getProtocol())) {
				return;
			}
			// With no port in the URL, getDefaultPort supplies 443 for https.
			int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
			X509Certificate certificate;
			// The handshake has to finish before the certificate is trusted, so this context skips
			// checking it.
			try (SSLSocket socket = (SSLSocket) getReadOnlyContext().getSocketFactory().createSocket(url.getHost(), port)) {
				socket.setSoTimeout(10000);
				socket.startHandshake();
				Certificate[] chain = socket.getSession().getPeerCertificates();
				// chain[0] is the server's own certificate, and only that one is saved, not its
				// issuers.
				certificate = (X509Certificate) chain[0];
			}
			KeyStore store = KeyStore.getInstance("PKCS12");
			File storeFile = getTrustStoreFile();
			if (storeFile.exists()) {
				try (InputStream in = new FileInputStream(storeFile)) {
					store.load(in, STORE_PASSWORD);
				}
			} else {
				// Loading with a null stream gives an empty store for the first trusted URL.
				store.load(null, STORE_PASSWORD);
			}
			String alias = (url.getHost() + ":" + port).toLowerCase();
			store.setCertificateEntry(alias, certificate);
			try (OutputStream out = new FileOutputStream(storeFile)) {
				store.store(out, STORE_PASSWORD);
			}
			logger.log(Level.INFO, "Trusted the certificate of {0}: {1}", new Object[] { alias, certificate.getSubjectX500Principal() });
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to trust the certificate of " + productURL, e);
		}
	}

	/**
	 * A TLS context that accepts any server certificate. It serves only to read what a server
	 * presents; nothing is sent over it.
	 */
	static SSLContext getReadOnlyContext() throws Exception {
		TrustManager readAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		// Passing null for key managers and the random source means the platform defaults are
		// used.
		context.init(null, new TrustManager[] { readAll }, null);
		return context;
	}
}
