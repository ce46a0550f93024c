/*
 * Runs product-specific preparation before the inherited framework start. On a cold start it
 * regenerates the secret keys. After a product upgrade it clears the DB sync logs and refreshes
 * the security advisory properties. Failures in key regeneration and log clearance are logged and
 * do not stop the framework from starting.
 */
package com.calvodex.log360.server.service;

import com.calvodex.ads.fw.dbsync.DBSyncLogClearance;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.service.ADSFService;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;
import com.calvodex.log360.server.util.Log360Util;

import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Log360ADSFService extends ADSFService {
	private static Logger out=Logger.getLogger(Log360ADSFService.class.getName());
	@Override
	public void start() throws Exception {
		// preADSFService must finish first, so keys are regenerated and upgrade cleanup is done
		// before super.start runs.
		preADSFService();
		super.start();
	}
	
	public void preADSFService() {
		try {
            ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
            if(dataProvider.isColdStart()) {
                dataProvider.regenerateADSSecretKeys();
            }
        } catch(Exception e) {
            out.log(Level.SEVERE,"Exception occurred in while regenerateADSSecretKeys",e);
        }

        if(CommonUtil.isProductUpgraded()) {
            try {
                // The file path is initialised before the clearance task runs, which is executed
                // synchronously here with a null argument.
                DBSyncLogHandler.initializeFilePath();
                out.log(Level.INFO,"Initiating DB Sync log clearance");
                new DBSyncLogClearance().executeTask(null);
            } catch(Exception e) {
                out.log(Level.INFO,"Exception occurred in postProductUpgradeAction - {0}",e);
            }

            // Runs after every upgrade, so an existing secalt.properties gets its build info
            // refreshed rather than rewritten.
            CommonService.addSecurityAdvisoryProps();

            HashSet<String> filesToBeRemoved = new HashSet<>();
            CommonUtil.getProductParamValue("PRODUCT_BUILD_NO");

            if(!filesToBeRemoved.isEmpty()) {
                Log360Util.removePPMPatchFiles(filesToBeRemoved);
            }
        }
	}
}
