/*
 * Guards every web request. The login and logout URLs are answered directly. Any other request
 * needs a user, found in the session, from single sign-on, or as a call of an integrated product;
 * without one it passes only if its path is public. A found user's credential is set for the rest
 * of the chain and cleared afterwards. completeLogin is shared by form, smartcard and single
 * sign-on logins: it checks the user, refuses when a second factor is wanted, renews the session
 * id, and records the session rows that logout later closes.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.authentication.impl.ADSAuthDefaultImpl;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.security.FrameworkImplConfig;
import com.calvodex.ads.fw.sso.cookie.CookieSSOAuthenticator;
import com.calvodex.ads.fw.sso.cookie.SSOutHandler;
import com.calvodex.ads.fw.sso.cookie.Ticket;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOAuthenticator;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * The web login. /j_security_check logs in with j_username, j_password and domainName (the
 * product's own accounts when absent), or with the client certificate when authType is
 * smartcard; /SSOutAction.do logs out. A request without a login is logged in from a single
 * sign-on ticket (cookie ADSSSOTICKET) or an NTLM Authorization header when it carries one;
 * calls of integrated products are taken from the hosts they are integrated on;
 * otherwise only the public URLs (init parameter publicUrls, URL prefixes) are served, other
 * pages are sent to the login page (init parameter loginPage) and API calls get 401. Each
 * request of a logged-in user runs with the user's credential. The authenticators and the login
 * steps are the product's classes of framework_impl.properties. Each login is recorded in
 * AaaAccSession (ACCOUNT_ID, OPENTIME, CLOSETIME) and AaaAccHttpSession (SESSION_ID, SSO_ID).
 */
public class ADSAuthenticationFilter implements Filter {

	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * The public URLs are those of the publicUrls init parameter plus the login page. An entry
	 * ending in / covers every path under it; any other entry must match exactly.
	 */
	private final List<String> publicUrls = new ArrayList<>();
	/**
	 * This default is replaced by the loginPage init parameter when one is given.
	 */
	private String loginPage = "/Login.do";

	@Override
	public void init(FilterConfig filterConfig) {
		// The parameter is comma separated, with blanks and surrounding spaces dropped, so "/a/,
		// ,/b.do" gives /a/ and /b.do.
		String urls = filterConfig.getInitParameter("publicUrls");
		if (urls != null) {
			for (String url : urls.split(",")) {
				if (!url.trim().isEmpty()) {
					publicUrls.add(url.trim());
				}
			}
		}
		if (filterConfig.getInitParameter("loginPage") != null) {
			loginPage = filterConfig.getInitParameter("loginPage");
		}
		// The login page is always public; otherwise a request for it without a login would be
		// redirected to itself again.
		publicUrls.add(loginPage);
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		// The URI is context relative: with context /app, /app/j_security_check gives
		// /j_security_check. Login and logout never reach the chain.
		String uri = request.getRequestURI().substring(request.getContextPath().length());
		if (uri.equals("/j_security_check")) {
			login(request, response);
			return;
		}
		if (uri.equals("/SSOutAction.do")) {
			logout(request, response);
			return;
		}
		// The path matched against the public URLs is built from the servlet path and path info,
		// not from the URI.
		String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
		AuthObject authObject = getAuthObject(request);
		// Single sign-on and product callers are tried only for non-public paths, so public pages
		// never log anyone in.
		if (authObject == null && !isPublic(path)) {
			authObject = singleSignOn(request);
		}
		if (authObject == null && !isPublic(path)) {
			authObject = getProductCaller(request);
		}
		// With no user, public paths go on without a credential, REST API and servlet calls get a
		// 401 JSON answer, and pages are redirected to the login page.
		if (authObject == null) {
			if (isPublic(path)) {
				chain.doFilter(request, response);
			} else if (uri.startsWith("/RestAPI/") || uri.startsWith("/servlet/")) {
				writeStatus(response, HttpServletResponse.SC_UNAUTHORIZED, "eSTATUS", "ads.login.common.error.session_expired");
			} else {
				response.sendRedirect(request.getContextPath() + loginPage);
			}
			return;
		}
		// The credential lasts only for this request; the finally clears it even when the chain
		// throws.
		AuthUtil.setUserCredential(getCredential(authObject));
		try {
			chain.doFilter(request, response);
		} finally {
			AuthUtil.setUserCredential(null);
		}
	}

