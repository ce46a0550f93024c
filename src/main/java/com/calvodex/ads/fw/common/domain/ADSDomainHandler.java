package com.calvodex.ads.fw.common.domain;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Domain lookups shared by the products; the domains are those of
 * com.calvodex.ads.fw.domain.ADSDomainHandler.
 */
public class ADSDomainHandler {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/** Every known domain with all its columns and its credential's USER_NAME and PASSWORD. */
	public static JSONArray getDomainDetails() {
		JSONArray domains = new JSONArray();
		String tableName = com.calvodex.ads.fw.domain.ADSDomainHandler.tableName;
		try {
			Iterator<?> rows = DataAccess.get(tableName, (Criteria) null).getRows(tableName);
			while (rows.hasNext()) {
				String domainName = (String) ((Row) rows.next()).get("DOMAIN_NAME");
				domains.put(com.calvodex.ads.fw.domain.ADSDomainHandler.getDomainDetails(domainName));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Domains not read", e);
		}
		return domains;
	}

	/** The flat (NetBIOS) name of the domain, or null when it is unknown. */
	public static String getDomainFlatName(String domainName) {
		return (String) com.calvodex.ads.fw.domain.ADSDomainHandler.getDomainDetails(domainName).opt("DOMAIN_FLAT_NAME");
	}
}
