package com.calvodex.ads.fw.ssl;

import java.net.InetAddress;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLSocket;

/**
 * Picks the host name to reach an HTTPS server by: one that its certificate was issued for, so
 * that host name verification passes.
 */
public class HostVerifier {

	private static Logger logger = Logger.getLogger("ADSLogger");

	private HostVerifier() {
	}

	/**
	 * For HTTPS, returns the given host when the server certificate names it; otherwise the
	 * canonical host name or the first name of the certificate that resolves to the same address.
	 * Other protocols, and servers that cannot be reached, keep the given host.
	 */
	public static String getValidHostName(String protocol, String host, int port, String context) {
		if (!"https".equalsIgnoreCase(protocol) || host == null) {
			return host;
		}
		try {
			List<String> names = getCertificateNames(host, port);
			if (names.isEmpty() || matchesAny(host, names)) {
				return host;
			}
			InetAddress address = InetAddress.getByName(host);
			String canonicalName = address.getCanonicalHostName();
			if (matchesAny(canonicalName, names)) {
				return canonicalName;
			}
			for (String name : names) {
				if (!name.startsWith("*") && isSameAddress(name, address)) {
					return name;
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "HostVerifier: unable to verify the host name " + host + ":" + port, e);
		}
		return host;
	}

	private static boolean isSameAddress(String name, InetAddress address) {
		try {
			for (InetAddress candidate : InetAddress.getAllByName(name)) {
				if (candidate.equals(address)) {
					return true;
				}
			}
		} catch (Exception e) {
			logger.log(Level.FINE, "HostVerifier: " + name + " does not resolve", e);
		}
		return false;
	}

	static boolean matchesAny(String host, List<String> names) {
		for (String name : names) {
			if (name.equalsIgnoreCase(host)) {
				return true;
			}
			// A wildcard stands for exactly one leading label: *.example.com covers a.example.com.
			if (name.startsWith("*.") && host.indexOf('.') > 0 && host.substring(host.indexOf('.')).equalsIgnoreCase(name.substring(1))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The DNS names and the common name of the certificate the server presents.
	 */
	static List<String> getCertificateNames(String host, int port) throws Exception {
		List<String> names = new ArrayList<>();
		try (SSLSocket socket = (SSLSocket) TrustStoreUtil.getReadOnlyContext().getSocketFactory().createSocket(host, port)) {
			socket.setSoTimeout(10000);
			socket.startHandshake();
			Certificate[] chain = socket.getSession().getPeerCertificates();
			X509Certificate certificate = (X509Certificate) chain[0];
			Collection<List<?>> alternativeNames = certificate.getSubjectAlternativeNames();
			if (alternativeNames != null) {
				for (List<?> entry : alternativeNames) {
					// 2 is a dNSName entry
					if (((Integer) entry.get(0)) == 2) {
						names.add((String) entry.get(1));
					}
				}
			}
			for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					names.add(rdn.getValue().toString());
				}
			}
		}
		return names;
	}
}
