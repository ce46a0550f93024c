/*
 * Supplies the PostgreSQL user name and passwords to DBUserCreator: the log360 account gets
 * dbPassword, postgres and root get defaultDbPassword, and any other name falls back to the base
 * class.
 */
package com.calvodex.log360.patchupdate;

import com.adventnet.persistence.DBUserCreator;

public class Log360DBUserCreator extends DBUserCreator {

	public static String dbUserName = "log360";
	public static String dbPassword = "<DB_PASSWORD>";
	public static String defaultDbPassword = "postgres";

	@Override
	protected String getPostgresUserName() {
		return dbUserName;
	}

	@Override
	protected String getPassword(String userName) {
		if (userName.equals(dbUserName)) {
			return dbPassword;
		} else if ("postgres".equals(userName) || "root".equals(userName)) {
			return defaultDbPassword;
		}
		return super.getPassword(userName);
	}
}
