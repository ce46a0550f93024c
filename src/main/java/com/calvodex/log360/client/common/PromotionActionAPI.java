/*
 * Maps the pName request parameter to the name of a promotion view, falling back to
 * adapProductPromotion.
 */
package com.calvodex.log360.client.common;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PromotionActionAPI {
	/**
	 * Volatile with the double-checked lock in getInstance, so racing threads share a single
	 * instance.
	 */
	private static volatile PromotionActionAPI instance = null;


	private PromotionActionAPI() {
	}


	public static PromotionActionAPI getInstance() {
		if (instance == null) {
			synchronized (PromotionActionAPI.class) {
				if (instance == null) {
					instance = new PromotionActionAPI();
				}
			}
		}
		return instance;
	}


	/**
	 * Three known pName values each select their own view; matching is exact and case-sensitive,
	 * so a value in other case or with extra spaces gets the default.
	 */
	public String unspecified(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String forward;
		String pName = request.getParameter("pName");
		// A missing parameter falls through to the default promotion
		switch (pName == null ? "" : pName) {
			case "EventLog Analyzer":
				forward = "elaProductPromotion";
				break;
			case "DataSecurity Plus":
				forward = "dspProductPromotion";
				break;
			case "ADAudit Plus":
				forward = "adapProductPromotion";
				break;
			default:
				forward = "adapProductPromotion";

		}

		return forward;
	}

}
