/*
 * Builds and sends the periodic METrack upload through the ZCDataHandler callbacks. uploadData
 * first calls Tracker.updateTrackers. It then gathers one Vector of Properties records for each
 * report from METrackHandler, adds each under its form name to a single ApplicationData, and sends
 * everything in one METrack.updateMultiFormdData call using the handler's proxy settings.
 * getInstallationDetails sets the static leadProduct, and uploadData copies that value into every
 * integration history record. getInstallationDetails must therefore run before uploadData.
 */
package com.calvodex.log360.server.metrack;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.log360.server.util.Log360Util;
import com.me.tools.zcutil.ApplicationData;
import com.me.tools.zcutil.METrack;
import com.me.tools.zcutil.ZCDataHandler;

import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class METrackScheduler implements ZCDataHandler{
    
    private static Logger out = Logger.getLogger(METrackScheduler.class.getName());
    private static HashMap product_shortnames=new HashMap();
    /**
     * Set only by getInstallationDetails, which always leaves it non-null ("NA" when no lead
     * product is found); before that call it is null.
     */
    private static String leadProduct=null;
    
    static{
        product_shortnames.put("EventLog Analyzer","ELA");
        product_shortnames.put("ADAudit Plus","ADAP");
        
    }

    public void uploadODData(long ms) {
		
	}
    
    public void uploadData(){
		out.log(Level.INFO,"METrackScheduler started");
                Tracker.updateTrackers(); //update all usage count to this server's db
		ApplicationData appData = new ApplicationData();
		// All five fetches and the history loop come before any addRecords call in this block, so
		// an exception in any of them adds none of these five forms. The rest of the upload still
		// goes ahead.
		try {
                    Vector<Properties> data = METrackHandler.getIntegratedProductsData();
                    Vector<Properties> history_data=new Vector<Properties>();
                    Vector<Properties> license_data=METrackHandler.getLicenseDetails();
                    Vector<Properties> roboupdate_data = METrackHandler.getRoboUpdateData();
                    Vector<Properties> reports_data = METrackHandler.getReportsUsage();
                    // Each integrated-product record is mirrored into a history record with
                    // renamed keys plus the current lead product, so both lists have the same
                    // length. For example, three integrated products give three IntegrationHistory
                    // records.
                    for(Properties properties:data){
                        Properties historyProp=new Properties();
                        String product=(String)properties.get("INTEGRATED_PRODUCT");
                        String integ_status=(String)properties.get("STATUS_FIELD");
                        String version=(String)properties.get("VERSION");
                        historyProp.put("Integrated_Product",product);
                        historyProp.put("LeadProduct",leadProduct);
                        historyProp.put("Integ_Status",integ_status);
                        historyProp.put("Version",version);
                        history_data.add(historyProp);
                    }
                    // The integration records go out unchanged under inputintegration, next to the
                    // reshaped history copies.
                    appData.addRecords("inputintegration",data);
                    appData.addRecords("IntegrationHistory",history_data);
                    appData.addRecords("inputlicensedetails",license_data);
                    appData.addRecords("inputrumaudit",roboupdate_data);
                    appData.addRecords("inputReports",reports_data);
                    }catch(Exception ex){
                        out.info("Exception at uploadData : "+ex);
                    }
                // Compliance Report Start
                Vector<Properties> complianceScheduleData = METrackHandler.getScheduledComplianceEntries();
                // Empty results are skipped for most forms.
                if (complianceScheduleData.size() > 0) {
                    appData.addRecords("ScheduledCompliance", complianceScheduleData);
                }

                Vector<Properties> complianceViewData = METrackHandler.getComplianceEntries();
                if (complianceViewData.size() > 0) {
                    appData.addRecords("ViewedCompliance", complianceViewData);
                }

                Vector<Properties> complianceAnalyzerData = METrackHandler.getComplianceAnalyzerDetails();
                    // Unlike the sections around it, the analyzer details are added even when the
                    // result is empty; the same holds for domain details, MSSP integration and
                    // login details below.
                    appData.addRecords("ComplianceAnalyzerDetails", complianceAnalyzerData);

                Vector<Properties> domainData = METrackHandler.getDomainDetails();
                    appData.addRecords("DomainDetails", domainData);
                // Compliance Report End

                Vector<Properties> customComplianceData = METrackHandler.getCustomComplianceCount();
                if (customComplianceData.size() > 0) {
                    appData.addRecords("inputCustomCompliance", customComplianceData);
                }

                // Technician Management Report Start
                Vector<Properties> technicianManagementData = METrackHandler.getTechnicianManagementCount();
                if (technicianManagementData.size() > 0) {
                    appData.addRecords("TechnicianManagement", technicianManagementData);
                }
                // Technician Management Report End

                // Technician Aging Report Start
                Vector<Properties> technicianData = METrackHandler.getTechnicianCount();
                if (technicianData.size() > 0) {
                    appData.addRecords("TechnicianCount", technicianData);
                }
                // Technician Aging Report End

                // Device Allocation Report Start
                Vector<Properties> deviceAllocationData = METrackHandler.getDeviceAllocationEntries();
                if (deviceAllocationData.size() > 0) {
                    appData.addRecords("inputDeviceAllocation", deviceAllocationData);
                }
                // Device Allocation Report End

                // Dashboard Report Start
                Vector<Properties> dashboardTabData = METrackHandler.getDashboardTabData();
                if (dashboardTabData.size() > 0) {
                    appData.addRecords("Dashboard_Tabs",dashboardTabData);
                }

                Vector<Properties> dashboardWidgetData = METrackHandler.getDashboardWidgetData();
                if(dashboardWidgetData.size() > 0) {
                    appData.addRecords("Dashboard_Widgets", dashboardWidgetData);
                }
                // Dashboard Report End

                //MSSP Dash Integration Report Start
                Vector<Properties> msspData = METrackHandler.getMSSPIntegrationData();
                appData.addRecords("inputMSSPIntegrationDetails", msspData);
                // MSSP Dash Integration Report End

                // Login Details Report Start
                Vector<Properties> loginDetailsData = METrackHandler.getLoginDetailsWithRequestOrigin();
                appData.addRecords("LoginDetails", loginDetailsData);
                // Login Details Report End

                // Global Search Usage
                Vector<Properties> globalSearchUsageData = METrackHandler.getGlobalSearchUsageData();
                if(globalSearchUsageData.size()>0) {
                    appData.addRecords("GlobalSearchUsage", globalSearchUsageData);
                }
                // Global Search Usage End


                out.info("Uploading METrack data... (Add Records)"+appData.getAddRecords());
                out.info("Uploading METrack data... (Update Records)"+appData.getUpdateRecords());
		// This single call uploads every form gathered above.
		METrack.updateMultiFormdData(appData, METrackHandler.getProxySettings());
		
   }
    
    /**
     * Returns the build type, build locale, lead product and installed-product list, and stores
     * the lead product in the static field for later uploads.
     */
    public Properties getInstallationDetails(){
		out.info("Going to update installation details"); 
        Properties prop = new Properties();
        String installedProducts="NA";
        try{
            // getLeadProduct comes first in the try, so if it throws, BUILD_TYPE and BUILD_LOCALE
            // are also left out of the result.
            leadProduct = Log360Util.getLeadProduct();
            Properties productDetails = CommonUtil.getProductDetails();
            prop.put("BUILD_TYPE",productDetails.getProperty("product.build_type"));
            prop.put("BUILD_LOCALE",productDetails.getProperty("product.default_locale"));
        }catch(Exception e){
            out.log(Level.INFO,"Unable to fetch Leadproduct Info");
        }
        // Outside the try, so an exception from this call propagates to the caller, and the "NA"
        // set above is replaced by whatever this call returns.
        installedProducts=Log360Util.getInstalledProductInfo();
        // Falls back to "NA" both when the lookup threw and when it returned null.
        leadProduct = leadProduct ==null ? "NA":leadProduct;
        prop.put("LEADPRODUCT",leadProduct);
        prop.put("INSTALLED_PRODUCTS",installedProducts); 
        out.info("Installation props : "+prop);
        return prop;
    }
    
}
