/*
 * Launches the database-change console after pointing java.security.properties, through
 * java.additional.properties, at the path in the TLS_LEGACY_FILE environment variable.
 */
package com.calvodex.log360.server.db.changedb;

import com.calvodex.ads.fw.db.changedb.ChangeDBServerConsoleGUI;

public class Log360ChangeDBHandler {
	public static void main(String args[]) throws Exception {
		System.setProperty("java.additional.properties", "-Djava.security.properties=" + System.getenv("TLS_LEGACY_FILE"));
		ChangeDBServerConsoleGUI.main(args);
	}
}
