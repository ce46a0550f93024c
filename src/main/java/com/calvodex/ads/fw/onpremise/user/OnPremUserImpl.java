/*
 * Answers role questions about a user from the role tables. getRoles joins the user's logins to
 * accounts, authorized roles and roles, and returns the role rows. getRoleNames turns those rows
 * into names, and isAdmin looks for Admin among them. The shared instance is built lazily through
 * FrameworkImplConfig under the key user.impl.
 */
package com.calvodex.ads.fw.onpremise.user;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.security.FrameworkImplConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * User facts of the on-premise framework. The product's subclass is named under user.impl in
 * framework_impl.properties.
 */
public class OnPremUserImpl {

	private static Logger logger = Logger.getLogger("ADSLogger");
	private static volatile OnPremUserImpl instance;

	public static OnPremUserImpl getInstance() {
		// The volatile field and the second check inside the lock stop two threads that call this
		// at the same time from each creating an instance.
		if (instance == null) {
			synchronized (OnPremUserImpl.class) {
				if (instance == null) {
					instance = FrameworkImplConfig.newInstance("user.impl", OnPremUserImpl.class);
				}
			}
		}
		return instance;
	}

	/**
	 * Whether the user holds the Admin role.
	 */
	public boolean isAdmin(Long userId) {
		// When the roles cannot be read, the name list is empty, so this answers false instead of
		// throwing.
		return getRoleNames(userId).contains("Admin");
	}

	/**
	 * The AaaRole rows of the roles the user's accounts hold: AaaLogin, AaaAccount,
	 * AaaAuthorizedRole, AaaRole.
	 */
	public static List<Row> getRoles(Long userId) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
		query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "*"));
		query.addSelectColumn(Column.getColumn("AaaRole", "*"));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
		// Filtering on AaaLogin.USER_ID takes in every login of the user. The inner joins drop
		// logins without an account and accounts without a role.
		query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		DataObject dataObject = DataAccess.get(query);
		List<Row> roles = new ArrayList<>();
		// Only the AaaRole rows are returned; the other selected tables serve the joins.
		Iterator<Row> rows = dataObject.getRows("AaaRole");
		while (rows.hasNext()) {
			roles.add(rows.next());
		}
		return roles;
	}

	public static List<String> getRoleNames(Long userId) {
		List<String> names = new ArrayList<>();
		try {
			for (Row role : getRoles(userId)) {
				names.add((String) role.get("NAME"));
			}
		} catch (DataAccessException e) {
			// The query runs before the loop, so a failure leaves the list empty and the caller
			// gets no exception.
			logger.log(Level.WARNING, "Unable to read the roles of user " + userId, e);
		}
		return names;
	}
}
