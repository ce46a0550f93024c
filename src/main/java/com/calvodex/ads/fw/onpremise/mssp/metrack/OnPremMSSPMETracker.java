/*
 * Hands out one lazily created shared tracker through double-checked locking on a volatile field;
 * its click-tracking method takes the request and response but returns without doing anything.
 */
package com.calvodex.ads.fw.onpremise.mssp.metrack;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OnPremMSSPMETracker
{

	private static volatile OnPremMSSPMETracker instance = null;

	public static OnPremMSSPMETracker getInstance()
	{
		if (instance == null)
		{
			synchronized (OnPremMSSPMETracker.class)
			{
				if (instance == null)
				{
					instance = new OnPremMSSPMETracker();
				}
			}
		}
		return instance;
	}

	public void trackClick(HttpServletRequest request, HttpServletResponse response)
	{
		return;
	}
}
