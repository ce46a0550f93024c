package com.calvodex.ads.fw.sso.ntlm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * NTLM single sign-on settings: per domain in ADSSSOConfig (DOMAIN_DNS_NAME, IS_ENABLED,
 * CONFIGURATION), and the products it is enabled for in the centralized setting
 * NTLM_ENABLED_PRODUCTS.
 */
public class NTLMSSOUtil {

	private static Logger logger = Logger.getLogger("ADSLogger");
	static final String PROVIDER_CLASS = "jespa.ntlm.NtlmSecurityProvider";
	static final String TABLE = "ADSSSOConfig";

	private NTLMSSOUtil() {
	}

	/**
	 * NTLM needs its provider library in server.home/lib.
	 */
	public static boolean isNTLMJarPresent() {
		try {
			Class.forName(PROVIDER_CLASS);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Stores a domain's NTLM configuration {DOMAIN_DNS_NAME, IS_ENABLED, ...}; the keys other
	 * than those two are kept as CONFIGURATION. The flags are those of the framework's setting
	 * writers; the first tells a change received through DB sync.
	 */
	public static void setSSOConfiguration(JSONObject ssoConfig, boolean[] flags) throws DataAccessException {
		String domain = ssoConfig.getString("DOMAIN_DNS_NAME");
		JSONObject configuration = new JSONObject(ssoConfig.toString());
		configuration.remove("DOMAIN_DNS_NAME");
		configuration.remove("IS_ENABLED");
		DataObject dataObject = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "DOMAIN_DNS_NAME"), domain, QueryConstants.EQUAL));
		Row row = dataObject.isEmpty() ? new Row(TABLE) : dataObject.getFirstRow(TABLE);
		row.set("DOMAIN_DNS_NAME", domain);
		row.set("IS_ENABLED", ssoConfig.optBoolean("IS_ENABLED"));
		row.set("CONFIGURATION", configuration.toString());
		DBUtil.saveRow(dataObject, row);
		logger.log(Level.INFO, "NTLM configuration of {0} stored (from sync: {1})", new Object[] { domain, flags.length > 0 && flags[0] });
	}

	/**
	 * Stores the products NTLM sign-on is enabled for, {TAG_NAME: boolean}.
	 */
	public static void setSSOSettings(JSONObject ntlmEnabledProducts) {
		CommonUtil.setCentralizedSettings("NTLM_ENABLED_PRODUCTS", ntlmEnabledProducts.toString(), new boolean[] {});
	}

	static boolean isEnabledFor(String domain) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn(TABLE, "DOMAIN_DNS_NAME"), domain, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(TABLE, "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
		return !DataAccess.get(TABLE, criteria).isEmpty();
	}

	/**
	 * For usage statistics: whether NTLM sign-on is enabled for any domain.
	 */
	public static boolean getMETrackDetails() throws DataAccessException {
		return !DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL)).isEmpty();
	}
}
