/*
 * Holds a copy of one AaaLogin row: login ID, user ID, name and domain. The constructor reads
 * these once into final fields, so later changes to the row do not reach an existing object. The
 * role checks instead ask OnPremUserImpl on every call, so they follow the current roles.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.user.OnPremUserImpl;

import java.io.Serializable;

/**
 * The logged-in user, kept in the session as AUTH_OBJECT.
 */
public class AuthObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Long loginId;
	private final Long userId;
	private final String userName;
	private final String domainName;

	/**
	 * Reads the AaaLogin row of the login.
	 */
	public AuthObject(Long loginId) throws DataAccessException {
		DataObject login = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
		if (login.isEmpty()) {
			// An unknown login ID raises an unchecked exception, not a DataAccessException.
			throw new IllegalArgumentException("No login with LOGIN_ID " + loginId);
		}
		Row row = login.getFirstRow("AaaLogin");
		this.loginId = loginId;
		this.userId = (Long) row.get("USER_ID");
		this.userName = (String) row.get("NAME");
		this.domainName = (String) row.get("DOMAINNAME");
	}

	public Long getLoginId() {
		return loginId;
	}

	public Long getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getDomainName() {
		return domainName;
	}

	public boolean isAdmin() {
		return OnPremUserImpl.getInstance().isAdmin(userId);
	}

	public boolean isOperator() {
		// The match uses contains, so the role must be named exactly Operator.
		return OnPremUserImpl.getRoleNames(userId).contains("Operator");
	}
}
