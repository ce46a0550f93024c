package com.calvodex.ads.fw.onpremise.delegation.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Technician lookups. The default admin is the login admin of the product's own domain.
 * Technicians are given as userDetails: [{domainName (the product's own domain when absent),
 * userList: [login names]}].
 */
public class TechnicianUtil {

	private static Logger logger = Logger.getLogger("ADSLogger");
	public static final String DEFAULT_ADMIN_NAME = "admin";

	private TechnicianUtil() {
	}

	private static Row getDefaultAdminLogin() throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), DEFAULT_ADMIN_NAME, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), ADSAuthenticator.ADS_AUTHENTICATION, QueryConstants.EQUAL));
		DataObject login = DataAccess.get("AaaLogin", criteria);
		return login.isEmpty() ? null : login.getFirstRow("AaaLogin");
	}

	/**
	 * The user id of the default admin, or null when there is none.
	 */
	public static Long getDefaultAdminuserId() {
		try {
			Row login = getDefaultAdminLogin();
			return login == null ? null : (Long) login.get("USER_ID");
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "Unable to read the default admin", e);
			return null;
		}
	}

	public static String getAdminUserName() {
		try {
			Row login = getDefaultAdminLogin();
			return login == null ? null : (String) login.get("NAME");
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "Unable to read the default admin", e);
			return null;
		}
	}

	/**
	 * The id of the Admin role.
	 */
	public static Long getAdminUserRoleId() throws DataAccessException {
		DataObject role = DataAccess.get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), "Admin", QueryConstants.EQUAL));
		return role.isEmpty() ? null : (Long) role.getFirstRow("AaaRole").get("ROLE_ID");
	}

	/**
	 * The integrated products that authenticate technicians themselves
	 * (ADSProductDelegationDetails IS_PRODUCT_AUTHENTICATION_AVAILABLE).
	 */
	public static List<Long> getProductAuthenticationAvailableProducts() {
		List<Long> products = new ArrayList<>();
		try {
			Iterator<Row> rows = DataAccess.get("ADSProductDelegationDetails",
					new Criteria(Column.getColumn("ADSProductDelegationDetails", "IS_PRODUCT_AUTHENTICATION_AVAILABLE"), Boolean.TRUE, QueryConstants.EQUAL))
					.getRows("ADSProductDelegationDetails");
			while (rows.hasNext()) {
				products.add((Long) rows.next().get("PRODUCT_ID"));
			}
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "Unable to read the product delegation details", e);
		}
		return products;
	}

	/**
	 * The domain an entry of userDetails names (domainName or DOMAIN_NAME).
	 */
	public static String getDomainName(JSONObject userDetail) {
		String domain = userDetail.optString("domainName", userDetail.optString("DOMAIN_NAME", ""));
		return domain.isEmpty() || domain.equalsIgnoreCase("Product Authentication") || domain.equalsIgnoreCase("PRODUCT_AUTHENTICATION") ? ADSAuthenticator.ADS_AUTHENTICATION : domain;
	}

	/**
	 * Whether any of the technicians exists already.
	 */
	public static boolean isTechnicianExists(JSONArray userDetails) throws Exception {
		return getTechnicianIDs(userDetails).length() > 0;
	}

	/**
	 * The user ids of the technicians that exist.
	 */
	public static JSONArray getTechnicianIDs(JSONArray userDetails) throws Exception {
		JSONArray ids = new JSONArray();
		for (int i = 0; i < userDetails.length(); i++) {
			JSONObject userDetail = userDetails.getJSONObject(i);
			JSONArray users = userDetail.getJSONArray("userList");
			for (int j = 0; j < users.length(); j++) {
				Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), users.getString(j), QueryConstants.EQUAL, false)
						.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), getDomainName(userDetail), QueryConstants.EQUAL, false));
				DataObject login = DataAccess.get("AaaLogin", criteria);
				if (!login.isEmpty()) {
					ids.put(login.getFirstRow("AaaLogin").get("USER_ID"));
				}
			}
		}
		return ids;
	}

	/**
	 * The delegation parameters to send a product: [{key: the delegation type, value: [{id,
	 * name}]}]. Technicians are delegated by domain (type DOMAIN, the domains of
	 * ADSDomainConfiguration): the requested ones, or all when none are named.
	 */
	public static JSONArray getProductDelegationParameters(Long productId, String[] delegationTypes, String[] delegations) throws DataAccessException {
		JSONArray parameters = new JSONArray();
		List<String> types = delegationTypes == null ? Arrays.asList("DOMAIN") : Arrays.asList(delegationTypes);
		for (String type : types) {
			JSONArray values = new JSONArray();
			if ("DOMAIN".equalsIgnoreCase(type)) {
				Criteria criteria = delegations == null ? null : new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), delegations, QueryConstants.IN, false);
				Iterator<Row> rows = DataAccess.get("ADSDomainConfiguration", criteria).getRows("ADSDomainConfiguration");
				while (rows.hasNext()) {
					Row row = rows.next();
					values.put(new JSONObject().put("id", String.valueOf(row.get("DOMAIN_ID"))).put("name", row.get("DOMAIN_NAME")));
				}
			}
			parameters.put(new JSONObject().put("key", type).put("value", values));
		}
		return parameters;
	}

	/**
	 * The id of the role of that name; roles of the products are synced into this server's roles.
	 */
	public static Object getComponentRoleID(Long productId, String roleName) throws Exception {
		return AuthUtil.getRoleId(roleName);
	}
}
