/*
 * Reads and saves the product-wide admin settings. getSettings turns the first ADSProductSettings
 * row into string values and adds the single shutdown, disk space threshold and keystore
 * encryption flags. updateSettings compares that snapshot with the request parameters to decide
 * which side effects to run: logger levels, the web.xml session timeout and the METrack schedule.
 * It writes every column that has a matching parameter back to the row. It then saves single
 * sign-out and single console changes, syncing subscribers only if one of them changed, and
 * reports the outcome through a STATUS message key.
 */
package com.calvodex.log360.server.admin;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.appspane.AppsPaneHandler;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.notifications.impl.FreeSpaceNotifier;
import com.calvodex.ads.fw.ssl.SSLImpl;
import com.calvodex.ads.fw.sso.cookie.SSOutHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.log360.server.metrack.METrackHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductHandler {
	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Each column value goes through String.valueOf, so a null column becomes the string "null"
	 * and numbers become text. On an exception the partly filled object is returned.
	 */
	public static JSONObject getSettings(HttpServletRequest request) {
		JSONObject productSettings = null;
		try {
			productSettings = new JSONObject();
			DataObject sharefolderDO = CommonUtil.getPersistence().get("ADSProductSettings", (Criteria) null);
			Row sfrow = sharefolderDO.getFirstRow("ADSProductSettings");
			List<String> columns = sfrow.getColumns();
			for(String col : columns) {
				productSettings.put(col, String.valueOf(sfrow.get(col)));
			}
			
			String singleStartupShutdown = CommonUtil.getProductParamValue("ENABLE_SINGLE_SHUTDOWN");
			productSettings.put("ENABLE_SINGLE_SHUTDOWN", singleStartupShutdown);
			
			productSettings.put("DISK_SPACE_ALERT", FreeSpaceNotifier.getTreshold());
			productSettings.put("KEYSTORE_ENCRYPTION",new SSLImpl().isKeystoreEncryptionEnabled());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return productSettings;
	}
	
	public static JSONObject updateSettings(HttpServletRequest request) {
		JSONObject result = new JSONObject();
		try {
			result.put("STATUS", "ads.admin.product_settings.successful_updated");
			// Old values are compared as strings against raw request parameters ignoring case; for
			// example, a stored LOG_LEVEL "DEBUG" and a parameter "debug" count as unchanged.
			JSONObject existingProductSettings = getSettings(null);
			String oldLogSettings = (String)existingProductSettings.get("LOG_LEVEL");
			if(!oldLogSettings.equalsIgnoreCase(request.getParameter("LOG_LEVEL"))) {
				//log level changed
				updateLoggerSettings(request);
			}
			String oldSessionTime =(String)existingProductSettings.get("SESSION_EXPIRY_TIME");
			if(!oldSessionTime.equalsIgnoreCase(request.getParameter("SESSION_EXPIRY_TIME"))) {
				new XMLHandler("web.xml").updateSessionSettings(request);
			}
			
			String oldMeTrack =(String)existingProductSettings.get("ENABLE_METRACK");
			if(!oldMeTrack.equalsIgnoreCase(request.getParameter("ENABLE_METRACK"))) {
				updateMeTrack(request);
			}
			
			// Applied on every call, not only on change; the parameter must parse as a long.
			FreeSpaceNotifier.updateDiskSpaceConfiguration(Long.parseLong(request.getParameter("DISK_SPACE_ALERT")));
			
			DataObject symParamDO = CommonUtil.getPersistence().get("ADSProductSettings", (Criteria) null);
			// Only columns with a non-null request parameter are overwritten, each converted to
			// the column's declared type.
			if(!symParamDO.isEmpty()) {
				Row symParamRow = symParamDO.getFirstRow("ADSProductSettings");
				List<String> columns = symParamRow.getColumns();
				for(String col : columns) {
					if(request.getParameter(col) != null) {
						symParamRow.set(col, MetaDataUtil.convert(request.getParameter(col), symParamRow.getColumnType(col)));					
					}
				}
				symParamDO.updateRow(symParamRow);
				CommonUtil.getPersistence().update(symParamDO);
			}
			
			String singleShutdown = request.getParameter("ENABLE_SINGLE_SHUTDOWN");
			Long productId = CommonUtil.getProductId();
			CommonUtil.setProductParamValue(productId.toString(), "ENABLE_SINGLE_SHUTDOWN", singleShutdown);
			
			String isSingleSignOutEnabled = request.getParameter("ENABLE_SINGLE_SIGNOUT");
			// Any value other than "true", ignoring case, counts as disabled.
			boolean singleSignOutEnabled = isSingleSignOutEnabled.equalsIgnoreCase("true");
			
			String isSingleConsoleEnabled = request.getParameter("ENABLE_SINGLE_CONSOLE");
			// The stored setting is reduced to "true" or "false", so null or any other string
			// compares as "false".
			String isSingleConsoleEnabledFromdb = "true".equalsIgnoreCase(CommonUtil.getCentralizedSettings("SINGLE_CONSOLE")) ? "true" : "false";
					
			boolean ssOutSaved = false;
			boolean consoleSaved = false;
			// Saves only when the requested state differs from the current one. A failed save
			// returns at once with its own status, which skips the single console step even though
			// the row update above is already committed.
			if(singleSignOutEnabled !=  SSOutHandler.isSSOutEnabled()){ //Is single Signout not same as saved state then update
				
				if(SSOutHandler.saveSSOut("SINGLE_SIGNOUT", isSingleSignOutEnabled)){
					ssOutSaved = true;
				}else{
					result.put("STATUS", "ads.admin.product_settings.single_sign_out_not_updated");
					return result;
				}
			}
			if(!isSingleConsoleEnabledFromdb.equalsIgnoreCase(isSingleConsoleEnabled)){
				if(AppsPaneHandler.saveSingleConsole(isSingleConsoleEnabled)){
					consoleSaved = true;
				}else{
					result.put("STATUS", "ads.admin.product_settings.single_console_not_updated");
					return result;
				}
			}
			
			// Subscribers are synced only if at least one of the two flags was saved. Entries
			// carrying an EXCEPTION key are returned under SYNC_STATUS, with a STATUS naming which
			// change failed to sync.
			if(ssOutSaved || consoleSaved){
				JSONArray syncResult = DBSynchronizer.syncWithSubscribers(new JSONObject());
				JSONArray failedDetails = new JSONArray();
				for(int i=0; i<syncResult.length(); i++) {
					JSONObject syncstatus = syncResult.getJSONObject(i);
					if(syncstatus.has("EXCEPTION")) {
						failedDetails.put(syncstatus);
					} 
				}
				if(failedDetails.length() > 0) {
					if(consoleSaved && ssOutSaved){
						result.put("STATUS", "ads.admin.product_settings.single_sign_out_and_single_console_sync_failure");
					}else if(ssOutSaved){
						result.put("STATUS", "ads.admin.product_settings.single_sign_out_sync_failure");
					}else{
						result.put("STATUS", "ads.admin.product_settings.single_console_sync_failure");
					}
					result.put("SYNC_STATUS", failedDetails);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// Replaces STATUS with the not-updated key; writes made earlier in this method remain
			// in place.
			result.put("STATUS", "ads.admin.product_settings.not_updated");
		}
		return result;
	}
	
	/**
	 * Maps LOG_LEVEL "DEBUG", in any case, to Level ALL and anything else to INFO, then applies
	 * that level to the three named loggers through LoggerUtil. Exceptions are logged and printed.
	 */
	public static void updateLoggerSettings(HttpServletRequest request) {
		logger.log(Level.INFO, "changing the logger level");
        List<String> loggerNames = new ArrayList();
        loggerNames.add("ADSLogger");
        loggerNames.add("ADSLayoutLogger");
        loggerNames.add("ADSDBSyncLogger");
        String logLevel = request.getParameter("LOG_LEVEL").equalsIgnoreCase("DEBUG") ? "ALL" : "INFO";
        try {
        	logger.log(Level.INFO, "LoggerNames are: " + loggerNames);
    		logger.log(Level.ALL, "LoggerNames are: " + loggerNames);
            if (loggerNames != null) {
                Level l = Level.parse(logLevel);
                int lsize = loggerNames.size();
                for (int i = 0; i < lsize; ++i) {
                    String loggerName = (String)loggerNames.get(i);
                    LoggerUtil.setLoggerLevel(loggerName, l, true);
                }
            }
        }
        catch (Exception exp) {
        	logger.log(Level.INFO, "Error while setting the log level");
            exp.printStackTrace();
        }
	}
	
	/**
	 * Enables the METrack schedule when ENABLE_METRACK is "true" ignoring case, otherwise disables
	 * it; failures are printed and swallowed.
	 */
	public static void updateMeTrack(HttpServletRequest request) {
		boolean enableMeTrack = request.getParameter("ENABLE_METRACK").equalsIgnoreCase("true") ? true : false;
		try {
			long sIDMETrack = PersistenceUtil.getIDByNameForSchedule("METrack");
			if(enableMeTrack) {
				METrackHandler.enableScheduler(sIDMETrack);
			}else {
				METrackHandler.disableScheduler(sIDMETrack);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the session timeout from web.xml into SESSION_EXPIRY_TIME. No criteria is set, so
	 * every ADSProductSettings row is updated; the value must parse as a long, and failures are
	 * logged.
	 */
	public static void updateDBSessionExpiry() {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("ADSProductSettings");
			updateQuery.setUpdateColumn("SESSION_EXPIRY_TIME", Long.valueOf(new XMLHandler("web.xml").getSessionSettings()));
			CommonUtil.getPersistenceLite().update(updateQuery);
		} catch (Exception e) {
			logger.log(Level.INFO, " Exception :: ", e);
		}
	}
}
