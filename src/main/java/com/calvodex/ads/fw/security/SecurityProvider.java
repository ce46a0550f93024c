package com.calvodex.ads.fw.security;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.ThrottlesRule;

import javax.servlet.http.HttpServletRequest;

/**
 * Product hooks of the request security layer. A product subclass names the dynamic keys its
 * throttle rules count requests by.
 */
public class SecurityProvider {

	/**
	 * Returns the value a throttle rule's dynamic key stands for in this request, or null when the
	 * product defines no such key, in which case the request is counted by its client address.
	 */
	public String getDynamicThrottlesKey(HttpServletRequest request, ActionRule actionRule, ThrottlesRule throttlesRule, String keyName, ThrottlesRule.KeyType keyType) {
		return null;
	}
}
