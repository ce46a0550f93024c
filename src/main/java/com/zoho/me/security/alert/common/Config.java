/*
 * Holds one process-wide copy of the settings in ../conf/secalt.properties, with the path resolved
 * against the working directory. The constructor reads the file once, and setUp copies the
 * installation id, the data handler class name, the update flag and the decrypted contact JSON
 * into fields. storeProperties writes a new property set back and runs setUp again, so the fields
 * match the file. The contact getters read that JSON and return trimmed strings or "checked"/""
 * flags, never null.
 */
package com.zoho.me.security.alert.common;

import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class Config
{
    private static Logger logger = Logger.getLogger(Config.class.getName());
    private String installationID = null;
    private String dataHandler = null;
    private boolean updateRequired = false;
    private Properties secProp = null;
    private static Config config = null;
    private JSONObject contact = null;

    /**
     * Creates the single instance on the first call, and every later call returns that same
     * object, so the file is read from disk only once unless storeProperties replaces the
     * settings.
     */
    public static Config getInstance()
    {
        if (Config.config == null)
        {
            config = new Config();
        }
        return config;
    }

    private Config()
    {
        loadPropertiesFile();
    }

    protected void storeProperties(Properties prop)
    {
        FileOutputStream fos = null ;
        try
        {
            // The file is written first; setUp and the secProp swap run only if store succeeds, so
            // a failed write leaves the in-memory settings as they were.
            fos = new FileOutputStream(new File("../conf/secalt.properties"));
            prop.store(fos, "");
            setUp(prop);
            secProp = prop;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }finally{
            try{
                if(fos != null){
                    fos.close();
                }
            }catch(Exception e){
               logger.log(Level.INFO , "Exception while storeProperties: " + e.toString());
            }
        }
    }

    /**
     * @param secProp
     */
    private void setUp(Properties secProp)
    {
        this.installationID = secProp.getProperty("installation_id", null);
        this.dataHandler = secProp.getProperty("data_handler", null);
        // Boolean.valueOf is true only for "true" in any letter case, so a missing or different
        // value gives false.
        this.updateRequired = Boolean.valueOf(secProp.getProperty("update_required"));
        if (secProp.getProperty("contact_info", null) != null)
        {
            try
            {
                // The value is decrypted through CryptoUtil and parsed as JSON; if either step
                // throws, the exception is printed and contact keeps its previous value.
                this.contact = new JSONObject(CryptoUtil.decrypt(secProp.getProperty("contact_info"), 2));
                logger.info("config --- > contact info loaded");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // Clearing contact here means that removing contact_info from the file also empties
            // every contact getter.
            this.contact = null;
        }
    }

    private void loadPropertiesFile()
    {

        FileInputStream fis = null;
        try
        {
            File f = new File("../conf/secalt.properties") ;
            // When the file is absent nothing is loaded: secProp stays null, so getConfig returns
            // null and the other fields keep their defaults.
            if(f.exists()){
                    fis =  new FileInputStream( f ) ;
                    secProp = new Properties() ;
                    secProp.load( fis ) ;
                    setUp(secProp);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while loadPropertiesFile : " + e.toString() + " , ./conf/secalt.properties");
        }finally{
            try{
                if(fis != null){
                    fis.close();
                    
                }
            }catch(Exception e){
              logger.log(Level.INFO , "Exception while loadPropertiesFile finally : " + e.toString());
            }
        }
    }

    protected String getInstallationID()
    {
        return installationID;
    }

    protected String getDataHandler()
    {
        return dataHandler;
    }

    public boolean isUpdateRequired()
    {
        return updateRequired;
    }

    protected Properties getConfig()
    {
        return secProp;
    }

    public String getPrimaryContact()
    {
        if (contact == null || !contact.has("Primary_contact_email"))
            return "";
        return contact.getString("Primary_contact_email").trim();
    }

    public String getSecondaryContact()
    {
        if (contact == null || !contact.has("Secondary_contact_emails"))
            return "";
        return contact.getString("Secondary_contact_emails").trim();
    }

    public String getTelephone()
    {
        if (contact == null || !contact.has("Telephone_number"))
            return "";
        return contact.getString("Telephone_number").trim();
    }

    public String getDomainIp()
    {
        if (contact == null || !contact.has("domainip"))
            return "";
        return contact.getString("domainip").trim();
    }

    /**
     * Returns "checked" only when auto_upgrade equals "Yes" ignoring case; for example "yes" gives
     * "checked", while "no" or a missing key gives "".
     */
    public String isAutoPatchYes()
    {
        if (contact == null || !contact.has("auto_upgrade"))
            return "";
        return contact.getString("auto_upgrade").equalsIgnoreCase("Yes") ? "checked" : "";
    }

    /**
     * Complement of isAutoPatchYes, so it also returns "checked" when there is no contact or no
     * auto_upgrade key.
     */
    public String isAutoPatchNo()
    {
        if (!isAutoPatchYes().equals("checked"))
            return "checked";
        return "";
    }

    public String isPublicHostingYes()
    {
        if (contact == null || !contact.has("public_cloud"))
            return "";
        return contact.getString("public_cloud").equalsIgnoreCase("Yes") ? "checked" : "";
    }

    /**
     * Unlike isAutoPatchNo, this returns "" when public_cloud is missing, so with no stored value
     * neither hosting choice is "checked".
     */
    public String isPublicHostingNo()
    {
        if (contact == null || !contact.has("public_cloud"))
            return "";
        return contact.getString("public_cloud").equalsIgnoreCase("No") ? "checked" : "";
    }
}
