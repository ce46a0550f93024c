package com.calvodex.ads.fw.authentication;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A first-factor authenticator. The login filter fills in the request and the credentials the
 * user gave, then calls authenticate; on success loginName and domainName name the account.
 */
public abstract class ADSAuthenticator {

	/** The domain name of the accounts the product itself authenticates. */
	public static final String ADS_AUTHENTICATION = CommonUtil.getApplicationDomainName();

	protected static Logger logger = Logger.getLogger("ADSLogger");

	protected HttpServletRequest request;
	protected HttpSession session;
	protected String loginName;
	protected String password;
	protected String domainName;
	protected String serviceName = "System";
	protected DataObject accountDO;

	public void initialize(HttpServletRequest request, String loginName, String password, String domainName) {
		this.request = request;
		this.session = request.getSession(true);
		this.loginName = loginName;
		this.password = password;
		this.domainName = domainName == null || domainName.isEmpty() ? ADS_AUTHENTICATION : domainName;
	}

	/**
	 * True when the user is who they claim to be. A refusal throws LoginException with the i18n
	 * key of the reason.
	 */
	public abstract boolean authenticate() throws LoginException;

	public String getLoginName() {
		return loginName;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getServiceName() {
		return serviceName;
	}
}
