/*
 * Runs the product's patch lifecycle around the base installer. preInstall validates the
 * ProductDetails singleton and returns a status, keeping a message for getErrorMsg on failure.
 * installPatch records the old build number, runs the subclass's preUpgradeDBChanges, the base
 * install, then database and file changes gated by that number. postInstall later rewrites the
 * wrapper's prelaunch entries. The buildNumber field is shared state set in installPatch and read
 * by the gated steps, so they must run after it.
 */
package com.calvodex.log360.patchupdate;

import com.adventnet.db.adapter.postgres.PostgresUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.patchupdate.JREUpdater;
import com.calvodex.log360.patchupdate.handlers.FileHandler;
import com.calvodex.log360.patchupdate.util.ProductDetails;
import com.zoho.mickey.tools.ChangePassword;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public abstract class CommonDefaultPostProcessor extends DefaultPostProcessor
{
    private static final Logger LOGGER = Logger.getLogger(CommonDefaultPostProcessor.class.getName());
    /**
     * Null until preInstall fails; getErrorMsg returns whatever is here.
     */
    protected String error_string = null;
    /**
     * Stays 0 until installPatch sets it, so any gated step run earlier treats the install as
     * build 0 and takes every "below build" branch.
     */
    protected int buildNumber = 0;
    
    /**
     * Resolved once when the class loads and shared by all instances.
     */
    protected static String productHome = ProductDetails.getProductHome();

    /**
     * Returns 1 after storing the patch arguments on valid details, and 9 both when validation
     * fails and when it throws.
     */
    @Override
    public int preInstall(Properties properties)
    {
        LOGGER.log(Level.INFO, "CommonDefaultPostProcessor preInstall invoked");
        boolean errorflag = true;
        ProductDetails details = ProductDetails.getInstance();
        try
        {
            if (details.validate())
            {
                details.setPatchArguments(properties);
                LOGGER.info("Build Details : " + details.toString());
                return 1;
            }
            else
            {
                error_string = "Unable to upgrade due to missing/invalid build details. Please contact our support team for further assistance";
                return 9;
            }
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
            // An exception without a message leaves error_string null.
            error_string = exp.getMessage();
            return 9;
        }
    }

    @Override
    public void installPatch(Properties properties) throws Exception
    {
        // Reads the build number before any upgrade step, so every later gate compares against the
        // pre-upgrade build.
        ProductDetails details = ProductDetails.getInstance();
        buildNumber = details.getBuildNumber();
        // Nothing here catches, so an exception in any step skips all later steps.
        preUpgradeDBChanges(details);
        super.installPatch(properties);
        postUpgradeDBChanges(details);
        postUpgradeFileChanges(details);
    }
    
    /**
     * Subclass hook run before the base installer touches the database.
     */
    public abstract void preUpgradeDBChanges(ProductDetails details) throws Exception;
    
    public void postUpgradeDBChanges(ProductDetails details) throws Exception
    {
        handleDBChanges_5555();
        // Example: build 5560 on postgres with StartDBServer "true" rotates the password; build
        // 5565, another database, or an external server skips it.
        if (details.getBuildNumber() < 5565 && PersistenceInitializer.getConfigurationValue("DBName").equals("postgres")
            && PersistenceInitializer.getConfigurationValue("StartDBServer").equalsIgnoreCase("true"))
        {
            updateDBSuperUserPassword();
        }
    }

    /**
     * Reads the current super user password, generates a random one and applies it through the DB
     * adapter; failures are logged and rethrown, so installPatch stops.
     */
    private void updateDBSuperUserPassword() throws Exception
    {
        try
        {
            LOGGER.log(Level.INFO, "Going to change Super user password");
            String oldPassword = PostgresUtil.getSuperUserPasswordFromDB();
            String superUserPassword = PersistenceUtil.generateRandomPassword();
            ChangePassword.changePassword(RelationalAPI.getInstance().getDBAdapter(), "postgres", oldPassword, superUserPassword);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while Changing the super user password: ", e);
            throw e;
        }
    }

    /**
     * Order is customer patch cleanup, optional JRE upgrade, database params, then product.conf;
     * the last three swallow their own errors, so only the cleanup can stop this method.
     */
    public void postUpgradeFileChanges(ProductDetails details) throws Exception
    {
        FileHandler.cleanUpCustomerPatchFiles();
        // Example: build 5520 gets the JRE upgrade to 1.8.0_345; build 5530 or later does not.
        if (buildNumber < 5530)
        {
            Properties jreProp = new Properties();
            jreProp.put("expected_version", "1.8.0_345");
            upgradeJre(jreProp);
        }
        updateDatabaseParams();
        updateProductConf(details);
    }

    /**
     * Pass-through overrides that add no behaviour beyond the base class.
     */
    @Override
    public void updateDDs() throws Exception
    {
        super.updateDDs();
    }

    @Override
    public void updateDOXmls() throws Exception
    {
        super.updateDOXmls();
    }

    @Override
    public boolean isFilesToBeBackedUp()
    {
        return true;
    }

    @Override
    public Object[] getFilesToModify()
    {
        return null;
    }

    @Override
    public String getErrorMsg()
    {
        return error_string;
    }

    /**
     * Reads conf/database_params.conf under server.home and, only for a SQL Server URL, renames
     * its DatabaseName key to databaseName. A missing file or url key leaves everything untouched,
     * and any exception is logged at INFO and swallowed.
     */
    protected void updateDatabaseParams()
    {
        try
        {
            String dbConfigFileName = System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf";
            File dbConfigFile = new File(dbConfigFileName);
            if (!dbConfigFile.exists())
            {
                LOGGER.info("db config file not found");
                return;
            }
            Properties dbConfigProps = FileHandler.fileToProperties(dbConfigFile);

            if (!dbConfigProps.containsKey("url"))
            {
                return;
            }

            String url = dbConfigProps.getProperty("url");
            // The check is case-sensitive, so a URL already holding databaseName does not match
            // and a rerun changes nothing.
            if (url.contains("sqlserver") && url.contains("DatabaseName"))
            {
                // The backup is copied before any write, so the original survives if writing the
                // new properties fails.
                File backupFile = new File(dbConfigFileName + "_backup");
                FileUtils.copyFile(dbConfigFile, backupFile);

                url = url.replace("DatabaseName", "databaseName");
                dbConfigProps.setProperty("url", url);

                FileHandler.propertiesToFile(dbConfigProps, dbConfigFile);
            }
        }
        catch (Exception e)
        {
            LOGGER.info("Unable to update database params... " + e.getMessage());
        }
    }

    /**
     * Rewrites version keys in conf/product.conf under server.home. Standalone installs get
     * 5.5.7/5570, all other product types get 4.1.2/4121. Errors are logged and leave the file
     * unchanged.
     */
    protected void updateProductConf(ProductDetails details)
    {
        try
        {
            Properties buildProperties = FileHandler.fileToProperties(System.getProperty("server.home") + File.separator + "conf" + File.separator + "product.conf");
            // Used only for logging, yet a missing or non-numeric value throws here and aborts the
            // whole rewrite.
            int oldBuildNumber = Integer.parseInt(buildProperties.getProperty("product.build_number"));
            LOGGER.info("Old build number " + oldBuildNumber);
            ProductDetails.PRODUCT_TYPE productType = details.getProductType();
            
            if (productType.equals(ProductDetails.PRODUCT_TYPE.STANDALONE))
            {
                buildProperties.setProperty("product.version", "5.5.7");
                buildProperties.setProperty("product.build_number", "5570");
            }
            else
            {
                buildProperties.setProperty("product.version", "4.1.2");
                buildProperties.setProperty("product.build_number", "4121");
            }
            buildProperties.setProperty("product.mssp_base_buildnumber", "@@MSSP_BASE_BUILDNUMBER@@");
            FileHandler.propertiesToFile(buildProperties, new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "product.conf"));
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE," Exception while updating ProductConf :: ",e);
        }
    }

    /**
     * Adds the 32- and 64-bit zip paths and the smartcard cacerts flag to the caller's properties,
     * migrates the JRE, then patches productHome's wrapper.conf once. All exceptions are logged
     * and swallowed.
     */
    protected void upgradeJre(Properties jreProp)
    {
        BufferedReader reader = null;
        try
        {
            jreProp.put("ZIP_PATH_32", productHome + File.separator + "jre_32.zip");
            jreProp.put("ZIP_PATH_64", productHome + File.separator + "jre_64.zip");
            jreProp.put("COPY_SMARTCARD_CACERTS", "true");
            LOGGER.log(Level.INFO, "upgradeJre : Going to upgrade Jre from " + System.getProperty("java.version") + " to zulu jre version " + jreProp.getProperty("expected_version"));
            JREUpdater.migrateJRE(jreProp);
            LOGGER.log(Level.INFO, "upgradeJre : Jre Upgrade Finished");

            String wrapperFile = productHome + File.separator + "conf" + File.separator + "wrapper.conf";
            reader = new BufferedReader(new FileReader(wrapperFile));
            StringBuilder wrapperContents = new StringBuilder();
            String line;
            // Rebuilds the file with the platform line separator after each line, because readLine
            // strips line endings.
            while ((line = reader.readLine()) != null)
            {
                wrapperContents.append(line);
                wrapperContents.append(System.getProperty("line.separator"));
            }
            // The "JRE Migration" text marks a wrapper already patched, which keeps a rerun from
            // applying the change twice.
            if (!wrapperContents.toString().contains("JRE Migration"))
            {

                LOGGER.log(Level.INFO, "upgradeJre : Going to update wrapper file");
                // The builder is written back after this call, so any edits updateWrapper makes to
                // it are what reach the file.
                JREUpdater.updateWrapper(wrapperContents);
                FileHandler.writeStringContentInFile(new File(wrapperFile), wrapperContents.toString(), false);
                LOGGER.log(Level.INFO, "upgradeJre : Update wrapper Finished");

            }

        }
        catch (Exception e)
        {
            LOGGER.log(Level.INFO, "upgradeJre : Exception occurred while upgrading Jre -> " + e.getMessage());
            e.printStackTrace();
        }
        finally
        {
            // Reader can still be null here if migrateJRE threw before the file was opened.
            FileHandler.closeInputOutputReader(reader, null);
        }
    }
    
    /**
     * Deletes every wrapper entry with the jvm_prelaunch command prefix, then writes back one set
     * of five entries that runs prepare.bat. Repeated runs therefore leave a single set.
     */
    private void handleDuplicatePrelaunchWrapperChanges()
    {
        LOGGER.info("Handling for removing duplicate jvm_prelaunch commands jreCorrector.bat & ADSChangeJRE.bat");
        FileHandler.removeWrapperFileContent("wrapper.event.jvm_prelaunch.command.");
        // LinkedHashMap keeps insertion order, so the entries are handed over in the order listed.
        HashMap<String, String> wrapperList = new LinkedHashMap<String, String>();
        wrapperList.put("wrapper.event.jvm_prelaunch.command.argv.1", "..\\bin\\prepare.bat");
        wrapperList.put("wrapper.event.jvm_prelaunch.command.block", "TRUE");
        wrapperList.put("wrapper.event.jvm_prelaunch.command.block.timeout", "20");
        wrapperList.put("wrapper.event.jvm_prelaunch.command.on_exit.0", "CONTINUE");
        wrapperList.put("wrapper.event.jvm_prelaunch.command.on_exit.default", "CONTINUE");
        FileHandler.handleWrapperFilechanges(null, wrapperList, true);
        wrapperList.clear();
        LOGGER.info("Removing duplicate jvm_prelaunch commands completed.");
    }
    
    /**
     * Sets LINK_NAME on every ADSAuthCredentials row from CredentialHandler's name mapping and
     * saves all rows in one update. Exceptions are logged without the stack trace and not
     * rethrown.
     */
    protected void updateCredentialLinkName()
    {
        LOGGER.log(Level.INFO, "Starting updateCredentialLinkName method to update credential LINK_NAME");
        try
        {
            DataObject authCredentialDO = DataAccess.get("ADSAuthCredentials", (Criteria) null);
            if (!authCredentialDO.isEmpty())
            {
                Iterator<Row> authCredentialRows = authCredentialDO.getRows("ADSAuthCredentials");
                Row authCredentialRow;
                while (authCredentialRows.hasNext())
                {
                    authCredentialRow = authCredentialRows.next();
                    Object authCredentialName = authCredentialRow.get("AUTH_CREDENTIAL_NAME");
                    String linkName = CredentialHandler.getLinkName((String) authCredentialName);
                    authCredentialRow.set("LINK_NAME", linkName);
                    authCredentialDO.updateRow(authCredentialRow);
                }
                DataAccess.update(authCredentialDO);
            }
            else
            {
                LOGGER.log(Level.INFO, "No Credentials Associated with this Org");
            }
            LOGGER.log(Level.INFO, "Ending updateCredentialLinkName method");
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception Occurred while updating link name");
        }
    }
    
    /**
     * Sets GRANT_TYPE to 1 on the OAuth client details linked, through auth and OAuth2
     * credentials, to mail settings of type API with provider "Exchange Online". Unlike the
     * sibling helpers, exceptions propagate to the caller.
     */
    protected void updateMailSettingsGrantType() throws Exception
    {
        LOGGER.log(Level.INFO, "Starting updateMailSettingsGrantType method to update credential grantType");
        SelectQuery mailSettingsQuery = DBUtil.getJoinQuery("ADSMailSettings", "ADSAuthCredentials", "AUTH_CREDENTIAL_ID", "AUTH_CREDENTIAL_ID", 2, null);
        // The inner joins drop mail settings without an OAuth2 credential and client details, so
        // only those settings reach the update.
        mailSettingsQuery.addJoin(new Join("ADSAuthCredentials", "ADSOAuth2AuthCredentials", new String[] { "AUTH_CREDENTIAL_ID" }, new String[] { "AUTH_CREDENTIAL_ID" }, Join.INNER_JOIN));
        mailSettingsQuery.addJoin(new Join("ADSOAuth2AuthCredentials", "ADSCredentialsOauthClientDetails", new String[] { "OAUTH_CREDENTIAL_CLIENT_ID" },
            new String[] { "OAUTH_CREDENTIAL_CLIENT_ID" }, Join.INNER_JOIN));
        mailSettingsQuery.addSelectColumn(Column.getColumn("ADSCredentialsOauthClientDetails", "OAUTH_CREDENTIAL_CLIENT_ID"));
        mailSettingsQuery.addSelectColumn(Column.getColumn("ADSCredentialsOauthClientDetails", "GRANT_TYPE"));
        mailSettingsQuery.addSelectColumn(Column.getColumn("ADSMailSettings", "UNIQUE_ID"));
        mailSettingsQuery.addSelectColumn(Column.getColumn("ADSMailSettings", "AUTH_CREDENTIAL_ID"));
        mailSettingsQuery.addSelectColumn(Column.getColumn("ADSMailSettings", "MAIL_SETTING_TYPE"));
        mailSettingsQuery.addSelectColumn(Column.getColumn("ADSMailSettings", "MAIL_PROVIDER"));
        // Both criteria must hold; the match is exact on each string.
        Criteria mailSettingsCriteria = new Criteria(Column.getColumn("ADSMailSettings", "MAIL_SETTING_TYPE"), "API", QueryConstants.EQUAL);
        mailSettingsCriteria = mailSettingsCriteria.and(new Criteria(Column.getColumn("ADSMailSettings", "MAIL_PROVIDER"), "Exchange Online", QueryConstants.EQUAL));
        mailSettingsQuery.setCriteria(mailSettingsCriteria);
        DataObject mailSettingsObject = DataAccess.get(mailSettingsQuery);

        // With no matching rows the result holds no client details table, so nothing is written.
        if (mailSettingsObject.containsTable("ADSCredentialsOauthClientDetails"))
        {
            Iterator<Row> mailSettingsAPIClientRows = mailSettingsObject.getRows("ADSCredentialsOauthClientDetails");
            Row mailSettingsAPIClient;
            while (mailSettingsAPIClientRows.hasNext())
            {
                mailSettingsAPIClient = mailSettingsAPIClientRows.next();
                mailSettingsAPIClient.set("GRANT_TYPE", 1);
                mailSettingsObject.updateRow(mailSettingsAPIClient);
            }
            DataAccess.update(mailSettingsObject);
        }
        else
        {
            LOGGER.log(Level.INFO, "No mail settings api credentials Configured");
        }
        LOGGER.log(Level.INFO, "Ending updateMailSettingsGrantType method");
    }
    
    /**
     * Base post-install runs first; the wrapper fix-up then runs whatever returnVal is.
     */
    @Override
    public void postInstall(Properties properties, int returnVal) throws Exception
    {
        super.postInstall(properties, returnVal);
        handleDuplicatePrelaunchWrapperChanges();
    }
    
    /**
     * For builds below 5555, gives each OAuth2 credential lacking a client reference its own
     * client details row copied from its CLIENT_KEY and SECRET_KEY and marked custom, then links
     * the credential to it. Example: three credentials with one already linked yield two new
     * client rows.
     */
    private void handleDBChanges_5555() throws Exception
    {
        if (buildNumber < 5555)
        {
            try
            {
                LOGGER.log(Level.INFO, "Starting updateOauthCredentialClients method to move client details");
                SelectQuery oauth2CredentialsQuery = new SelectQueryImpl(Table.getTable("ADSOAuth2AuthCredentials"));
                oauth2CredentialsQuery.addSelectColumn(Column.getColumn("ADSOAuth2AuthCredentials", "AUTH_CREDENTIAL_ID"));
                oauth2CredentialsQuery.addSelectColumn(Column.getColumn("ADSOAuth2AuthCredentials", "CLIENT_KEY"));
                oauth2CredentialsQuery.addSelectColumn(Column.getColumn("ADSOAuth2AuthCredentials", "SECRET_KEY"));
                oauth2CredentialsQuery.addSelectColumn(Column.getColumn("ADSOAuth2AuthCredentials", "OAUTH_CREDENTIAL_CLIENT_ID"));
                DataObject oauth2CredentialDO = DataAccess.get(oauth2CredentialsQuery);
                // An empty credential table skips both writes.
                if (!oauth2CredentialDO.isEmpty())
                {
                    Row oauth2CredentialRow;
                    Row oauth2CredClientDetailsRow;
                    DataObject clientDO = new WritableDataObject();
                    Iterator<Row> oauth2CredentialIterator = oauth2CredentialDO.getRows("ADSOAuth2AuthCredentials");
                    while (oauth2CredentialIterator.hasNext())
                    {
                        oauth2CredentialRow = oauth2CredentialIterator.next();
                        // Already linked credentials are skipped, so a rerun does not create
                        // duplicate client rows.
                        if (oauth2CredentialRow.getLong("OAUTH_CREDENTIAL_CLIENT_ID") == null)
                        {
                            oauth2CredClientDetailsRow = new Row("ADSCredentialsOauthClientDetails");
                            oauth2CredClientDetailsRow.set("CLIENT_ID", oauth2CredentialRow.get("CLIENT_KEY"));
                            oauth2CredClientDetailsRow.set("CLIENT_SECRET", oauth2CredentialRow.get("SECRET_KEY"));
                            oauth2CredClientDetailsRow.set("IS_CUSTOM", Boolean.TRUE);
                            clientDO.addRow(oauth2CredClientDetailsRow);
                            // The credential takes whatever OAUTH_CREDENTIAL_CLIENT_ID the new row
                            // holds after addRow, so the link depends on that value existing at
                            // this point.
                            oauth2CredentialRow.set("OAUTH_CREDENTIAL_CLIENT_ID", oauth2CredClientDetailsRow.get("OAUTH_CREDENTIAL_CLIENT_ID"));
                            oauth2CredentialDO.updateRow(oauth2CredentialRow);
                        }
                    }
                    // Client rows are added before the credentials are updated, so the rows the
                    // credentials point at exist first.
                    DataAccess.add(clientDO);
                    DataAccess.update(oauth2CredentialDO);
                }
                LOGGER.log(Level.INFO, "Ending updateOauthCredentialClients method to move client details");
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Exception occurred in updateOauthCredentialClients while moving client details to ADSCredentialsOauthClientDetails :: " + e.getMessage(), e);
                // Rethrowing stops postUpgradeDBChanges before the password step and aborts
                // installPatch.
                throw e;
            }            
        }
    }
}
