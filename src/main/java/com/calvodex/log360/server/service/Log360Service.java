/*
 * Log360 service that extends the common lifecycle. In order, start runs cold-start setup, METrack
 * activation, failed-upgrade reporting, the jump-to status listener, all enabled reverse proxy
 * servers and remote node file updates. handleColdStart adds one product-specific step after the
 * inherited setup.
 */
package com.calvodex.log360.server.service;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.metrack.METrackHandler;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.util.BonitasUpload;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.log360.client.admin.IntegrationSettingsAPI;
import com.me.tools.zcutil.METrack;
import com.zoho.za.dae.escluster.nodehandler.NodeUpgradeFileHandler;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

public class Log360Service extends CommonService {
	@Override
	public void create(DataObject arg0) throws Exception {
	}

	@Override
	public void destroy() throws Exception {
	}

	/**
	 * The steps share one try block, so an exception in any step skips all later ones. It is
	 * logged and not rethrown, so service startup itself does not fail.
	 */
	@Override
	public void start() throws Exception {
		try {
			handleColdStart();
			activateMETrack();
			updatePPMFailure();
			JumpToHandler.initProductStatusListener();
			ReverseProxyHandler.startAllEnabledServers();
            initiateRemoteNodesFileUpdate();
		} catch (Exception e) {
			logger.log(Level.SEVERE, " Exception while starting Log360Service :: ", e);
		}
	}

	@Override
	public void handleColdStart() throws UnknownHostException {
		super.handleColdStart();
		if (PersistenceInitializer.isColdStart()) {
			Long elaProductId = CommonUtil.getProductId("CalvoDex EventLog Analyzer");
			if(CommonUtil.isProductIntegrated(elaProductId) && IntegrationSettingsAPI.isServerDistributed(elaProductId)) {
				logger.log(Level.INFO, "Cold start: removing integration of already installed distributed ELA");
				IntegrationSettingsAPI.removeProductFromIntegration(elaProductId, false);
			}
		}
	}
	
	/**
	 * METrack's scheduler runs only when the previous upgrade failed and its details carry a
	 * BUILD_NO whose logs are not yet uploaded. The has check comes first because org.json's
	 * getLong throws when the key is missing.
	 */
	public void updatePPMFailure() {
    	String productName = CommonUtil.getProductName();
    	if(RoboUpdateUtil.isPreviousUpgradeFailed(productName)) {
    		JSONObject failedDetails = RoboUpdateUtil.getFailedUpdateDetails(productName);
    		if(failedDetails.has("BUILD_NO") && !BonitasUpload.isLogsUploaded(failedDetails.getLong("BUILD_NO"))) {
    			METrack.ZCScheduler(METrackHandler.getProxySettings());
    		}
    	}
    }

    /**
     * Builds relative paths with the platform separator, for example "bin/setESPermission.sh" on
     * Unix, along with the .bat variant. It queues one request for both files and executes it
     * immediately.
     */
    private void initiateRemoteNodesFileUpdate() {
        String setESPermissionScriptWithoutExtension = "bin" + File.separator + "setESPermission";
        List<String> filesToBeUpdated = new ArrayList<>(Arrays.asList(setESPermissionScriptWithoutExtension + ".bat", setESPermissionScriptWithoutExtension + ".sh"));

        NodeUpgradeFileHandler nodeUpgradeFileHandler = new NodeUpgradeFileHandler();
        nodeUpgradeFileHandler.addNodeUpgradeRequest(filesToBeUpdated, false, 5538);
        nodeUpgradeFileHandler.executeNodeUpgradeRequests();
    }
	
}
