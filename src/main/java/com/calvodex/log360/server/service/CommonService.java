/*
 * Service lifecycle base whose create, destroy and start do nothing, while stop shuts down
 * METrack. Subclasses call the helpers from their own start. handleColdStart runs one-time setup
 * only on a cold start. activateMETrack launches METrack on its own thread.
 * addSecurityAdvisoryProps writes or refreshes the security advisory configuration. The static
 * logger is shared with subclasses, which log through it directly.
 */
package com.calvodex.log360.server.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.db.backup.AutoBackupHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.integration.IntegrationHandler;
import com.calvodex.ads.fw.metrack.METrackHandler;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityAdvisoryHandler;
import com.calvodex.log360.server.admin.ProductHandler;
import com.calvodex.log360.server.util.Log360Util;
import com.me.tools.zcutil.METrack;
import com.zoho.me.security.alert.common.SecurityAlertContact;
import com.zoho.mickey.tools.ChangePassword;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class CommonService implements Service {
    public static final Logger logger = Logger.getLogger(CommonService.class.getName());

    @Override
    public void create(DataObject dataObject) throws Exception {

    }

    @Override
    public void destroy() throws Exception {

    }

    @Override
    public void start() throws Exception {

    }

    /**
     * Uses the same proxy settings that activateMETrack passes in, so threads started with that
     * configuration are shut down.
     */
    @Override
    public void stop() throws Exception {
        // To kill the METrack threads if any is present while shutdown.
        METrack.shutdown(METrackHandler.getProxySettings());
    }

    /**
     * Does nothing unless the persistence layer reports a cold start. If getLocalHost throws
     * UnknownHostException, that exception propagates and every step after the password change is
     * skipped.
     */
    public void handleColdStart() throws UnknownHostException {
        if(PersistenceInitializer.isColdStart()) {
            // The super-user password is rotated only when DBName is exactly "postgres" and
            // StartDBServer equals "true" in any letter case.
            if (PersistenceInitializer.getConfigurationValue("DBName").equals("postgres")
                    && PersistenceInitializer.getConfigurationValue("StartDBServer").equalsIgnoreCase("true")) {
                updateDBSuperUserPassword();
            }
            String hostName = InetAddress.getLocalHost().getHostName();
            IntegrationHandler.updateProductHost(hostName);
            DBSyncModulesContainer.publishExistingData();
            // Shift binds tighter than OR, so this is (1 << 1) | 1 = 2 | 1 = 3.
            AutoBackupHandler.setBackupAdminStatus(1 << 1 | 1);
            try {
                logger.log(Level.INFO, " Cleaning temp directory");
                // The relative path resolves against the process working directory. cleanDirectory
                // deletes the contents but keeps the directory. A failure here is logged and setup
                // continues.
                FileUtils.cleanDirectory(new File("../temp"));
            } catch (Exception e){
                logger.log(Level.INFO, " Exception while cleaning temp directory");
            }
            ProductHandler.updateDBSessionExpiry();
            addSecurityAdvisoryProps();
        }
    }

    /**
     * Starts METrack on a new, unnamed, non-joined thread and returns immediately.
     */
    public void activateMETrack(){
        logger.log(Level.INFO, "METrack started");
        String serverHome = new File(System.getProperty("server.home")).getAbsolutePath();
        // The regex matches a literal backslash, "bin", a backslash and then any two characters.
        // For example, "C:\app\bin\.." becomes "C:\app\conf" here and "C:\app" on the next line.
        // Paths with forward slashes are left unchanged.
        String confDir = serverHome.replaceFirst("\\\\bin\\\\..","\\\\conf");
        String homeDir = serverHome.replaceFirst("\\\\bin\\\\..","");
        METrack me = new METrack(confDir, homeDir, "mickeylite", null, null, true, METrackHandler.getProxySettings());
        Thread metrack = new Thread(me);
        metrack.start();
    }

    /**
     * Skipped entirely when the product locale's country is JP. On the first run it writes default
     * properties. On later runs it keeps the existing file and refreshes build info instead.
     * SecurityAlertContact is initialised in both cases.
     */
    public static void addSecurityAdvisoryProps() {
        if (!"JP".equals(I18NUtil.getProductLocale().getCountry())) {
            String configFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "secalt.properties";
            if (!new File(configFile).exists()) {
                // try-with-resources closes the stream even if store fails. A null comment still
                // leaves Properties.store writing its timestamp header line.
                try (OutputStream file = new FileOutputStream(configFile)) {
                    Properties prop = new Properties();
                    prop.setProperty("email_verification_max_period", "7");
                    prop.setProperty("update_required", "false");
                    prop.setProperty("data_handler", "com.calvodex.log360.server.admin.Log360SecurityAdvisory");
                    prop.store(file, null);
                } catch (Exception exp) {
                    logger.log(Level.SEVERE, "Exception during security advisory props initialize: ", exp);
                }
            } else {
                // Falls back to ".." when server.home is unset.
                UpdateManagerUtil.setHomeDirectory(System.getProperty("server.home", ".."));
                SecurityAdvisoryHandler.updateBuildInfo();
            }
            new SecurityAlertContact().init(true);
        }
    }

    /**
     * Reads the current password, generates a random one and changes it through the database
     * adapter for the "postgres" user. Any failure is logged and swallowed, so cold-start setup
     * continues.
     */
    private void updateDBSuperUserPassword() {
        try {
            String oldPassword = Log360Util.getSuperUserPassword();
            String superUserPassword = PersistenceUtil.generateRandomPassword();
            logger.log(Level.INFO,"Going to change Super user password");
            ChangePassword.changePassword(RelationalAPI.getInstance().getDBAdapter(), "postgres", oldPassword, superUserPassword);
        } catch (Exception e){
            logger.log(Level.SEVERE,"Exception while Changing the super user password :",e);
        }
    }
}
