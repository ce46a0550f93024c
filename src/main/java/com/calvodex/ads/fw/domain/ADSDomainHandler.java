/*
 * Stores and reads Active Directory domain settings through the DataAccess persistence API.
 * Single-domain lookups go through getDomainCriteria and getDomainRow, which match one name
 * against three name columns. Adding a domain writes the credential row first, then the domain
 * row, then its controller rows keyed by the domain's DOMAIN_ID. Updating replaces the credential
 * and controller rows rather than editing them. Read methods log exceptions and return an empty,
 * null or false result, while write methods pass exceptions to the caller.
 */
package com.calvodex.ads.fw.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Active Directory domains this server knows: one row per domain in tableName, its domain
 * controllers in tableDCName (by PRIORITY_ID), its credential in credentialsTableName and its
 * forest in tableForestName. A domain is found by its name, flat name or DNS name, in any case.
 */
public class ADSDomainHandler {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	public static String tableName = "ADSDomainConfiguration";
	public static String tableForestName = "ADSForestConfiguration";
	public static String credentialsTableName = "ADSCredentials";
	public static String tableDCName = "ADSDomainControllerConfiguration";

	/**
	 * Joins the three name columns with OR, so a domain stored with flat name CORP and DNS name
	 * corp.local is found by either value, or by DOMAIN_NAME.
	 */
	private static Criteria getDomainCriteria(String domainName) {
		Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
		criteria = criteria.or(new Criteria(Column.getColumn(tableName, "DOMAIN_FLAT_NAME"), domainName, QueryConstants.EQUAL, false));
		return criteria.or(new Criteria(Column.getColumn(tableName, "DOMAIN_DNS_NAME"), domainName, QueryConstants.EQUAL, false));
	}

	/**
	 * A null name returns null without a query. When rows match on different columns, only the
	 * first row returned is used.
	 */
	private static Row getDomainRow(String domainName) throws Exception {
		if (domainName == null) {
			return null;
		}
		DataObject dobj = DataAccess.get(tableName, getDomainCriteria(domainName));
		return dobj.isEmpty() ? null : dobj.getFirstRow(tableName);
	}

