/*
 * Decides smart card logins from a request's client certificate and reports on the configurations
 * behind them. authorizeUsingCertificates tries each enabled configuration's CA certificate,
 * loaded by readCertificate, and the first CA that verifies the user certificate settles the
 * answer. getIdentity names the user, with the DER reader below it handling the user principal
 * name, and the mapped domains fill in a missing domain. The other public methods query the same
 * tables for status, restart, statistics and detail views, and no state is kept between calls.
 */
package com.calvodex.ads.fw.authentication.smartcard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Smart card login: the client certificate the browser presents must be issued by the CA
 * certificate of an enabled ADSSmartCardDetails row (SMARTCARD_ID, CERTIFICATE_FILE_NAME under
 * server.home/certificates, MAPPING_ATTRIBUTE UPN, EMAIL or CN, IS_ENABLED, MODIFIED_TIME); the
 * attribute names the user, and ADSSmartCardVsDomain (SMARTCARD_ID, DOMAIN_NAME) the domain when
 * the attribute has none.
 */
public class SmartCardHandler {

	private static Logger logger = Logger.getLogger("ADSLogger");
	private static final String DETAILS = "ADSSmartCardDetails";
	private static final String DOMAINS = "ADSSmartCardVsDomain";
	/** The user principal name entry of a certificate's subject alternative names. */
	private static final String UPN_OID = "1.3.6.1.4.1.311.20.2.3";

	private SmartCardHandler() {
	}

