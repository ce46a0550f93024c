/*
 * Vetoes a startup step on MSSP deployments: canExecute returns false when CommonUtil.isMSSP()
 * reports one, otherwise true, and ignores its parameters.
 */
package com.calvodex.log360.server.process;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.startup.process.ExecutionDecider;

import java.util.Properties;

public class Log360ProcessInfoDecider implements ExecutionDecider {

	public boolean canExecute(Properties additionalParams) {

		if (CommonUtil.isMSSP()) {
			return false;
		}

		return true;
	}
}
