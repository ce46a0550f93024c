/*
 * Supplies the security framework with the session id cookie, read from the request under the
 * product's own cookie name, JSESSIONIDLOG360.
 */
package com.calvodex.log360.server.authentication;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.ZSecAuthenticationProviderImpl;

import javax.servlet.http.HttpServletRequest;

public class SecurityAuthenticationImpl extends ZSecAuthenticationProviderImpl {

	private static final String SESSION_ID_COOKIE_NAME = "JSESSIONIDLOG360";

    public String GET_IAM_COOKIE(HttpServletRequest request) {
		return SecurityUtil.getCookie(request, SESSION_ID_COOKIE_NAME);
	}
}
