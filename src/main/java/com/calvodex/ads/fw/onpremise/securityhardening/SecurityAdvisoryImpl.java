package com.calvodex.ads.fw.onpremise.securityhardening;

import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.zoho.me.security.alert.bean.SecurityAlertDataHandler;
import com.zoho.me.security.alert.common.AlertCommonData;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Data handler of the security advisory contact form (data_handler in conf/secalt.properties).
 */
public class SecurityAdvisoryImpl implements SecurityAlertDataHandler {

	public AlertCommonData getCommanData() {
		return new AlertCommonData(CommonUtil.getProductName());
	}

	/**
	 * Only a logged-in administrator may update the contact details.
	 */
	public boolean allowUserToUpdate(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		Object authObject = session != null ? session.getAttribute("AUTH_OBJECT") : null;
		return authObject instanceof AuthObject && ((AuthObject) authObject).isAdmin();
	}
}
