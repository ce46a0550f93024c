/*
 * Wraps the shared pre-processor's preInstall: a parent result of 1 passes through, any other
 * result becomes 9, and a non-null inherited error_string is shown as an alert afterwards.
 */
package com.calvodex.log360.patchupdate.mssp;

import com.calvodex.log360.patchupdate.CommonDefaultPreProcessor;
import com.calvodex.log360.patchupdate.util.CommonUtil;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * Pre-processor for Log360 MSSP patch installation.
 */

public class Log360MSSPDefaultPreProcessor extends CommonDefaultPreProcessor {

	private static final Logger LOGGER= Logger.getLogger(Log360MSSPDefaultPreProcessor.class.getName());

	
	@Override
	public int preInstall(Properties props) {
		int result;
		LOGGER.info("Log360MSSPDefaultPreProcessor preInstall invoked");
		try {
			result = super.preInstall(props);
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
			// Checked in finally, so the alert also appears when the parent call throws.
			if(error_string != null)
			{
				CommonUtil.showAlert(error_string);
			}
		}
	}
}
