/*
 * Adds MSSP-specific steps to the shared post-processor. preInstall maps the parent's result to 1
 * or 9 and shows any pending error_string as an alert. DB changes before the upgrade are skipped.
 * After the upgrade, the parent's DB and file work runs first, then extra steps run only on older
 * builds.
 */
package com.calvodex.log360.patchupdate.mssp;

import com.calvodex.log360.patchupdate.CommonDefaultPostProcessor;
import com.calvodex.log360.patchupdate.handlers.FileHandler;
import com.calvodex.log360.patchupdate.util.CommonUtil;
import com.calvodex.log360.patchupdate.util.ProductDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Post-processor for Log360 MSSP file changes and DB changes.
 */

public class Log360MSSPDefaultPostProcessor extends CommonDefaultPostProcessor {

	private static final Logger LOGGER= Logger.getLogger(Log360MSSPDefaultPostProcessor.class.getName());

	
	@Override
	public int preInstall(Properties props) {
		int result;
		LOGGER.info("Log360MSSPDefaultPostProcessor preInstall invoked");
		try {
			result = super.preInstall(props);
			// Any parent result other than 1 is returned as 9; for example, 0 becomes 9.
			if(result == 1)
			{
				return 1;
			}
			else
			{
				return 9;
			}
		}
		finally
		{
			// The finally block runs after the return value is chosen and also when the parent
			// throws, so a set error_string is always alerted.
			if (error_string != null) {
				CommonUtil.showAlert(error_string);
			}
		}
	}

	// No DB changes are needed before the upgrade
	@Override
	public void preUpgradeDBChanges(ProductDetails productInfo) {
	}

	@Override
	public void postUpgradeDBChanges(ProductDetails productInfo)throws Exception {
		super.postUpgradeDBChanges(productInfo);

		// Runs only below build 5538: 5530 gets both updates, while 5538 gets neither.
		if(productInfo.getBuildNumber() < 5538) {
			updateCredentialLinkName();
			updateMailSettingsGrantType();
		}
	}

	@Override
	public void postUpgradeFileChanges(ProductDetails productInfo) throws Exception {
		super.postUpgradeFileChanges(productInfo);

		// Reads the inherited buildNumber field, not productInfo. Below build 5530 a
		// java.security.properties JVM argument is added to the wrapper parameters.
		if(buildNumber < 5530)
		{
			List<String> argList= new ArrayList<>();
			argList.add("-Djava.security.properties=..%WRAPPER_FILE_SEPARATOR%conf%WRAPPER_FILE_SEPARATOR%jre%WRAPPER_FILE_SEPARATOR%enableLegacyTLS.security");
			FileHandler.addAdditionalWrapperParams(argList);
		}
	}
}
