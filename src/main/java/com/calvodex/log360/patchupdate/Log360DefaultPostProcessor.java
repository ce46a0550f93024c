/*
 * Runs the product-specific steps around the inherited patch post-processing. preInstall maps the
 * inherited result to 1 on success or 9 on failure. The database steps run after the inherited
 * ones: they set component flags by locale, apply the ADAP activation flag taken from a system
 * property set during install, and, below build 5538, update credentials and mail settings. The
 * file steps follow the inherited file changes and are gated by build number: a JRE upgrade and
 * wrapper settings, Japanese resource edits, restoring ES scripts to the shared ES folder, and a
 * single-EXE file swap followed by removal of its staging folder. preRevert undoes the JRE folder
 * rename for builds below 5530.
 */
package com.calvodex.log360.patchupdate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.log360.patchupdate.handlers.FileHandler;
import com.calvodex.log360.patchupdate.util.ESJREUpdater;
import com.calvodex.log360.patchupdate.util.ProductDetails;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class Log360DefaultPostProcessor extends CommonDefaultPostProcessor {

    private static final Logger LOGGER = Logger.getLogger(Log360DefaultPostProcessor.class.getName());

    @Override
    public int preInstall(Properties properties)
    {
        // The call only makes sure the singleton exists before the inherited preInstall runs, and
        // its return value is unused.
        ProductDetails.getInstance();
        // Any inherited result other than 1 is reported as 9, so the inherited status value itself
        // is not passed on.
        if (super.preInstall(properties) != 1) {
            return 9;
        }
        return 1;
    }

    /**
     * Does nothing, so no product-specific changes happen before the database upgrade.
     */
    @Override
    public void preUpgradeDBChanges(ProductDetails details) throws Exception
    {

    }

    @Override
    public void postUpgradeDBChanges(ProductDetails details) throws Exception
    {
        super.postUpgradeDBChanges(details);
        disableComponents();
        handleADAPVisibility();
        // For example, build 5520 runs both updates, while build 5538 or later skips them.
        if (details.getBuildNumber() < 5538) {
            updateCredentialLinkName();
            updateMailSettingsGrantType();
        }
    }

    @Override
    public void postUpgradeFileChanges(ProductDetails details) throws Exception
    {
        super.postUpgradeFileChanges(details);
        // These gates read the inherited buildNumber field rather than details.getBuildNumber().
        if (buildNumber < 5530) {

            // Builds below 5530 get both the JRE upgrade and the extra JVM argument. preRevert in
            // both processors restores the JRE folder name for the same build range.
            upgradeESJre();

            List<String> argList = new ArrayList<>();
            // Points the JVM's java.security.properties at conf/jre/enableLegacyTLS.security, with
            // each path separator written as a wrapper token.
            argList.add("-Djava.security.properties=..%WRAPPER_FILE_SEPARATOR%conf%WRAPPER_FILE_SEPARATOR%jre%WRAPPER_FILE_SEPARATOR%enableLegacyTLS.security");
            FileHandler.addAdditionalWrapperParams(argList);
        }
        if (buildNumber < 5570) {
            // A LinkedHashMap is used so these wrapper keys are handed on in insertion order.
            HashMap<String, String> newTaskKeys = new LinkedHashMap<>();
            newTaskKeys.put("wrapper.event.jvm_stopped.command.argv.1", "..\\bin\\zip_script.bat");
            newTaskKeys.put("wrapper.event.jvm_stopped.command.block", "TRUE");
            newTaskKeys.put("wrapper.event.jvm_stopped.command.block.timeout", "60");
            newTaskKeys.put("wrapper.event.jvm_stopped.command.loglevel", "DEBUG");
            newTaskKeys.put("wrapper.event.jvm_stopped.command.privileges.enable", "ALL");
            FileHandler.handleWrapperFilechanges(null, newTaskKeys, false);
        }
        updateJapaneseChanges();
        handleFileChanges_5502(details);
        FileHandler.handleCommonESActions(FileHandler.CommonESActions.DELETE_ES_FROM_LOG360);
        // This must run before removeSingleEXEFiles, which deletes the single_exe folder that this
        // step copies from.
        cspSingleExeChanges(details);
        removeSingleEXEFiles();
        handleFileChanges_5555(details);
    }

    /**
     * For each relative path, creates any missing parent folders under the destination and then
     * copies the file, overwriting an existing one. A failure, including a missing source file, is
     * logged and the loop continues. For example, bin/initES.sh is copied from <home>/ES to
     * <home>/../elasticsearch/ES.
     */
    private void copyFiles(String[] filesFips, Path source, Path destination) {
        for(String file: filesFips) {
            try {
                LOGGER.info("Copying " + file + " to " + destination);
                Files.createDirectories(destination.resolve(file).getParent());
                Files.copy(source.resolve(file), destination.resolve(file), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Failed to copy " + file + e.getMessage(), e);
            }
        }
    }

    /**
     * Below inherited build 5538, copies the whole PostInstall/ES/bin folder from the patch files
     * into <server.home>/../elasticsearch/ES/bin. If server.home is unset, "." is used as the
     * base.
     */
    private void handleFileChanges_5555(ProductDetails details) throws Exception {
        if (buildNumber < 5538) {
            LOGGER.log(Level.INFO, "Copying setESPermission scripts to common ES ");
            String prefixPath = File.separator + "ES" + File.separator + "bin";
            FileHandler.copyDirectory(new File(details.getPatchFilesLocation() + File.separator + "PostInstall" + prefixPath), new File( System.getProperty("server.home", ".") + File.separator + ".." + File.separator + "elasticsearch" + prefixPath));
        }
    }

    /**
     * Reads the locale from conf/product.conf, and edits files only when product.default_locale is
     * exactly ja_JP.
     */
    private void updateJapaneseChanges() {
        String serverHome = System.getProperty("server.home");
        String conf = serverHome + File.separator + "conf" + File.separator;
        Properties buildProperties = FileHandler.fileToProperties(conf + "product.conf");
        if (buildProperties.containsKey("product.default_locale") && buildProperties.getProperty("product.default_locale").equals("ja_JP")) {
            Path path = Paths.get(serverHome + File.separator + "webapps" + File.separator + "ads" + File.separator + "webclient"+ File.separator + "index.html");
            // Every match of "progress-status" in index.html becomes "progress-status jp".
            changeFileContent(path, "progress-status", "progress-status jp");

            path = Paths.get(conf + "ProcessInfo.xml");
            HashMap<String, String> map = new HashMap<>();
            map.put("ela.png", "ela_ja_JP.png");
            map.put("startupmsgs.txt", "startupmsgs_ja_JP.txt");
            map.put("splash.png", "splash_ja_JP.png");
            // Swaps the image and startup message file names in ProcessInfo.xml for their ja_JP
            // variants.
            changeFileContent(path, map);
        }
    }

    /**
     * Restoration happens only at build 5500 or above, and lower builds are left untouched.
     */
    private void handleFileChanges_5502(ProductDetails details) {
        if (details.getBuildNumber() >= 5500) {
            restoreESSHFiles_5502(details);
        }
    }

    private void restoreESSHFiles_5502(ProductDetails details) {
        LOGGER.info("Restoring sh files in common ES");
        String serverHome = System.getProperty("server.home", ".");
        Path localES = Paths.get(serverHome + File.separator + "ES");
        // The common ES folder sits beside the server home. For example, a server.home of
        // /opt/app/server gives /opt/app/server/../elasticsearch/ES.
        Path commonES = Paths.get(serverHome + File.separator + ".." + File.separator + "elasticsearch" + File.separator + "ES");
        String[] shFiles = {
                "bin" + File.separator + "elasticsearch.in.sh",
                "bin" + File.separator + "prerequisite.sh",
                "bin" + File.separator + "initES.sh"
        };
        copyFiles(shFiles, localES, commonES);
    }

    private void changeFileContent(Path path, String value, String replacement) {
        HashMap<String, String> map = new HashMap<>();
        map.put(value, replacement);
        changeFileContent(path, map);
    }

    /**
     * Reads the whole file as UTF-8, applies each pair with String.replaceAll, and writes the
     * result back once. Keys act as regular expressions, and the HashMap gives the pairs no fixed
     * order. A missing or unreadable file is logged and left unchanged.
     */
    private void changeFileContent(Path path, HashMap<String, String> changeSet) {
        try{
            Charset charset = StandardCharsets.UTF_8;
            String content = new String(Files.readAllBytes(path), charset);
            for(Map.Entry<String, String> entry: changeSet.entrySet()) {
                String value = entry.getKey();
                String replacement = entry.getValue();
                content = content.replaceAll(value, replacement);
            }
            Files.write(path, content.getBytes(charset));
        }
        catch(Exception e) {
            LOGGER.info("Error in replacing file content: " + e.toString());
        }
    }

    /**
     * Takes the locale from a JVM system property, unlike updateJapaneseChanges, which reads
     * product.conf. For ja_JP in any letter case, rows tagged ERP or ADMP get IS_PRIMARY_PRODUCT
     * set to false, all saved in a single update. Errors are only logged.
     */
    private void disableComponents() {
        try {
            String locale = System.getProperty("product.default_locale");
            if (locale != null && locale.equalsIgnoreCase("ja_JP")) {
                String[] componentTags = {"ERP", "ADMP"};
                Criteria criteria = new Criteria(Column.getColumn("ADSProducts", "TAG_NAME"), componentTags, QueryConstants.IN);
                DataObject dataObject = DataAccess.get("ADSProducts", criteria);
                LOGGER.info("Disabling components - DataObject: " + dataObject);
                if (!dataObject.isEmpty()) {
                    Iterator<Row> ite = dataObject.getRows("ADSProducts");
                    while (ite.hasNext()) {
                        Row row = ite.next();
                        row.set("IS_PRIMARY_PRODUCT", Boolean.valueOf(false));
                        dataObject.updateRow(row);
                    }
                    DataAccess.update(dataObject);
                }
            }
        } catch (Exception e) {
            LOGGER.info("Exception while disabling components: " + e.toString());
        }
    }

    /**
     * Reads ADAP_ACTIVATION_STATUS, which the pre-processor's installPatch sets. Only the value
     * "false", in any case, clears IS_ACTIVATED on the first ADAP row. A value of "true" or a
     * missing property leaves the flag as it was found.
     */
    private void handleADAPVisibility() {
        try {
            String isAdapActive = System.getProperty("ADAP_ACTIVATION_STATUS");
            Criteria criteria = new Criteria(Column.getColumn("ADSProductInfos", "INSTALLATION_PRODUCT_NAME"), "ADAP", QueryConstants.EQUAL, false);
            DataObject dataObject = DataAccess.get("ADSProductInfos", criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSProductInfos");
                if("false".equalsIgnoreCase(isAdapActive)){
                    row.set("IS_ACTIVATED", false);
                }
                dataObject.updateRow(row);
            }
            DataAccess.update(dataObject);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while updating ADAP Visibility", e);
        }
    }


    /**
     * Deletes productHome/single_exe and everything beneath it. The folder is no longer needed
     * once cspSingleExeChanges has run.
     */
    private static void removeSingleEXEFiles() throws IOException {
        LOGGER.log(Level.INFO, "Entering removeSingleEXEFiles");
        String source = productHome + File.separator + "single_exe";
        File srcDir = new File(source);
        FileUtils.deleteDirectory(srcDir);
        LOGGER.log(Level.INFO, "removed Single Exe files copied for Single Exe behaviour in PPM package");
    }


    private void cspSingleExeChanges(ProductDetails details) throws IOException {
        // The match ignores case, and only a match copies the csp subfolder.
        if ("Cloud Security Plus".equalsIgnoreCase(details.getProductLeadName())) {
           LOGGER.log(Level.INFO, " Handling file changes for CSP single EXE build");
           replaceSingleEXEFileChanges("csp");
        } else {
           LOGGER.log(Level.INFO, " File changes for single EXE not required");
        }
    }

    /**
     * Copies the contents of single_exe/<tag> over productHome, replacing files with the same
     * names. Nothing happens if that folder is absent.
     */
    private void replaceSingleEXEFileChanges(String leadProductTagName) throws IOException {
        LOGGER.log(Level.INFO, "Entering replaceSingleEXEFileChanges");
        String source = productHome + File.separator +  "single_exe" + File.separator + leadProductTagName;
        File srcDir = new File(source);
        if(srcDir.exists()) {
            String destination = productHome;
            File destDir = new File(destination);
            FileUtils.copyDirectory(srcDir, destDir);
            LOGGER.log(Level.INFO, "Replaced Single Exe files for product : {0}", leadProductTagName);
        }
    }

    /**
     * Points the ES JRE updater at the 32-bit and 64-bit JRE zips in productHome and sets the
     * cacerts copy flag to "true".
     */
    private void upgradeESJre() throws Exception {
        Properties jreProp = new Properties();
        jreProp.put("ZIP_PATH_32", productHome + File.separator + "jre_32.zip");
        jreProp.put("ZIP_PATH_64", productHome + File.separator + "jre_64.zip");
        jreProp.put("COPY_SMARTCARD_CACERTS", "true");
        ESJREUpdater.updateJre(true, jreProp);
    }

    @Override
    public int preRevert(Properties properties){
        ProductDetails details = ProductDetails.getInstance();
        if (details.getBuildNumber() < 5530) {
            ESJREUpdater.revertJREFolderName();
        }
        return 1;
    }
}
