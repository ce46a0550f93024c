/*
 * Command-line recovery tool run with "restorePassword" as its first argument. It starts a
 * stand-alone database, resets the admin user's password to "admin", sets the account status to
 * ACTIVE, unblocks it and removes its two-factor enrollment. When the FORCE_DEFAULT_PASSWORD_RESET
 * feature is on, it also sets up a cache repository and license validation and enables the
 * password reset schedule. With a purchased license it also forces a password change at the next
 * login. The database is stopped whether or not the steps succeed, and the process exits with
 * status 0 only on success.
 */
package com.calvodex.log360.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.persistence.cache.CacheRepositoryImpl;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.license.LicenseHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.io.PrintWriter;

import org.json.JSONArray;

public class ChangePasswordHandler {

	public static void main(String[] args) throws Exception {
		// Any other first argument does nothing, and main returns normally.
		if (args[0] != null && args[0].equals("restorePassword")) {
			restorePassword();
		}
	}

	private static void restorePassword() throws Exception {
		PrintWriter out = new PrintWriter(System.out, true);
		StandAlonePersistence standAlonePersistence = new StandAlonePersistence();
		try {
			standAlonePersistence.startServer();
			AuthUtil.changePasswordForUser("admin", "System", null, "admin", CommonUtil.getApplicationDomainName());
			// The admin's USER_ID is read from AaaLogin by name and then used to set AaaUserStatus
			// to ACTIVE.
			Row adminRow = DataAccess
					.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "admin", QueryConstants.EQUAL))
					.getFirstRow("AaaLogin");
			Long adminId = (Long) adminRow.get("USER_ID");
			UpdateQueryImpl uQuery = new UpdateQueryImpl("AaaUserStatus");
			uQuery.setCriteria(
					new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), adminId, QueryConstants.EQUAL));
			uQuery.setUpdateColumn("STATUS", "ACTIVE");
			DataAccess.update(uQuery);
			ADSAuthenticatorUtil.unblockAdminAccount();
			out.println("Password Changed to 'admin' and also 'admin' account unblocked(if blocked).");
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(adminId);
			ADSTwoFactorHandler.deleteUserEnrollment(jsonArray);
			out.println("If TFA is enabled, it is also removed to 'admin'.");
			
			if(FeatureUtil.isFeatureEnabled("FORCE_DEFAULT_PASSWORD_RESET")) {
				// The cache repository is installed and Wield validation is run before
				// LicenseHandler is queried below.
				CacheRepository cacheRespository = new CacheRepositoryImpl();
				cacheRespository.initialize(-1, true);
				CacheManager.setCacheRepository(cacheRespository);
				Wield wieldObj = Wield.getInstance();
				String homeDir = System.getProperty("server.home");
				wieldObj.validateInvoke("License Agreement", homeDir, false, "lib", false);

				Long productId = CommonUtil.getProductId();
				enableDisablePasswordResetSchedule(true);
				// Only a purchased license sets the forced login password change and the product
				// access disabled flags; the schedule is enabled in either case.
				if (LicenseHandler.isLicensePurchased()) {
					ForcePasswordResetUtil.setResetPasswordParamValue(productId.toString(), "FORCE_LOGIN_CHANGE_PASSWORD", "true");
					ForcePasswordResetUtil.setResetPasswordParamValue(productId.toString(), "ACCESS_TO_PRODUCT_DISABLED", "true");
				}
			}
		} catch (Exception e) {
			out.println("Password not Changed." + e);
			// Printing and then rethrowing skips System.exit below, while the finally block still
			// stops the database.
			throw new Exception(e);
		} finally {
			try {
				standAlonePersistence.stopDB();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		out.println("Password Changed to 'admin'.");

		System.exit(0);
	}

	/**
	 * Finds the scheduler by the name stored in the reset-password parameters and enables or
	 * disables it; failures are printed and swallowed.
	 */
	private static void enableDisablePasswordResetSchedule(boolean status) {
		try {
			Long scheduleId = PersistenceUtil.getIDByNameForSchedule(ForcePasswordResetUtil.getResetPasswordParamValue("SCHEDULER_NAME"));
			CommonUtil.enableDisableScheduler(scheduleId, status);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
