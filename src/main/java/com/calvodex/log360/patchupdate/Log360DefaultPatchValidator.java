/*
 * Decides whether the patch may be installed and clears stale data before metadata is loaded.
 * allowProductUpgrade runs its checks in a fixed order: the product type, then a confirmation
 * dialog for an integrated companion product on older builds, then a database lookup of whether
 * the integration flag is enabled. Only if all three pass does it defer to the inherited check,
 * and each failure shows a message and returns false. loadMetaData first removes stale tables and
 * folders when the shared helper says so, and then loads the inherited metadata.
 */
package com.calvodex.log360.patchupdate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.update.XmlData;
import com.calvodex.log360.patchupdate.util.CommonUtil;
import com.calvodex.log360.patchupdate.util.ProductDetails;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class Log360DefaultPatchValidator extends CommonDefaultPatchValidator{

    private static final Logger LOGGER = Logger.getLogger(Log360DefaultPatchValidator.class.getName());

    protected boolean isPreviousPatchAppliedSucessfully() {
        return super.isPreviousPatchAppliedSucessfully();
    }

    @Override
    public boolean allowProductUpgrade(Connection con, XmlData xmlData) {
        // ProductDetails is a singleton, and its product type and build number drive the checks
        // below.
        ProductDetails details = ProductDetails.getInstance();
        // Any type other than STANDALONE stops here with an alert, before any dialog is shown or
        // any database query runs.
        if (!details.getProductType().equals(ProductDetails.PRODUCT_TYPE.STANDALONE)) {
            LOGGER.log(Level.INFO, "Cannot apply Log360 PPM for Log360 MSSP.");
            CommonUtil.showAlert("This Patch can only be applied on CalvoDex Log360");
            return false;
        }
        if (!componentCompatibilityCheck(details)) {
            return false;
        }
        // This runs after the compatibility dialog, so a user may already have confirmed that
        // dialog before an enabled integration blocks the patch.
        if (isIntegratedWithMSSP()) {
            return false;
        }
        // The inherited validation is reached only when all three local checks pass, and its
        // result is returned unchanged.
        return super.allowProductUpgrade(con, xmlData);
    }

    /**
     * Returns false only when the user declines the dialog. For example, at build 5400 with the
     * named product integrated, the dialog appears. At build 5458 or later, or without that
     * integration, the method returns true with no prompt.
     */
    private static boolean componentCompatibilityCheck(ProductDetails details) {
        String productName = "CalvoDex EventLog Analyzer";
        if (details.getBuildNumber() < 5458 && CommonUtil.isProductIntegrated(productName)) {
            String info = "Before applying this server pack, please ensure that " + productName + " is updated to the latest version for compatibility between products.";
            // The HTML wrapper formats the message for the dialog. Confirming it logs and falls
            // through to return true.
            String GUIMessage = "<div style=\"font-family:Dialog;font-size:12;font-weight:bold;\">" + info + "<br>" + " Do you want to continue installing?" + "<br></div>";
            if (!CommonUtil.showConfirmBox(GUIMessage)) {
                LOGGER.log(Level.INFO, "Reverting: User preference to stop the PPM process due to compatibility issues with product : {0}", productName);
                return false;
            } else {
                LOGGER.log(Level.INFO, "Continue installing");
            }
        }
        return true;
    }

    /**
     * Adds the user-facing alert around isMSSPIntegrated. A true result means the upgrade must be
     * refused.
     */
    private static boolean isIntegratedWithMSSP() {
        if (isMSSPIntegrated()) {
            String error = "Due to architectural changes, this service pack cannot be applied when Log360 is integrated with Log360 MSSP. Kindly contact support at support@helpdesk.example for upgrading the build to the latest.";
            LOGGER.info(error);
            CommonUtil.showAlert(error);
            return true;
        }
        return false;
    }

    protected void loadMetaData(){
        try {
            // Stale cleanup finishes before super.loadMetaData runs. Any exception from either
            // step is rethrown unchecked, so it aborts the caller instead of being logged and
            // ignored.
            if (CommonUtil.isStaleTableDeletionNeeded()) {
                long startTime = System.currentTimeMillis();
                CommonUtil.handleStaleTableDeletion();
                handleStaleFileDeletion();
                LOGGER.log(Level.INFO, "time Taken for stale table details deletion  : " + (System.currentTimeMillis() - startTime));
            }
            super.loadMetaData();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Empties the domainContent folder under the server path by deleting each entry inside it,
     * while keeping the folder itself.
     */
    private void handleStaleFileDeletion() {
        String tempFilePath, serverPath;
        // When server.home is unset, this falls back to the working directory with "bin" removed,
        // so /opt/app/bin becomes /opt/app/. When server.home is set, a separator is appended to
        // it instead.
        serverPath = System.getProperty("server.home") != null ? System.getProperty("server.home") + File.separator : System.getProperty("user.dir").replace("bin", "");
        tempFilePath = serverPath + "domainContent";
        File file = new File(tempFilePath);
        if(file.exists()) {
            for (File folder : file.listFiles()) {
                // A failure on one entry is logged, and the loop continues with the remaining
                // entries.
                try {
                    FileUtils.deleteDirectory(folder);
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, "Exxception occured :", e);
                }
            }
        }
    }

    /**
     * Returns false when the running install is itself the MSSP edition, when no matching row
     * exists, or when the query throws. A database error therefore never blocks the upgrade.
     * Otherwise the IS_ENABLED flag of the first matching feature decides the result.
     */
    private static boolean isMSSPIntegrated() {
        try {
            if (com.calvodex.ads.fw.util.CommonUtil.isMSSP()){
                return false;
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSProductDetails"));
            // The inner join keeps only product rows that have at least one feature row with the
            // same PRODUCT_ID.
            selectQuery.addJoin(new Join(Table.getTable("ADSProductDetails"), Table.getTable("ADSFeatures"), new String[] {"PRODUCT_ID"}, new String[] {"PRODUCT_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("ADSProductDetails", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ADSFeatures", "*"));
            // Both conditions must hold: the integrated product name equals this product's name,
            // and the feature is named MSSP_SUPPORT.
            Criteria criteria = new Criteria(Column.getColumn("ADSProductDetails", "INTEGRATED_PRODUCT_NAME"), com.calvodex.ads.fw.util.CommonUtil.getProductName(), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSFeatures", "FEATURE_NAME"), "MSSP_SUPPORT", QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            DataObject dataObject = DataAccess.get(selectQuery);
            if(dataObject.isEmpty()) return false;
            Row featureRow = dataObject.getFirstRow("ADSFeatures");
            return (Boolean) featureRow.get("IS_ENABLED");
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while checking MSSP integration", e);
        }
        return false;
    }

    private boolean checkADAPCompatibility(ProductDetails details){
        String productName = "CalvoDex ADAudit Plus";
        if(details.getBuildNumber() < 5315 && CommonUtil.isProductIntegrated(productName)){
            String info = "Please ensure that " + productName + " is upgraded to build 7200 or above before applying this service pack.";
            String GUIMessage = "<div style=\"font-family:Dialog;font-size:12;font-weight:bold;\">" + info + "<br>" + " Do you want to continue installing?" + "<br></div>";
            if(!CommonUtil.showConfirmBox(GUIMessage)){
                LOGGER.log(Level.INFO, "Reverting: User preference to stop the PPM process due to compatibility issues with product : {0}", productName);
                return false;
            } else {
                LOGGER.log(Level.INFO, "Continue installing");
            }
        }
        return true;
    }
}