	private boolean isPublic(String uri) {
		for (String url : publicUrls) {
			// For example, entry /images/ admits /images/a.png, while entry /Login.do admits only
			// /Login.do itself.
			if (uri.equals(url) || (url.endsWith("/") && uri.startsWith(url))) {
				return true;
			}
		}
		return false;
	}

	private static AuthObject getAuthObject(HttpServletRequest request) {
		// getSession(false) looks for a login without creating a session.
		HttpSession session = request.getSession(false);
		return session == null ? null : (AuthObject) session.getAttribute("AUTH_OBJECT");
	}

	private static Credential getCredential(AuthObject authObject) {
		return new Credential(authObject.getUserId(), null, null, null, null, authObject.getUserName(), "System", null, null, null, null, authObject.getDomainName());
	}

	private void login(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ADSAuthenticator authenticator;
		// authType smartcard picks authenticator.smartcard; any other value, or none, picks
		// authenticator.default.
		if ("smartcard".equalsIgnoreCase(request.getParameter("authType"))) {
			authenticator = FrameworkImplConfig.newInstance("authenticator.smartcard", ADSAuthenticator.class);
		} else {
			authenticator = FrameworkImplConfig.newInstance("authenticator.default", ADSDefaultAuthenticator.class);
		}
		authenticator.initialize(request, request.getParameter("j_username"), request.getParameter("j_password"), request.getParameter("domainName"));
		try {
			// A false result, or a LoginException from completeLogin, ends in a 401 JSON answer
			// whose eSTATUS is the exception's message key.
			if (!authenticator.authenticate()) {
				throw new LoginException("ads.login.common.error.invalid_credentials");
			}
			completeLogin(request, authenticator.getLoginName(), authenticator.getServiceName(), authenticator.getDomainName());
			// The redirect to /Home.do happens only after completeLogin has found AUTH_OBJECT in
			// the session.
			response.sendRedirect(request.getContextPath() + "/Home.do");
		} catch (LoginException e) {
			logger.log(Level.INFO, "Login of {0} refused: {1}", new Object[] { authenticator.getLoginName(), e.getMessage() });
			writeStatus(response, HttpServletResponse.SC_UNAUTHORIZED, "eSTATUS", e.getMessage());
		}
	}

	/**
	 * A login from the request's single sign-on ticket or NTLM header, or null.
	 */
	private static AuthObject singleSignOn(HttpServletRequest request) {
		// Only LoginException is caught. A ticket whose account completeLogin refuses therefore
		// ends the attempt without NTLM being tried.
		try {
			Cookie[] cookies = request.getCookies();
			for (int i = 0; cookies != null && i < cookies.length; i++) {
				// Each ticket cookie is tried in turn; one that does not parse, or whose account
				// is not valid, is skipped.
				if (CookieSSOAuthenticator.TICKET_COOKIE.equals(cookies[i].getName())) {
					Ticket ticket = Ticket.parse(cookies[i].getValue());
					if (ticket != null) {
						CookieSSOAuthenticator authenticator = FrameworkImplConfig.newInstance("authenticator.sso", CookieSSOAuthenticator.class);
						authenticator.init(ticket);
						if (authenticator.isValidAccount()) {
							// The login name and service come from the ticket, and the domain
							// comes from the authenticator.
							return completeLogin(request, authenticator.getTicket().loginName, authenticator.getTicket().serviceName, authenticator.getDomainName());
						}
					}
				}
			}
			String header = request.getHeader("Authorization");
			if (header != null && header.startsWith("NTLM ")) {
				NTLMSSOAuthenticator authenticator = FrameworkImplConfig.newInstance("authenticator.ntlm", NTLMSSOAuthenticator.class);
				// No user name, password or domain is passed; the authenticator gets only the
				// request.
				authenticator.initialize(request, null, null, null);
				if (authenticator.authenticate()) {
					return completeLogin(request, authenticator.getLoginName(), authenticator.getServiceName(), authenticator.getDomainName());
				}
			}
		} catch (LoginException e) {
			logger.log(Level.INFO, "Single sign-on refused: {0}", e.getMessage());
		}
		return null;
	}