	/**
	 * Every column of the domain, with USER_NAME and PASSWORD of its credential; empty when the
	 * domain is unknown.
	 */
	public static JSONObject getDomainDetails(String domainName) {
		// Starts empty, so an unknown domain or a failed read gives {} rather than null.
		JSONObject details = new JSONObject();
		try {
			Row row = getDomainRow(domainName);
			if (row != null) {
				details = toJSON(row);
				// A domain without CREDENTIAL_ID passes null, and getCredential returns null for
				// that, so USER_NAME and PASSWORD are then left out.
				JSONObject credential = getCredential((Long) row.get("CREDENTIAL_ID"));
				if (credential != null) {
					details.put("USER_NAME", credential.opt("USER_NAME"));
					details.put("PASSWORD", credential.opt("PASSWORD"));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Details of domain " + domainName + " not read", e);
		}
		return details;
	}

	/**
	 * A failed lookup is logged and reported as false, the same answer as for an unknown domain.
	 */
	public static boolean checkDomainExists(String domainName) {
		try {
			return getDomainRow(domainName) != null;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Domain " + domainName + " not looked up", e);
			return false;
		}
	}

	/**
	 * Returns null both for an unknown domain and for a failed read.
	 */
	public static Long getDomainId(String domainName) {
		try {
			Row row = getDomainRow(domainName);
			return row != null ? (Long) row.get("DOMAIN_ID") : null;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Domain " + domainName + " not looked up", e);
			return null;
		}
	}

	/** The name of the default domain, or null when none is set. */
	public static String getDefaultDomainName() {
		try {
			// When more than one row has the flag set, the first row returned is used.
			DataObject dobj = DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, "IS_DEFAULT_DOMAIN"), true, QueryConstants.EQUAL));
			return dobj.isEmpty() ? null : (String) dobj.getFirstValue(tableName, "DOMAIN_NAME");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Default domain not read", e);
			return null;
		}
	}

	/** The enabled domains (ADMIN_STATUS 1) users can choose at logon. */
	public static JSONArray getAllowedDomainsList() {
		JSONArray domains = new JSONArray();
		try {
			// ADMIN_STATUS 1 is the value addDomainDetails gives every new domain, so newly added
			// domains are listed here.
			Iterator<?> rows = DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, "ADMIN_STATUS"), 1, QueryConstants.EQUAL)).getRows(tableName);
			while (rows.hasNext()) {
				domains.put(toJSON((Row) rows.next()));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Allowed domains not read", e);
		}
		return domains;
	}

	/**
	 * Adds a domain from DOMAIN_NAME, DOMAIN_FLAT_NAME, DOMAIN_DNS_NAME, DEFAULT_NAMING_CONTEXT,
	 * FUNCTIONAL_LEVEL, IS_DEFAULT_DOMAIN, IS_AUTHENTICATION_REQUIRED, USER_DISTINGUISHED_NAME and
	 * PASSWORD (the credential) and DOMAIN_CONTROLLER_LIST (Properties with DOMAIN_CONTROLLER_NAME
	 * and PRIORITY_ID). The flags say whether the change came in by data sync.
	 */
	public static void addDomainDetails(Properties domainProps, boolean[] isFromSync) throws Exception {
		Row row = new Row(tableName);
		setDomainColumns(row, domainProps);
		// Every new domain starts enabled, whatever the properties say.
		row.set("ADMIN_STATUS", 1);
		// A credential is stored only when USER_DISTINGUISHED_NAME is present; a PASSWORD without
		// it is ignored. The credential row goes in first, so its CREDENTIAL_ID can be set on the
		// domain row before that row is added.
		if (domainProps.getProperty("USER_DISTINGUISHED_NAME") != null) {
			row.set("CREDENTIAL_ID", addCredential(domainProps));
		}
		DataObject dobj = new WritableDataObject();
		dobj.addRow(row);
		DataAccess.add(dobj);
		// DOMAIN_ID is read back by DOMAIN_NAME after the insert. Without DOMAIN_NAME, getDomainId
		// returns null, and the controllers are added with a null DOMAIN_ID.
		addDCs(getDCProperties(domainProps), getDomainId(domainProps.getProperty("DOMAIN_NAME")));
	}

	/** Updates the domain named DOMAIN_NAME from the keys addDomainDetails takes. */
	public static void updateDomainDetails(Properties domainProps, boolean[] isFromSync) throws Exception {
		String domainName = domainProps.getProperty("DOMAIN_NAME");
		// The match uses all three name columns, so DOMAIN_NAME may also hold the flat or DNS name
		// of the domain to update.
		DataObject dobj = DataAccess.get(tableName, getDomainCriteria(domainName));
		if (dobj.isEmpty()) {
			throw new Exception("Domain " + domainName + " is not configured");
		}
		Row row = dobj.getFirstRow(tableName);
		// Only the keys present overwrite columns; absent keys keep their stored values.
		setDomainColumns(row, domainProps);
		if (domainProps.getProperty("USER_DISTINGUISHED_NAME") != null) {
			Long credentialId = (Long) row.get("CREDENTIAL_ID");
			// The old credential row is deleted before the new one is added, so the domain keeps a
			// single credential row.
			if (credentialId != null) {
				DataAccess.delete(new Criteria(Column.getColumn(credentialsTableName, "CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL));
			}
			row.set("CREDENTIAL_ID", addCredential(domainProps));
		}
		dobj.updateRow(row);
		DataAccess.update(dobj);
		ArrayList<Properties> dcs = getDCProperties(domainProps);
		// An empty or missing DOMAIN_CONTROLLER_LIST keeps the stored controllers. A non-empty
		// list deletes all of them and adds the new ones.
		if (!dcs.isEmpty()) {
			Long domainId = (Long) row.get("DOMAIN_ID");
			DataAccess.delete(new Criteria(Column.getColumn(tableDCName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
			addDCs(dcs, domainId);
		}
	}

	/** Makes the domain the default one and every other domain not. */
	public static void setDefaultDomain(String domainName, boolean[] isFromSync) throws Exception {
		// For an unknown name, domainId is null, equals(null) is false for every row, and so no
		// domain stays default.
		Long domainId = getDomainId(domainName);
		// A null criteria reads every domain row, so the flag is rewritten on all of them in one
		// update.
		DataObject dobj = DataAccess.get(tableName, (Criteria) null);
		Iterator<?> rows = dobj.getRows(tableName);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			row.set("IS_DEFAULT_DOMAIN", row.get("DOMAIN_ID").equals(domainId));
			dobj.updateRow(row);
		}
		DataAccess.update(dobj);
	}

	/** The domain's controllers, first priority first. */
	public static List<String> getDCList(String domainName) {
		List<String> dcList = new ArrayList<>();
		try {
			Long domainId = getDomainId(domainName);
			// An unknown domain gives an empty list without querying the controller table.
			if (domainId == null) {
				return dcList;
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableDCName));
			query.addSelectColumn(Column.getColumn(tableDCName, "*"));
			query.setCriteria(new Criteria(Column.getColumn(tableDCName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
			// Ascending order, so PRIORITY_ID 1 comes before 2.
			query.addSortColumn(new SortColumn(tableDCName, "PRIORITY_ID", true));
			Iterator<?> rows = DataAccess.get(query).getRows(tableDCName);
			while (rows.hasNext()) {
				dcList.add((String) ((Row) rows.next()).get("DOMAIN_CONTROLLER_NAME"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Domain controllers of " + domainName + " not read", e);
		}
		return dcList;
	}

	/** Adds controllers (DOMAIN_CONTROLLER_NAME, PRIORITY_ID) to the domain. */
	public static void addDCs(ArrayList<Properties> dcList, Long domainId) throws Exception {
		// Returns early so that an empty data object is never added.
		if (dcList.isEmpty()) {
			return;
		}
		DataObject dobj = new WritableDataObject();
		for (Properties dc : dcList) {
			Row row = new Row(tableDCName);
			row.set("DOMAIN_ID", domainId);
			row.set("DOMAIN_CONTROLLER_NAME", dc.getProperty("DOMAIN_CONTROLLER_NAME"));
			// Accepts a String or a number, e.g. "2" or Integer 2 both become 2L. A non-numeric
			// value throws NumberFormatException before any row is added.
			row.set("PRIORITY_ID", Long.valueOf(String.valueOf(dc.get("PRIORITY_ID"))));
			dobj.addRow(row);
		}
		// All controller rows are added in a single call.
		DataAccess.add(dobj);
	}

	/** {CREDENTIAL_ID, USER_NAME, PASSWORD}, or null when there is no such credential. */
	public static JSONObject getCredential(Long credentialId) {
		// A null ID returns null without a query.
		if (credentialId == null) {
			return null;
		}
		try {
			DataObject dobj = DataAccess.get(credentialsTableName, new Criteria(Column.getColumn(credentialsTableName, "CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL));
			return dobj.isEmpty() ? null : toJSON(dobj.getFirstRow(credentialsTableName));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Credential " + credentialId + " not read", e);
			return null;
		}
	}

	private static void setDomainColumns(Row row, Properties domainProps) {
		// Pairs of property key and column name. Only FUNCTIONAL_LEVEL differs: it is stored in
		// DOMAIN_FUNCTIONAL_LEVEL. A missing key leaves its column unchanged.
		String[][] columns = { { "DOMAIN_NAME", "DOMAIN_NAME" }, { "DOMAIN_FLAT_NAME", "DOMAIN_FLAT_NAME" }, { "DOMAIN_DNS_NAME", "DOMAIN_DNS_NAME" },
				{ "DEFAULT_NAMING_CONTEXT", "DEFAULT_NAMING_CONTEXT" }, { "FUNCTIONAL_LEVEL", "DOMAIN_FUNCTIONAL_LEVEL" } };
		for (String[] column : columns) {
			if (domainProps.getProperty(column[0]) != null) {
				row.set(column[1], domainProps.getProperty(column[0]));
			}
		}
		if (domainProps.getProperty("IS_DEFAULT_DOMAIN") != null) {
			// Boolean.valueOf gives true only for "true" in any case; "yes" or "1" give false.
			row.set("IS_DEFAULT_DOMAIN", Boolean.valueOf(domainProps.getProperty("IS_DEFAULT_DOMAIN")));
		}
		if (domainProps.getProperty("IS_AUTHENTICATION_REQUIRED") != null) {
			row.set("IS_AUTHENTICATION_REQUIRED", Boolean.valueOf(domainProps.getProperty("IS_AUTHENTICATION_REQUIRED")));
		}
	}

	/** Stores the domain's credential and returns its new CREDENTIAL_ID. */
	private static Long addCredential(Properties domainProps) throws Exception {
		Row row = new Row(credentialsTableName);
		row.set("USER_NAME", domainProps.getProperty("USER_DISTINGUISHED_NAME"));
		row.set("PASSWORD", domainProps.getProperty("PASSWORD"));
		DataObject dobj = new WritableDataObject();
		dobj.addRow(row);
		DataAccess.add(dobj);
		// The new ID is taken from the data object that was just passed to DataAccess.add.
		return (Long) dobj.getFirstValue(credentialsTableName, "CREDENTIAL_ID");
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<Properties> getDCProperties(Properties domainProps) {
		// Uses get rather than getProperty because the value is a list object. Anything that is
		// not an ArrayList, including a missing value, gives an empty list. The element type is
		// not checked.
		Object dcs = domainProps.get("DOMAIN_CONTROLLER_LIST");
		return dcs instanceof ArrayList ? (ArrayList<Properties>) dcs : new ArrayList<>();
	}

	/**
	 * One key per column of the row. JSONObject.put drops a key whose value is null, so null
	 * columns are absent from the result.
	 */
	private static JSONObject toJSON(Row row) {
		JSONObject json = new JSONObject();
		for (Object column : row.getColumns()) {
			json.put((String) column, row.get((String) column));
		}
		return json;
	}
}
