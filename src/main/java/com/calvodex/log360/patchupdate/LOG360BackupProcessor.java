/*
 * Prepares the backup step of an update. preInstall first makes sure the RUM params file names a
 * file cipher class and a salt key. Then, when CommonUtil asks for it, it deletes stale tables
 * with the database started just for that work, and only then hands control to
 * BackupProcessor.preInstall. A failure in stale table handling escapes as a RuntimeException and
 * stops the call before the base step, while a cipher failure is only logged.
 */
package com.calvodex.log360.patchupdate;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.calvodex.ads.fw.roboupdate.RoboUpdateFileUtil;
import com.calvodex.ads.fw.roboupdate.process.BackupProcessor;
import com.calvodex.log360.patchupdate.util.CommonUtil;

import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LOG360BackupProcessor extends BackupProcessor {
	
	/**
	 * Logs under BackupProcessor's logger name, not under this class's name.
	 */
	private Logger logger = Logger.getLogger(BackupProcessor.class.getName());

	@Override
	public Properties preInstall(String version, String buildNo , String ppmLocation) {
		logger.log(Level.INFO, "LOG360BackupProcessor preInstall : "+version+" : " + buildNo +" : " + ppmLocation);
		storeSecurityCipher();
		if(CommonUtil.isStaleTableDeletionNeeded()) {
			handleStaleTables();
		}
		return super.preInstall(version, buildNo, ppmLocation);
	}

    private void handleStaleTables() {
        try {
            PersistenceInitializer.initializeDB(Paths.get(UpdateManagerUtil.getHomeDirectory(), "conf").toString());
            CommonUtil.handleStaleTableDeletion();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // The database is stopped even when deletion fails; if stopDB also throws, its
            // exception replaces the earlier one.
            try {
                PersistenceInitializer.stopDB();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
	
	private void storeSecurityCipher() {
		try {
		    JSONObject rumParams = RoboUpdateFileUtil.getRUMParamsFromFile();
		    // Only missing keys are added, so values already in the file are kept.
		    if(!rumParams.has("FILE_ENDECRYPT_CLASS")) {
                rumParams.put("FILE_ENDECRYPT_CLASS", "com.calvodex.ads.fw.security.AES128BlockCipher");
            }
            if(!rumParams.has("RU_ENCRYPT_DECRYPT")) {
                rumParams.put("RU_ENCRYPT_DECRYPT", "ADS_ENDECRYPT_SALT");
            }
            RoboUpdateFileUtil.updateRUMParamsToFile(rumParams);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in storeSecurityCipher : "+e.getMessage(), e);
		}
	}
}