	/**
	 * A call of an integrated product (RestAPI sends its PRODUCT_NAME) from the host the product
	 * is integrated on runs as the user it names (userName of isProductUser) or the default admin,
	 * without a session.
	 */
	private static AuthObject getProductCaller(HttpServletRequest request) {
		// An absent or unknown PRODUCT_NAME (null id), or this product's own name, is not a
		// product call.
		String productName = request.getParameter("PRODUCT_NAME");
		Long productId = productName == null ? null : CommonUtil.getProductId(productName);
		if (productId == null || productId.equals(CommonUtil.getProductId())) {
			return null;
		}
		try {
			String host = CommonUtil.getADSProductDetails(productName).optString("HOST", null);
			InetAddress caller = InetAddress.getByName(request.getRemoteAddr());
			boolean fromProductHost = false;
			// Every address of the product's HOST is compared with the caller's address. A
			// loopback caller also counts when HOST is this machine. With no HOST there are no
			// addresses, so nothing matches.
			for (InetAddress address : host == null ? new InetAddress[0] : InetAddress.getAllByName(host)) {
				fromProductHost |= address.equals(caller) || (caller.isLoopbackAddress() && CommonUtil.isSameHost(host));
			}
			if (!fromProductHost) {
				return null;
			}
			// The caller names its user only with isProductUser=true and a userName; otherwise the
			// admin user is used. That user must have an AaaLogin in the domain
			// ADSAuthenticator.ADS_AUTHENTICATION, or null is returned.
			String userName = "true".equalsIgnoreCase(request.getParameter("isProductUser")) && request.getParameter("userName") != null
					? request.getParameter("userName") : TechnicianUtil.getAdminUserName();
			DataObject login = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), ADSAuthenticator.ADS_AUTHENTICATION, QueryConstants.EQUAL)));
			// The AuthObject is built from the login id alone and is not put in a session, so each
			// product call is checked again.
			return login.isEmpty() ? null : new AuthObject((Long) login.getFirstRow("AaaLogin").get("LOGIN_ID"));
		} catch (Exception e) {
			// A failed lookup of the host, the product details or the login is logged, and the
			// request is treated as no product call.
			logger.log(Level.INFO, "Call of product {0} not taken: {1}", new Object[] { productName, e.getMessage() });
			return null;
		}
	}

	/**
	 * The steps after the first factor: the user must be one the product lets in, a second factor
	 * must not be wanted (no second-factor authenticator is served here), then the user is put in
	 * a new session.
	 */
	static AuthObject completeLogin(HttpServletRequest request, String loginName, String serviceName, String domainName) throws LoginException {
		ADSAuthDefaultImpl impl = ADSAuthDefaultImpl.getInstance();
		// The product's check of the user comes first, so an unknown account is refused before any
		// two-factor setting is read.
		if (!impl.isValidUser(loginName, domainName)) {
			throw new LoginException("ads.login.common.error.no_such_account");
		}
		try {
			// When two-factor authentication is on and the user has any enabled second-factor
			// authenticator, the login is refused, since no second step is offered here.
			if (ADSTwoFactorHandler.isTwoFactorAuthEnabled()
					&& !impl.getAuthenticatorsList(ADSAuthenticatorUtil.SECOND_FACTOR_AUTH, ADSTwoFactorHandler.getEnabledTFAAuthenticators(), loginName, domainName).isEmpty()) {
				throw new LoginException("ads.login.tfa.second_factor_not_available");
			}
		} catch (LoginException e) {
			// A refusal from the check passes through unchanged; any other failure to read the
			// settings also refuses the login.
			throw e;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to read the two-factor settings", e);
			throw new LoginException("ads.login.tfa.second_factor_not_available");
		}
		// An existing session gets a new id before the user is put in it, so the id used before
		// the login does not hold the login.
		if (request.getSession(false) != null) {
			request.changeSessionId();
		}
		// The AUTH_OBJECT read next comes from the session after createUserPrincipal; if none is
		// there, the login is refused.
		DataObject accountDO = impl.createUserPrincipal(request, loginName, serviceName, domainName);
		AuthObject authObject = getAuthObject(request);
		if (authObject == null) {
			throw new LoginException("ads.login.common.error.no_such_account");
		}
		// Recording failures are only logged, so a login still succeeds when its session rows are
		// not written.
		recordSession(request.getSession(), accountDO);
		return authObject;
	}

	private static void recordSession(HttpSession session, DataObject accountDO) {
		try {
			// The account is found through the principal's login id. A login with no AaaAccount
			// row is not recorded and gets no ADS_SESSION_ID.
			Object loginId = accountDO.getFirstRow("AaaLogin").get("LOGIN_ID");
			DataObject account = DataAccess.get("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			if (account.isEmpty()) {
				return;
			}
			DataObject dataObject = new WritableDataObject();
			Row accountSession = new Row("AaaAccSession");
			accountSession.set("ACCOUNT_ID", account.getFirstRow("AaaAccount").get("ACCOUNT_ID"));
			accountSession.set("OPENTIME", System.currentTimeMillis());
			// A CLOSETIME of 0 marks the session as open until logout sets it.
			accountSession.set("CLOSETIME", 0L);
			dataObject.addRow(accountSession);
			Row httpSession = new Row("AaaAccHttpSession");
			// The HTTP session row refers to the new AaaAccSession row by its SESSION_ID and
			// stores the servlet session id as SSO_ID. Both rows are added in one call.
			httpSession.set("SESSION_ID", accountSession.get("SESSION_ID"));
			httpSession.set("SSO_ID", session.getId());
			dataObject.addRow(httpSession);
			DataAccess.add(dataObject);
			session.setAttribute("JSESSIONIDSSO", session.getId());
			// Logout reads ADS_SESSION_ID to find this row and set its CLOSETIME.
			session.setAttribute("ADS_SESSION_ID", accountSession.get("SESSION_ID"));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to record the login session", e);
		}
	}

	/**
	 * Ends the session and closes its AaaAccSession row; with single sign-out the single sign-on
	 * ticket ends too.
	 */
	private void logout(HttpServletRequest request, HttpServletResponse response) throws IOException {
		HttpSession session = request.getSession(false);
		if (session != null) {
			// Without ADS_SESSION_ID, only the servlet session is ended.
			Object sessionId = session.getAttribute("ADS_SESSION_ID");
			try {
				if (sessionId != null) {
					DataObject accountSession = DataAccess.get("AaaAccSession", new Criteria(Column.getColumn("AaaAccSession", "SESSION_ID"), sessionId, QueryConstants.EQUAL));
					if (!accountSession.isEmpty()) {
						Row row = accountSession.getFirstRow("AaaAccSession");
						row.set("CLOSETIME", System.currentTimeMillis());
						accountSession.updateRow(row);
						DataAccess.update(accountSession);
					}
				}
			} catch (Exception e) {
				// A failure to close the row is logged and does not stop the session from being
				// invalidated.
				logger.log(Level.WARNING, "Unable to close the login session", e);
			}
			session.invalidate();
		}
		// With single sign-out, the ticket cookie is replaced by an empty one with max age 0 and
		// path /, which deletes it. The redirect to the login page follows whether or not a
		// session existed.
		if (SSOutHandler.isSSOutEnabled()) {
			Cookie ticket = new Cookie(CookieSSOAuthenticator.TICKET_COOKIE, "");
			ticket.setMaxAge(0);
			ticket.setPath("/");
			response.addCookie(ticket);
		}
		response.sendRedirect(request.getContextPath() + loginPage);
	}

	/**
	 * Writes a one-key JSON body, for example {"eSTATUS":
	 * "ads.login.common.error.session_expired"} with status 401.
	 */
	private static void writeStatus(HttpServletResponse response, int status, String key, String message) throws IOException {
		response.setStatus(status);
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(new JSONObject().put(key, message).toString());
	}
}
