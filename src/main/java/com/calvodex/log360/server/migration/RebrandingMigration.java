/*
 * Exports the rebranding settings of the default admin user and lists the favicon and product logo
 * files to copy with them. The two static path fields start at default images under the server's
 * webapps folder. getMigrationData overwrites them from the user's favicon_path and logo_path
 * columns, while getFileLists only reads them, so custom paths appear in the file list only when
 * it is called after getMigrationData. Because the fields are static, an overwrite stays for every
 * later call and every instance in the JVM.
 */
package com.calvodex.log360.server.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.log360.server.Log360Migration.Log360FileMigrationInterface;
import com.calvodex.log360.server.Log360Migration.Log360MigrationInterface;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RebrandingMigration implements Log360MigrationInterface, Log360FileMigrationInterface {

    private static Logger logger = Logger.getLogger(RebrandingMigration.class.getName());
    /**
     * Built once at class load from the server.home system property, for example
     * <server.home>/webapps/ads/images/favicon.ico.
     */
    private static String iconLogoPath  = System.getProperty("server.home")+ File.separator+"webapps"+File.separator+"ads"+File.separator+"images"+File.separator +"favicon.ico";
    private static String productLogoPath = System.getProperty("server.home") + File.separator+"webapps"+File.separator+"ads"+File.separator+"images"+File.separator+"log360-logo.png";

    @Override
    public boolean isModuleMigrationRequired() {
        return true;
    }

    @Override
    public JSONArray getFileLists() {
        // Each entry pairs the source path with an output file name and an OUTPUT_FILE tag:
        // ICON_LOGO for the favicon and PRODUCT_LOGO for the logo.
        JSONArray fileList = new JSONArray();
        try {
            JSONObject iconDetails = new JSONObject();
            iconDetails.put("FILE_NAME", iconLogoPath);
            iconDetails.put("ADDITIONAL_INFO",
                    new JSONObject()
                            .put("OUTPUT_FILE_NAME", "favicon.ico")
                            .put("OUTPUT_FILE", "ICON_LOGO")
            );
            fileList.put(iconDetails);

            JSONObject productLogoDetails = new JSONObject();
            productLogoDetails.put("FILE_NAME", productLogoPath);
            productLogoDetails.put("ADDITIONAL_INFO",
                    new JSONObject()
                            .put("OUTPUT_FILE_NAME", "log360-logo.png")
                            .put("OUTPUT_FILE", "PRODUCT_LOGO")
            );
            fileList.put(productLogoDetails);
        }catch (Exception e){
            logger.log(Level.SEVERE,"Exception Occurred in getting file migration data of rebranding settings",e);
        }
        return fileList;
    }

    @Override
    public JSONObject getMigrationData() {
        JSONObject rebrandingSettingsDetails = new JSONObject();
        // This lookup sits outside the try, so an exception here leaves the method instead of
        // being logged.
        Long userId = TechnicianUtil.getDefaultAdminuserId();
        try{
            JSONObject rebrandingSettings = new JSONObject();
            Criteria c = new Criteria(Column.getColumn("ADSPersonalizeSettings", "USER_ID"), userId, QueryConstants.EQUAL);
            DataObject dO = DBHandler.getPersistenceObject().get("ADSPersonalizeSettings", c);

            // With no settings row for this user, only a fixed default browser title is exported.
            if (!dO.isEmpty()) {

                Row row = dO.getFirstRow("ADSPersonalizeSettings");
                List<String> columns = row.getColumns();
                for (String col : columns) {
                    // Null columns are skipped. A null favicon or logo path keeps the current file
                    // path, and a null title exports no title at all.
                    if (row.get(col) != null) {
                        if (col.equalsIgnoreCase("browser_title")) {
                            String browserTitle = row.get(col).toString();
                            // A blank title is replaced by the default and stored under
                            // BROWSER_TITLE. A non-blank title is stored under the column's own
                            // name.
                            if (browserTitle.trim().isEmpty()) {
                                rebrandingSettings.put("BROWSER_TITLE", "CalvoDex Log360");
                            } else {
                                rebrandingSettings.put(col, row.get(col));
                            }
                        }else {
                            if (col.equalsIgnoreCase("favicon_path")) {
                                // The stored path is appended to the webapps ads folder; for
                                // example, images/custom.ico becomes
                                // <server.home>/webapps/ads/images/custom.ico. Only the file list
                                // sees this path, because it is not added to the exported data.
                                iconLogoPath = System.getProperty("server.home")+ File.separator+"webapps"+File.separator+"ads"+File.separator+Paths.get((String) row.get(col));
                            }else{
                                if(col.equalsIgnoreCase("logo_path")){
                                    // The logo path feeds the file list and is also exported as
                                    // PRODUCT_LOGO_PATH.
                                    productLogoPath = System.getProperty("server.home")+ File.separator+"webapps"+File.separator+"ads"+File.separator+Paths.get((String) row.get(col));
                                    rebrandingSettings.put("PRODUCT_LOGO_PATH",productLogoPath);
                                }
                            }
                        }
                    }
                }
            }else{
                rebrandingSettings.put("BROWSER_TITLE","CalvoDex Log360");
            }
            // The literal DATA key has the same text as MigrationConstants.DATA_KEY.
            rebrandingSettingsDetails.put("DATA", rebrandingSettings);
        }catch (Exception e){
            logger.log(Level.SEVERE,"Exception Occurred in getting migration data of rebranding settings",e);
        }
        return rebrandingSettingsDetails;
    }
}
