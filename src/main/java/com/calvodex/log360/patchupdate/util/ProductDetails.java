/*
 * Holds product settings behind a lazily created singleton: values from conf/product.conf and
 * conf/LeadProductInfo.properties under server.home, the active database and the patch arguments.
 * The constructor loads both files once. Getters read these in-memory Properties, and setters
 * change only memory. Build number and product type come from product.conf keys, and the patch
 * folder path combines the product home with the patchversion and context arguments.
 */
package com.calvodex.log360.patchupdate.util;

import com.calvodex.ads.fw.db.changedb.ChangeDBServer;
import com.calvodex.log360.patchupdate.handlers.FileHandler;

import java.io.File;
import java.util.Properties;

public class ProductDetails {
	private static ProductDetails instance = null;
	/**
	 * Built when the class loads, so server.home must already be set; StringBuilder rejects a null
	 * string.
	 */
	private static final String CURRENT_BUILDDETAILS = new StringBuilder(System.getProperty("server.home")).append(File.separator).append("conf").append(File.separator).append("product.conf").toString();
	
	private static final String LEAD_PRODUCT_FILENAME = new StringBuilder(System.getProperty("server.home")).append(File.separator).append("conf").append(File.separator).append("LeadProductInfo.properties").toString();

	private Properties localProperties = new Properties();

	private Properties patchArguments = new Properties();

	private Properties leadProperties = new Properties();

	public enum PRODUCT_TYPE {
		MSSP, STANDALONE
	};

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized ProductDetails getInstance() {
		if (ProductDetails.instance == null) {
			ProductDetails.instance = new ProductDetails();
		}
		return ProductDetails.instance;
	}

	private ProductDetails() {
		this.init();
	}

	private void init() {
		leadProperties.putAll(FileHandler.fileToProperties(LEAD_PRODUCT_FILENAME));
		localProperties.putAll(FileHandler.fileToProperties(CURRENT_BUILDDETAILS));
		try {
			// If the active database cannot be read, the error is printed, currentDB stays absent
			// and getCurrentDataBase returns null.
			localProperties.put("currentDB", ChangeDBServer.getActiveDB());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * product.home takes precedence over server.home; the result is null when neither is set.
	 */
	public static String getProductHome() {
		String productHome = System.getProperty("product.home");
		if(productHome == null) {
			productHome = System.getProperty("server.home");
		}
		return productHome;
	}

	/**
	 * Returns true or throws, never false; the exception message lists every loaded property.
	 */
	public boolean validate() throws Exception {
		if (localProperties.containsKey("product.processor_architecture")
				&& localProperties.containsKey("product.build_number")) {
			return true;
		} else {
			throw new Exception("Invalid Entries Found : " + this.toString());
		}
	}

	public void setBuildNumber(String buildnumber) {
		localProperties.setProperty("product.build_number", buildnumber);
	}

	public void setProductVersion(String version) {
		localProperties.setProperty("product.version", version);
	}

	public void commitChanges() {
	}

	/**
	 * STANDALONE reads product.build_number and MSSP reads product.mssp_base_buildnumber. A
	 * missing or non-numeric value makes parseInt throw NumberFormatException.
	 */
	public int getBuildNumber() {
		if (this.getProductType().equals(PRODUCT_TYPE.STANDALONE)) {
			return Integer.parseInt(localProperties.getProperty("product.build_number"));
		} else {
			return Integer.parseInt(localProperties.getProperty("product.mssp_base_buildnumber"));
		}
	}

	public Properties getPatchArguments() {
		return patchArguments;
	}

	public void setPatchArguments(Properties patchArguments) {
		// Merges into the existing arguments, so keys from earlier calls remain unless they are
		// overwritten.
		this.patchArguments.putAll(patchArguments);
	}

	public String getProductName() {
		return localProperties.getProperty("product.name");
	}

	public String getProductversion() {
		return localProperties.getProperty("product.version");
	}

	public PRODUCT_TYPE getProductType() {
		// An absent product.type means STANDALONE. Otherwise the value is upper-cased, so "mssp"
		// gives MSSP, and any other value makes valueOf throw IllegalArgumentException.
		if (localProperties.getProperty("product.type") == null) {
			return PRODUCT_TYPE.STANDALONE;
		} else {
			return PRODUCT_TYPE.valueOf(localProperties.getProperty("product.type").toUpperCase());
		}
	}
	
	public String getCurrentDataBase() {
		return localProperties.getProperty("currentDB"); 
	}

	public String getProcessor_architecture() {
		return localProperties.getProperty("product.processor_architecture");
	}
	
	public Boolean isLocalepresent() {
		return localProperties.containsKey("product.default_locale");
	}

	public String getDefaultLocale() {
		return localProperties.getProperty("product.default_locale");
	}

	@Override
	public String toString() {
		return localProperties.toString();
	}

	public String getPatchFilesLocation() {
		// For patchversion 1234 and context x, the result is <home>/Patch/1234/x; a missing
		// argument appears as the text null.
		return getProductHome() + File.separator + "Patch" + File.separator
				+ patchArguments.getProperty("patchversion") + File.separator + patchArguments.getProperty("context");
	}
	
	public String getProductLeadName() {
		return leadProperties.getProperty("LEAD_PRODUCT");
	}
}
