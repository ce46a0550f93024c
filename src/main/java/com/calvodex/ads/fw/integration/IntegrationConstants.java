package com.calvodex.ads.fw.integration;

/**
 * Names shared by the integration settings classes.
 */
public interface IntegrationConstants {
	/** Product param naming the class told about every integration change. */
	String CHANGE_LISTENER_PARAM = "INTEGRATION_SETTINGS_CHANGE_LISTENER_IMPL";
	/** The product details table: one row per product that has connection settings. */
	String PRODUCT_DETAILS_TABLE = "ADSProductDetails";
}
