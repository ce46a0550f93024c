/*
 * Runs checks before a patch is applied and reports a failed patch. preInstall validates the build
 * details loaded once in the static block and applies the patch arguments. It then requires a
 * build between MIN_BUILD_NUMBER and MAX_BUILD_NUMBER with no server file in use, may rewrite the
 * PostgreSQL connection URL, and finally terminates the tray icon Java process. Each failure
 * returns 9 with its text left in error_string for getErrorMsg, and success returns 1. preRevert
 * opens a failure page that carries the old build number and the patch version.
 */
package com.calvodex.log360.patchupdate;

import com.adventnet.persistence.DefaultPreProcessor;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.log360.patchupdate.handlers.FileHandler;
import com.calvodex.log360.patchupdate.util.ProductDetails;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommonDefaultPreProcessor extends DefaultPreProcessor {

    private static final Logger LOGGER = Logger.getLogger(CommonDefaultPreProcessor.class.getName());

    /**
     * Set on every preInstall failure path before 9 is returned; on an exception it takes the
     * exception message, which can itself be null.
     */
    protected String error_string = null;//No I18N
    private final int MIN_BUILD_NUMBER = 5500;
    private final int MAX_BUILD_NUMBER = 5569;
    private static final String PPM_FAILURE_URL = "https://www.vendor-portal.example/log-management/service-pack-failure.html?";//No I18N

    public static ProductDetails details = null;

    static {
        // Defaults server.home to the working directory before ProductDetails is loaded;
        // killTrayIconProcess later builds the product home path from this property.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", System.getProperty("user.dir"));
            LOGGER.info("Value for server.home is null. Setting user.dir value =" + System.getProperty("user.dir"));//No I18N
        }

        details = ProductDetails.getInstance();
    }

    @Override
    public int preInstall(Properties properties) {
        try {
            // Checks run in this order: build details, then build range and file use, then the URL
            // rewrite, then the tray process, and the first failure stops the rest.
            if(!details.validate()) {
                error_string = "Unable to upgrade due to missing/invalid build details. Please contact our support team for further assistance";//No I18N
                return 9;
            }

            details.setPatchArguments(properties);

            LOGGER.info("Build Details : " + details.toString());//NO I18N

        } catch (Exception exp) {
            exp.printStackTrace();
            error_string = exp.getMessage();
            return 9;
        }

        if(validateExistingBuildDetails(details, properties)) {
            return 9;
        }

        try {
            // The URL rewrite applies only to builds up to 5555 whose configuration has
            // StartDBServer true and DBName postgres; any exception here, including a missing
            // DBName, fails the install with a fixed message.
            if (details.getBuildNumber() <= 5555 && Boolean.parseBoolean(PersistenceInitializer.getConfigurationValue("StartDBServer"))
                    && PersistenceInitializer.getConfigurationValue("DBName").equals("postgres")) {//No I18N
                editDBParamsFile();
            }
        } catch (Exception e) {
            error_string = "Unable to update database_params.conf in LOG360, Kindly contact support";
            return 9;
        }
        // Runs only after every check passes, and its own errors are printed without changing the
        // return value of 1.
        killTrayIconProcess();
        return 1;
    }

    private void killTrayIconProcess() {
        LOGGER.log(Level.INFO, "killTrayIconJavaProcess method invoked.");//No I18N
        String productHome;
        File serverHomeDirectory = new File(System.getProperty("server.home"));
        productHome = serverHomeDirectory.getAbsolutePath();
        // Removes the first \bin\ plus the next two characters, so a server.home of C:\Prod\bin\..
        // gives C:\Prod.
        productHome = productHome.replaceFirst("\\\\bin\\\\..", "");
        try {
            // Terminates java.exe processes whose command line names the tray icon handler and
            // whose executable lies under the product home; backslashes are doubled because WQL
            // string literals treat a backslash as an escape, so C:\Prod becomes C:\\Prod.
            String[] cmdScript = {
                    "WMIC",
                    "/LOCALE:MS_409",
                    "PROCESS",
                    "where",
                    "(NAME='java.exe' AND commandline like '%com.calvodex.ads.startup.trayicon.TrayIconHandler%'" +
                            " AND ExecutablePath LIKE '" + productHome.replaceAll("\\\\","\\\\\\\\") + "%')",
                    "call",
                    "terminate"//No I18N
            };
            ProcessBuilder pb = new ProcessBuilder(cmdScript);
            Process process = pb.start();
            try (BufferedReader inStreamReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                process.getOutputStream().close();
                StringBuilder output = new StringBuilder();
                String s;
                // Output is read to end of stream before waitFor, so a full pipe cannot stall the
                // child.
                while ((s = inStreamReader.readLine()) != null) {
                    output.append(s);
                }
                process.waitFor();

                LOGGER.log(Level.INFO, "wmic ouput  " + output);//No I18N
            } finally {
                process.destroy();
                process.getErrorStream().close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void editDBParamsFile() throws IOException {
        LOGGER.log(Level.INFO, "Inside CommonDefaultPreProcessor.editDBParamsFile()");
        // The file is read as Java properties and written back with store, which rewrites every
        // entry under a comment and timestamp header, so the original comments and ordering are
        // lost.
        File databaseParamsFile = new File(PersistenceInitializer.getDBParamsFilePath());
        try(FileInputStream fileInputStream = new FileInputStream(databaseParamsFile)) {
            LOGGER.log(Level.INFO, "Going to add additional params in database_param.conf");
            Properties dbProps = new Properties();
            dbProps.load(fileInputStream);

            String existingUrl = dbProps.getProperty("url");//No I18N
            String url = existingUrl +
                    (existingUrl.contains("ssl=false") ? "" : ((!existingUrl.contains("?") ? "?" : "&") + "ssl=false"))//No I18N
                    + (existingUrl.contains("sslmode=disable") ? "" : "&sslmode=disable");//No I18N
            dbProps.setProperty("url", url);//No I18N

            try(FileOutputStream fileOutputStream = new FileOutputStream(databaseParamsFile)) {
                dbProps.store(fileOutputStream, "Updated database_param.conf");
                LOGGER.log(Level.INFO, "Additional params added in database_param.conf");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while updating database_params in LOG360", e);
            throw e;
        }
        LOGGER.log(Level.INFO, "CommonDefaultPreProcessor.editDBParamsFile() ended");
    }

    /**
     * Returns true on failure. Build 5530 with no server file in use goes on to
     * validateDatabaseStatus; 5570 fails with the standalone or the MSSP message, depending on
     * product type; -1 means the build number could not be read.
     */
    private boolean validateExistingBuildDetails(ProductDetails details, Properties properties) {
        int buildNumber = details.getBuildNumber();
        boolean errorflag = true;
        ProductDetails.PRODUCT_TYPE productType = details.getProductType();
        if (buildNumber == -1) {
            error_string = "Unable to determine the build number.";//NO I18N
        } else {
            if (buildNumber >= MIN_BUILD_NUMBER && buildNumber <= MAX_BUILD_NUMBER) {
                if(FileHandler.checkISServerFileInuse()) {
                    error_string = "Please ensure that all the processes related to Log360 has been stopped, and then proceed.";//No i18N
                }
                else {
                    errorflag = false;
                }
            } else {
                if(productType.equals(ProductDetails.PRODUCT_TYPE.STANDALONE)) {
                    error_string = "This Log360 PPM upgrade is applicable over Log360 5500-5569 versions. Contact Log360 Support for further details";//NO I18N
                }
                else {
                    error_string = "This Log360 MSSP PPM upgrade is applicable over Log360 MSSP 4000 version. Contact Log360 MSSP Support for further details";//NO I18N
                }
            }
        }

        if(!errorflag) {
            errorflag = validateDatabaseStatus(details, properties);
        }

        return errorflag;
    }

    private boolean validateDatabaseStatus(ProductDetails details, Properties properties) {
        return false;
    }
    @Override
    public int preRevert(Properties p) {

        StringBuilder clientURL = new StringBuilder(PPM_FAILURE_URL);
        clientURL.append("OldBuildNumber=").append(ProductDetails.getInstance().getBuildNumber()).append("&patchversion=").append(p.getProperty("patchversion"));

        try {
            // rundll32 with url.dll's FileProtocolHandler hands the URL to the Windows default
            // handler. The process is started but not awaited, and any failure is only logged, so
            // preRevert returns 1 either way.
            ProcessBuilder processBuilder = new ProcessBuilder("rundll32", "url.dll", "FileProtocolHandler",clientURL.toString());//No I18N
            processBuilder.start();
        } catch (Exception e) {
            LOGGER.info("exception while reporting failure");
        }

        return 1;
    }

    @Override
    public String getErrorMsg() {
        return error_string;
    }

    @Override
    public Object[] getFilesToModify() {
        return null;
    }

    @Override
    public boolean isFilesToBeBackedUp() {
        return true;
    }
}
