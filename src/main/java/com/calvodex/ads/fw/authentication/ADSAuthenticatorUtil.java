/*
 * Checks an account's state and password for the authenticators, and keeps one failed-login row
 * per login name and domain pair in ADSUserLoginAttempts, matched through getAttemptsCriteria.
 * recordFailedLogin inserts or increments that row, restarting the count when the last failure is
 * older than the lockout duration. isUserBlocked reads the same row against AuthConfigHandler's
 * block user settings. clearFailedLogins and unblockAdminAccount delete it. Blocking therefore
 * relies on callers recording each failure and clearing the row after a success, as
 * ADSDefaultAuthenticator does.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

import org.json.JSONObject;

/**
 * Account checks shared by the authenticators, and the failed-login counts of ADSUserLoginAttempts
 * that user blocking rests on.
 */
public class ADSAuthenticatorUtil {

	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * ADSAuthDefaultImpl.getAuthenticatorsList returns the configured authenticators only for
	 * SECOND_FACTOR_AUTH, and an empty list for any other level.
	 */
	public static final Long FIRST_FACTOR_AUTH = 1L;
	public static final Long SECOND_FACTOR_AUTH = 2L;

	private static final String ATTEMPTS_TABLE = "ADSUserLoginAttempts";

	private ADSAuthenticatorUtil() {
	}

	/**
	 * True for an existing account whose user is ACTIVE; otherwise throws LoginException with the
	 * i18n key of the reason.
	 */
	public static boolean isValidAccount(DataObject accountDO) throws LoginException {
		try {
			// A null account, an empty one, or one without an AaaLogin table are all reported as
			// the same no_such_account key.
			if (accountDO == null || accountDO.isEmpty() || !accountDO.containsTable("AaaLogin")) {
				throw new LoginException("ads.login.common.error.no_such_account");
			}
			Long userId = (Long) accountDO.getFirstRow("AaaLogin").get("USER_ID");
			DataObject status = DataAccess.get("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, QueryConstants.EQUAL));
			// When there is no AaaUserStatus row, the account passes. Only a stored status other
			// than ACTIVE (compared ignoring case) refuses it.
			if (!status.isEmpty() && !"ACTIVE".equalsIgnoreCase((String) status.getFirstRow("AaaUserStatus").get("STATUS"))) {
				throw new LoginException("ads.login.common.error.account_disabled");
			}
			return true;
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "Unable to check the account", e);
			// A database failure refuses the login instead of letting the check pass.
			throw new LoginException("ads.login.common.error.no_such_account");
		}
	}

	/**
	 * Checks the stored password of an account of the product's own domain.
	 */
	public static boolean isValidPassword(String loginName, String password, String domainName) {
		try {
			// A null password returns false before the library is called, and any exception from
			// the check also counts as a wrong password.
			return password != null && AuthUtil.validatePassword(loginName, password, domainName);
		} catch (Exception e) {
			logger.log(Level.INFO, "Unable to check the password of " + loginName, e);
			return false;
		}
	}

	/**
	 * True while user blocking is on and the user has reached the bad login count within the
	 * lockout duration of the last failure.
	 */
	public static boolean isUserBlocked(String loginName, String domainName) {
		JSONObject settings = AuthConfigHandler.getBlockUserSettings();
		// While blocking is off, the attempts table is not read, so counts recorded meanwhile have
		// no effect.
		if (!settings.optBoolean("IS_ENABLED")) {
			return false;
		}
		try {
			DataObject attempts = DataAccess.get(ATTEMPTS_TABLE, getAttemptsCriteria(loginName, domainName));
			if (attempts.isEmpty()) {
				return false;
			}
			Row row = attempts.getFirstRow(ATTEMPTS_TABLE);
			int failedCount = ((Number) row.get("FAILED_COUNT")).intValue();
			long lastFailed = ((Number) row.get("LAST_FAILED_TIME")).longValue();
			// The L suffix keeps the product in long. Example: LOCKOUT_DURATION 30 gives 1,800,000
			// ms. With BAD_LOGIN_COUNT 5, a fifth failure 10 minutes ago blocks the user, but one
			// 31 minutes ago does not.
			long lockout = settings.getInt("LOCKOUT_DURATION") * 60000L;
			return failedCount >= settings.getInt("BAD_LOGIN_COUNT") && System.currentTimeMillis() - lastFailed < lockout;
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "Unable to read the login attempts of " + loginName, e);
			// An unreadable attempts row leaves the user unblocked.
			return false;
		}
	}

	/**
	 * Failures are counted even while blocking is off, because IS_ENABLED is not checked here.
	 */
	public static void recordFailedLogin(String loginName, String domainName) {
		try {
			DataObject attempts = DataAccess.get(ATTEMPTS_TABLE, getAttemptsCriteria(loginName, domainName));
			if (attempts.isEmpty()) {
				Row row = new Row(ATTEMPTS_TABLE);
				row.set("LOGIN_NAME", loginName);
				row.set("DOMAIN_NAME", domainName);
				row.set("FAILED_COUNT", 1);
				row.set("LAST_FAILED_TIME", System.currentTimeMillis());
				DataObject newObject = new WritableDataObject();
				newObject.addRow(row);
				DataAccess.add(newObject);
			} else {
				Row row = attempts.getFirstRow(ATTEMPTS_TABLE);
				JSONObject settings = AuthConfigHandler.getBlockUserSettings();
				long lastFailed = ((Number) row.get("LAST_FAILED_TIME")).longValue();
				// Failures older than the lockout duration no longer count.
				boolean expired = System.currentTimeMillis() - lastFailed >= settings.getInt("LOCKOUT_DURATION") * 60000L;
				// Example: a count of 4 whose last failure was 40 minutes ago, with a 30-minute
				// lockout, becomes 1, not 5. A user is blocked only after BAD_LOGIN_COUNT
				// failures, each within the lockout of the previous one.
				row.set("FAILED_COUNT", expired ? 1 : ((Number) row.get("FAILED_COUNT")).intValue() + 1);
				row.set("LAST_FAILED_TIME", System.currentTimeMillis());
				attempts.updateRow(row);
				DataAccess.update(attempts);
			}
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "Unable to record the failed login of " + loginName, e);
		}
	}

	/**
	 * Deleting by criteria removes any row of the pair and does nothing when there is none. Errors
	 * are only logged, so a failed clear leaves the old count in place.
	 */
	public static void clearFailedLogins(String loginName, String domainName) {
		try {
			DataAccess.delete(getAttemptsCriteria(loginName, domainName));
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "Unable to clear the failed logins of " + loginName, e);
		}
	}

	/**
	 * Unblocks the default admin, admin of the product's own domain.
	 */
	public static void unblockAdminAccount() throws DataAccessException {
		// Unlike clearFailedLogins, this passes a database failure up to the caller.
		DataAccess.delete(getAttemptsCriteria("admin", ADSAuthenticator.ADS_AUTHENTICATION));
	}

	/**
	 * Both columns must match exactly, so a count recorded under one domain name does not affect
	 * the same login under another.
	 */
	private static Criteria getAttemptsCriteria(String loginName, String domainName) {
		return new Criteria(Column.getColumn(ATTEMPTS_TABLE, "LOGIN_NAME"), loginName, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(ATTEMPTS_TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
	}
}
