package com.calvodex.ads.fw.feedback;

import com.calvodex.ads.fw.util.CommonUtil;

/**
 * State of the in-product feedback prompt.
 */
public class FeedbackUtil {

	/**
	 * The FEEDBACK_STATUS product param, or NA when it was never set.
	 */
	public static String getFeedbackTrackingStatus() {
		String status = CommonUtil.getProductParamValue("FEEDBACK_STATUS");
		return status != null ? status : "NA";
	}
}
