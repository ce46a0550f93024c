package com.calvodex.ads.fw.dashboard.errorhandling;

/**
 * Base of the classes that build the error component a dashboard widget shows in place of its
 * data. A subclass has one method per error, named after it, taking the error parameters
 * (RESOURCE_BUNDLE, PRODUCT_ID, ...) as a JSONObject and returning the component.
 */
public abstract class ADSLayoutErrorHandler {
}