	private static DataObject getEnabledConfigurations() throws DataAccessException {
		return DataAccess.get(DETAILS, new Criteria(Column.getColumn(DETAILS, "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
	}

	public static boolean isSmartCardEnabled() throws DataAccessException {
		return !getEnabledConfigurations().isEmpty();
	}

	/**
	 * The web server asks for client certificates only as it was configured at start, so a change
	 * made since needs a restart.
	 */
	public static boolean getIsRestartRequired() throws DataAccessException {
		// JVM start time in epoch milliseconds; MODIFIED_TIME must hold the same unit for the
		// comparison to mean anything.
		long startTime = ManagementFactory.getRuntimeMXBean().getStartTime();
		Iterator<Row> rows = DataAccess.get(DETAILS, (Criteria) null).getRows(DETAILS);
		while (rows.hasNext()) {
			Object modified = rows.next().get("MODIFIED_TIME");
			// Rows without MODIFIED_TIME are ignored, and one row newer than the start is enough.
			if (modified != null && ((Number) modified).longValue() > startTime) {
				return true;
			}
		}
		return false;
	}

	/**
	 * {IS_AUTHORIZED, LOGIN_NAME, DOMAIN_NAME} for a certificate issued by a configured CA, else
	 * {IS_AUTHORIZED: false, ErrorMessage} with an i18n key, empty when no certificate came.
	 */
	public static Hashtable<String, Object> authorizeUsingCertificates(HttpServletRequest request) throws Exception {
		Hashtable<String, Object> result = new Hashtable<>();
		result.put("IS_AUTHORIZED", Boolean.FALSE);
		result.put("ErrorMessage", "");
		// The servlet container stores the presented chain under this standard attribute, with the
		// client's own certificate first; without client authentication the attribute is absent
		// and the blank error is returned.
		X509Certificate[] chain = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
		if (chain == null || chain.length == 0) {
			return result;
		}
		X509Certificate userCertificate = chain[0];
		// Rows are tried in the order they come back; the first whose CA verifies the certificate
		// decides the outcome, and later rows are not consulted.
		Iterator<Row> configurations = getEnabledConfigurations().getRows(DETAILS);
		while (configurations.hasNext()) {
			Row configuration = configurations.next();
			X509Certificate caCertificate = readCertificate((String) configuration.get("CERTIFICATE_FILE_NAME"));
			try {
				// checkValidity rejects an expired or not yet valid certificate, and verify
				// rejects one not signed by this CA's key; either failure only moves on to the
				// next row, so an expired certificate ends as untrusted_certificate.
				userCertificate.checkValidity();
				userCertificate.verify(caCertificate.getPublicKey());
			} catch (Exception e) {
				logger.log(Level.FINE, "Certificate not issued by " + configuration.get("CERTIFICATE_FILE_NAME") + " or not valid", e);
				continue;
			}
			String identity = getIdentity(userCertificate, (String) configuration.get("MAPPING_ATTRIBUTE"));
			// Once a CA has verified the certificate, a missing identity ends the call; other rows
			// with another mapping attribute are not tried.
			if (identity == null) {
				result.put("ErrorMessage", "ads.login.smartcard_authentication_error.user_not_found_in_certificate");
				return result;
			}
			String loginName = identity;
			String domainName = null;
			// Splits at the first '@': with '@' at index 4, the first four characters become the
			// login name and everything after the '@' the domain. An '@' at index 0, or none at
			// all, keeps the whole identity as the login name.
			int at = identity.indexOf('@');
			if (at > 0) {
				loginName = identity.substring(0, at);
				domainName = identity.substring(at + 1);
			}
			// Mapped domains are used only when the identity had no domain part; with several
			// rows, only the first one returned counts.
			DataObject domains = DataAccess.get(DOMAINS, new Criteria(Column.getColumn(DOMAINS, "SMARTCARD_ID"), configuration.get("SMARTCARD_ID"), QueryConstants.EQUAL));
			if (domainName == null && !domains.isEmpty()) {
				domainName = (String) domains.getFirstRow(DOMAINS).get("DOMAIN_NAME");
			}
			if (domainName == null) {
				result.put("ErrorMessage", "ads.login.smartcard_authentication_error.domain_not_found");
				return result;
			}
			result.put("IS_AUTHORIZED", Boolean.TRUE);
			result.put("LOGIN_NAME", loginName);
			result.put("DOMAIN_NAME", domainName);
			return result;
		}
		// Reached when no enabled configuration verified the certificate, including when none is
		// enabled.
		result.put("ErrorMessage", "ads.login.smartcard_authentication_error.untrusted_certificate");
		return result;
	}

	private static X509Certificate readCertificate(String fileName) throws Exception {
		File file = new File(System.getProperty("server.home") + File.separator + "certificates", fileName);
		try (InputStream in = new FileInputStream(file)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	/**
	 * The user principal name, the mail address or the common name of the certificate.
	 */
	static String getIdentity(X509Certificate certificate, String attribute) throws Exception {
		if ("CN".equalsIgnoreCase(attribute)) {
			for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					return rdn.getValue().toString();
				}
			}
			return null;
		}
		// Any attribute other than CN (UPN, EMAIL, an unknown name or null) reads the subject
		// alternative names; null here means the certificate has none.
		Collection<List<?>> names = certificate.getSubjectAlternativeNames();
		if (names == null) {
			return null;
		}
		for (List<?> name : names) {
			// In the Java API, element 0 is the name type: 1 is an rfc822Name given as a String, 0
			// an otherName given as its DER bytes.
			int type = (Integer) name.get(0);
			if (type == 1 && "EMAIL".equalsIgnoreCase(attribute)) {
				return (String) name.get(1);
			}
			if (type == 0 && !"EMAIL".equalsIgnoreCase(attribute)) {
				String upn = parseUserPrincipalName((byte[]) name.get(1));
				if (upn != null) {
					return upn;
				}
			}
		}
		return null;
	}

	/**
	 * An otherName entry is SEQUENCE { OID, [0] EXPLICIT value }; the UPN value is a UTF8String.
	 */
	private static String parseUserPrincipalName(byte[] der) {
		// A one-element array serves as a cursor that readTag and readLength advance in place.
		int[] position = { 0 };
		if (readTag(der, position) != 0x30) {
			return null;
		}
		readLength(der, position);
		if (readTag(der, position) != 0x06) {
			return null;
		}
		int oidLength = readLength(der, position);
		String oid = decodeOid(der, position[0], oidLength);
		// decodeOid does not move the cursor, so it is stepped past the identifier bytes here.
		position[0] += oidLength;
		if (!UPN_OID.equals(oid) || readTag(der, position) != 0xA0) {
			return null;
		}
		readLength(der, position);
		if (readTag(der, position) != 0x0C) {
			return null;
		}
		int length = readLength(der, position);
		return new String(der, position[0], length, StandardCharsets.UTF_8);
	}

	private static int readTag(byte[] der, int[] position) {
		// Masks the signed Java byte to 0..255, so a tag byte 0xA0 compares as 160 and not as -96.
		return der[position[0]++] & 0xFF;
	}

	/**
	 * Short form: a first byte up to 0x7F is the length itself. Long form: the low seven bits
	 * count the big-endian length bytes that follow, so 0x82 0x01 0x2C reads two bytes, 0x012C,
	 * which is 300.
	 */
	private static int readLength(byte[] der, int[] position) {
		int length = der[position[0]++] & 0xFF;
		if (length > 0x7F) {
			int bytes = length & 0x7F;
			length = 0;
			for (int i = 0; i < bytes; i++) {
				length = (length << 8) | (der[position[0]++] & 0xFF);
			}
		}
		return length;
	}

	private static String decodeOid(byte[] der, int offset, int length) {
		StringBuilder oid = new StringBuilder();
		// The first byte packs the first two arcs as 40 times the first plus the second, so 43
		// gives "1.3".
		int first = der[offset] & 0xFF;
		oid.append(first / 40).append('.').append(first % 40);
		long value = 0;
		for (int i = offset + 1; i < offset + length; i++) {
			// Later arcs are base 128, with the high bit marking that more bytes follow: 0x86 then
			// 0x48 give 6 times 128 plus 72, which is 840.
			value = (value << 7) | (der[i] & 0x7F);
			if ((der[i] & 0x80) == 0) {
				oid.append('.').append(value);
				value = 0;
			}
		}
		return oid.toString();
	}

	/**
	 * For usage statistics: {IS_ENABLED, CONFIGURED_COUNT}.
	 */
	public static JSONObject getSmartCardAuditData() throws DataAccessException {
		JSONObject audit = new JSONObject();
		audit.put("IS_ENABLED", isSmartCardEnabled());
		audit.put("CONFIGURED_COUNT", DataAccess.get(DETAILS, (Criteria) null).size(DETAILS));
		return audit;
	}

	/**
	 * The configuration row as JSON, with its DOMAINS.
	 */
	public static JSONObject getSmartCardDetails(long smartCardId) throws DataAccessException {
		JSONObject details = new JSONObject();
		DataObject dataObject = DataAccess.get(DETAILS, new Criteria(Column.getColumn(DETAILS, "SMARTCARD_ID"), smartCardId, QueryConstants.EQUAL));
		if (dataObject.isEmpty()) {
			return details;
		}
		Row row = dataObject.getFirstRow(DETAILS);
		// Copies every column under its own name; org.json drops a key put with a null value, so
		// empty columns are absent from the result.
		for (Object column : row.getColumns()) {
			details.put(column.toString(), row.get(column.toString()));
		}
		JSONArray domains = new JSONArray();
		Iterator<Row> domainRows = DataAccess.get(DOMAINS, new Criteria(Column.getColumn(DOMAINS, "SMARTCARD_ID"), smartCardId, QueryConstants.EQUAL)).getRows(DOMAINS);
		while (domainRows.hasNext()) {
			domains.put(domainRows.next().get("DOMAIN_NAME"));
		}
		details.put("DOMAINS", domains);
		return details;
	}
}
