/*
 * Collects logon-related configuration from the database and the file system so the migration
 * framework can export it. getMigrationData gathers captcha, user-blocking, forgot-password,
 * smart-card, IP-restriction, SSO and two-factor settings into one JSON object under DATA, and
 * hands the two-factor part to getTFAMigrationData. getFileLists separately names files to copy:
 * smart-card certificates from the server's certificates folder and a library jar from its lib
 * folder, each with metadata for the importer. The JSON option-list constants are attached to
 * particular two-factor modes as choice lists. Each public method catches failures, logs them and
 * returns partial or empty JSON instead of throwing.
 */
package com.calvodex.log360.server.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.AuthConfigHandler;
import com.calvodex.ads.fw.authentication.smartcard.SmartCardHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorInterface;
import com.calvodex.ads.fw.captcha.CaptchaHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.sms.SMSHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.log360.server.Log360Migration.Log360FileMigrationInterface;
import com.calvodex.log360.server.Log360Migration.Log360MigrationInterface;

import java.io.File;
import java.net.URI;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogonSettingsMigration implements Log360MigrationInterface, Log360FileMigrationInterface {

    private static Logger LOGGER = Logger.getLogger(LogonSettingsMigration.class.getName());

    /**
     * Each option list below is a JSON array of SERVER_VALUE and CLIENT_VALUE pairs. SERVER_VALUE
     * is the token that gets stored, and CLIENT_VALUE is the label shown for it. Entries marked
     * IGNORE_TRANSLATION keep their label untranslated, and "%%" with the label EMPTY stands for
     * choosing no part.
     */
    private static final String RADIUS_SERVER_PROTOCOLS = "[{\"SERVER_VALUE\":\"PAP\",\"CLIENT_VALUE\":\"PAP\"},{\"SERVER_VALUE\":\"CHAP\",\"CLIENT_VALUE\":\"CHAP\"},{\"SERVER_VALUE\":\"MSCHAP\",\"CLIENT_VALUE\":\"MSCHAP\"},{\"SERVER_VALUE\":\"MSCHAP2\",\"CLIENT_VALUE\":\"MSCHAP2\"}]";

    /**
     * Username tokens are wrapped in percent signs, in the same form that the regex in
     * getTFAMigrationData extracts from stored username formats.
     */
    private static final String RADIUS_USERNAME_OPTIONS = "[{\"SERVER_VALUE\":\"%domainDNSName%\",\"CLIENT_VALUE\":\"domain_dns_name\", \"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%domainFlatName%\",\"CLIENT_VALUE\":\"domain_flat_name\", \"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%userName%\",\"CLIENT_VALUE\":\"user_name\", \"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%capsDomainDNSName%\",\"CLIENT_VALUE\":\"DOMAIN_DNS_NAME\", \"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%capsDomainFlatName%\",\"CLIENT_VALUE\":\"DOMAIN_FLAT_NAME\", \"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%capsUserName%\",\"CLIENT_VALUE\":\"USER_NAME\", \"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%%\",\"CLIENT_VALUE\":\"EMPTY\"}]";

    private static final String RADIUS_USERNAME_SEPARATOR = "[{\"SERVER_VALUE\":\"%\\\\%\",\"CLIENT_VALUE\":\"\\\\\"},{\"SERVER_VALUE\":\"%@%\",\"CLIENT_VALUE\":\"@\"},{\"SERVER_VALUE\":\"%%\",\"CLIENT_VALUE\":\"EMPTY\"}]";

    private static final String RADIUS_TIME_OUT_OPTIONS = "[{\"SERVER_VALUE\":\"5\",\"CLIENT_VALUE\":\"5\"},{\"SERVER_VALUE\":\"10\",\"CLIENT_VALUE\":\"10\"},{\"SERVER_VALUE\":\"15\",\"CLIENT_VALUE\":\"15\"},{\"SERVER_VALUE\":\"20\",\"CLIENT_VALUE\":\"20\"}]";

    private static final String DUO_USERNAME_OPTIONS = "[{\"SERVER_VALUE\":\"%domainDNSName%\",\"CLIENT_VALUE\":\"domain_dns_name\", \"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%domainFlatName%\",\"CLIENT_VALUE\":\"domain_flat_name\", \"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%userName%\",\"CLIENT_VALUE\":\"user_name\", \"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%%\",\"CLIENT_VALUE\":\"EMPTY\"}]";

    private static final String DUO_USERNAME_SEPARATOR = "[{\"SERVER_VALUE\":\"%\\\\%\",\"CLIENT_VALUE\":\"\\\\\"},{\"SERVER_VALUE\":\"%@%\",\"CLIENT_VALUE\":\"@\"},{\"SERVER_VALUE\":\"%%\",\"CLIENT_VALUE\":\"EMPTY\"}]";

    private static final String RSA_USERNAME_OPTIONS = "[{\"SERVER_VALUE\":\"%domainDNSName%\",\"CLIENT_VALUE\":\"domain_dns_name\", \"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%domainFlatName%\",\"CLIENT_VALUE\":\"domain_flat_name\", \"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%userName%\",\"CLIENT_VALUE\":\"user_name\", \"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%%\",\"CLIENT_VALUE\":\"EMPTY\"}]";

    private static final String RSA_USERNAME_SEPARATOR = "[{\"SERVER_VALUE\":\"%\\\\%\",\"CLIENT_VALUE\":\"\\\\\"},{\"SERVER_VALUE\":\"%@%\",\"CLIENT_VALUE\":\"@\"},{\"SERVER_VALUE\":\"%%\",\"CLIENT_VALUE\":\"EMPTY\"}]";

    /**
     * The custom TOTP account-name format is built from these tokens as prefix, separator and
     * suffix. getTFAMigrationData parses a stored format back into those three parts.
     */
    private static final String CUSTOM_TOTP_ACC_NAME_FORMAT_OPTIONS = "[{\"SERVER_VALUE\":\"%domainDNSName%\",\"CLIENT_VALUE\":\"domain_dns_name\", \"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%domainFlatName%\",\"CLIENT_VALUE\":\"domain_flat_name\", \"IGNORE_TRANSLATION\":\"true\" },{\"SERVER_VALUE\":\"%userName%\",\"CLIENT_VALUE\":\"user_name\", \"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%capsDomainDNSName%\",\"CLIENT_VALUE\":\"DOMAIN_DNS_NAME\", \"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%capsDomainFlatName%\",\"CLIENT_VALUE\":\"DOMAIN_FLAT_NAME\", \"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%capsUserName%\",\"CLIENT_VALUE\":\"USER_NAME\",\"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%%\",\"CLIENT_VALUE\":\"EMPTY\"}]";

    private static final String CUSTOM_TOTP_ACC_NAME_FORMAT_SEPARATOR = "[{\"SERVER_VALUE\":\"%\\\\%\",\"CLIENT_VALUE\":\"\\\\\"},{\"SERVER_VALUE\":\"%@%\",\"CLIENT_VALUE\":\"@\"},{\"SERVER_VALUE\":\"%%\",\"CLIENT_VALUE\":\"EMPTY\"}]";

    /**
     * The passcode length, expiry time and hash algorithm lists are exported unchanged with the
     * TFA_CUSTOM_TOTP_AUTHENTICATOR mode so the importer has the allowed choices.
     */
    private static final String CUSTOM_TOTP_PASSCODE_LENGTH_OPTIONS = "[{\"SERVER_VALUE\":\"6\",\"CLIENT_VALUE\":\"6\"},{\"SERVER_VALUE\":\"7\",\"CLIENT_VALUE\":\"7\"},{\"SERVER_VALUE\":\"8\",\"CLIENT_VALUE\":\"8\"}]";

    private static final String CUSTOM_TOTP_PASSCODE_EXP_TIME_OPTIONS = "[{\"SERVER_VALUE\":\"10\",\"CLIENT_VALUE\":\"10\"},{\"SERVER_VALUE\":\"15\",\"CLIENT_VALUE\":\"15\"},{\"SERVER_VALUE\":\"20\",\"CLIENT_VALUE\":\"20\"},{\"SERVER_VALUE\":\"25\",\"CLIENT_VALUE\":\"25\"},{\"SERVER_VALUE\":\"30\",\"CLIENT_VALUE\":\"30\"},{\"SERVER_VALUE\":\"35\",\"CLIENT_VALUE\":\"35\"},{\"SERVER_VALUE\":\"40\",\"CLIENT_VALUE\":\"40\"},{\"SERVER_VALUE\":\"45\",\"CLIENT_VALUE\":\"45\"},{\"SERVER_VALUE\":\"50\",\"CLIENT_VALUE\":\"50\"},{\"SERVER_VALUE\":\"55\",\"CLIENT_VALUE\":\"55\"},{\"SERVER_VALUE\":\"60\",\"CLIENT_VALUE\":\"60\"}]";

    private static final String CUSTOM_TOTP_PASSCODE_HASH_ALGORITHM_OPTIONS = "[{\"SERVER_VALUE\":\"SHA1\",\"CLIENT_VALUE\":\"SHA1\"},{\"SERVER_VALUE\":\"SHA256\",\"CLIENT_VALUE\":\"SHA256\"},{\"SERVER_VALUE\":\"SHA512\",\"CLIENT_VALUE\":\"SHA512\"}]";

    /**
     * Reports that this module always takes part in migration, with no condition checked.
     */
    @Override
    public boolean isModuleMigrationRequired(){
        return true;
    }

    /**
     * Builds the list of files to copy, one JSON object per file. FILE_NAME holds the absolute
     * source path and ADDITIONAL_INFO holds what the importer needs. The smart-card part and the
     * jar part have separate try blocks, so a failure in one still lets the other add its entries.
     */
    @Override
    public JSONArray getFileLists() {
        JSONArray fileList = new JSONArray();
        try {
            // Certificates are looked up under the server.home system property. If that folder
            // does not exist, no smart-card entries are produced, even when ADSSmartCardDetails
            // has rows.
            File certificateFolderPath = new File(System.getProperty("server.home")+ File.separator +"certificates");
            if(certificateFolderPath.exists()){
                JSONArray smartCardSettings = JSONUtil.getTableDataAsJSON("ADSSmartCardDetails", (Criteria) null);
                // There is one entry per smart-card row. An exception thrown while handling one
                // row leaves the loop, so later rows are skipped, but entries already added are
                // kept.
                for (int i = 0; i < smartCardSettings.length(); i++) {
                    JSONObject smartCardObj = smartCardSettings.optJSONObject(i);
                    JSONObject fileDetails = new JSONObject();
                    String file=smartCardObj.optString("CERTIFICATE_FILE_NAME");
                    // The path joins the certificates folder and the stored file name. For
                    // example, folder C:\srv\certificates and name ca.cer give
                    // C:\srv\certificates\ca.cer. An empty stored name yields the folder path
                    // followed by a separator.
                    fileDetails.put("FILE_NAME", certificateFolderPath+File.separator+file);
                    JSONObject smartCardDetails = SmartCardHandler.getSmartCardDetails(smartCardObj.optLong("SMARTCARD_ID"));
                    // Overwrites CERTIFICATE_FILE_NAME in the handler's details with the value
                    // read straight from the table. getCertFileName wraps any lookup failure in a
                    // RuntimeException, which the surrounding catch turns into a log entry.
                    smartCardDetails.put("CERTIFICATE_FILE_NAME",getCertFileName(smartCardObj.optLong("SMARTCARD_ID")));
                    // The settings are wrapped as a one-element array under SMARTCARD_SETTINGS
                    // inside ADDITIONAL_INFO, so the importer receives the certificate together
                    // with the configuration that refers to it.
                    fileDetails.put("ADDITIONAL_INFO",new JSONObject().put("SMARTCARD_SETTINGS",new JSONArray().put(smartCardDetails)));
                    fileList.put(fileDetails);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred in getting file migration data of Smart card settings",e);
        }

        // NTLM JAR migration
        try {
            // Finds the jar that provides the NTLM provider class by loading the class by name. If
            // the class is not on the classpath, the ClassNotFoundException branch below logs at
            // INFO level and no jar entry is added.
            Class<?> ntlmClass = Class.forName("jespa.ntlm.NtlmSecurityProvider");
            // The code source location gives the URI of the jar the class was loaded from. Only
            // its file name is used; the jar itself is then looked for under the server's lib
            // folder.
            URI jarUri = ntlmClass.getProtectionDomain().getCodeSource().getLocation().toURI();
            String jarFileName = Paths.get(jarUri).getFileName().toString();
            String libPath = System.getProperty("server.home") + File.separator + "lib" + File.separator + jarFileName;
            File jarFile = new File(libPath);
            // The entry is added only when a file of that name exists in lib. If the class was
            // loaded from somewhere else, no file with that name may exist there, and nothing is
            // exported.
            if (jarFile.exists()) {
                JSONObject ntlmJarDetails = new JSONObject();
                ntlmJarDetails.put("FILE_NAME", libPath);
                // OUTPUT_FILE_NAME keeps the original jar file name, and FILE_TYPE marks the entry
                // as NTLM_JAR so the importer can tell it apart from smart-card certificates.
                ntlmJarDetails.put("ADDITIONAL_INFO",
                        new JSONObject()
                                .put("OUTPUT_FILE_NAME", jarFileName)
                                .put("FILE_TYPE", "NTLM_JAR"));
                fileList.put(ntlmJarDetails);
            }
        } catch (ClassNotFoundException e) {
            // NTLM class not on classpath; skip NTLM JAR export
            LOGGER.log(Level.INFO, "NTLM class not found on classpath, skipping NTLM JAR migration");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred in getting file migration data of NTLM JAR",e);
        }
        return fileList;
    }

    /**
     * Assembles every logon setting into one object and returns it wrapped as {"DATA": {...}}.
     * DATA is put only after all sections succeed, so any exception returns an empty object with
     * no DATA key, not a partial one.
     */
    @Override
    public JSONObject getMigrationData() {
        JSONObject logonSettingsDetails = new JSONObject();
        try {
            JSONObject logonSettings = new JSONObject();
            logonSettings.put("CAPTCHA_SETTINGS", CaptchaHandler.getLogonCaptchaSettings());

            logonSettings.put("BLOCKUSER_SETTINGS",AuthConfigHandler.getBlockUserSettings());

            JSONObject otherSettings = new JSONObject();
            String col = "ENABLE_FORGOT_PWD";
            // The forgot-password flag is stored per user. The default admin's personalize
            // settings are read and only the ENABLE_FORGOT_PWD value is copied into
            // OTHER_SETTINGS.
            Long userId = TechnicianUtil.getDefaultAdminuserId();
            otherSettings.put(col , PersonalizeUtil.getPersonalizeSettings(userId).get(col));
            logonSettings.put("OTHER_SETTINGS", otherSettings);

            JSONObject smartCardSettings = new JSONObject();

            // Both smart-card tables are exported whole, with no criteria. ADSSmartCardVsDomain is
            // exported as well so the importer can restore the domain mapping along with the card
            // details.
            smartCardSettings.put("ADSSmartCardDetails", JSONUtil.getTableDataAsJSON("ADSSmartCardDetails", (Criteria) null));
            smartCardSettings.put("ADSSmartCardVsDomain", JSONUtil.getTableDataAsJSON("ADSSmartCardVsDomain", (Criteria) null));

            logonSettings.put("SMARTCARD_SETTINGS",smartCardSettings);

            logonSettings.put("IP_RESTRICTION", JSONUtil.getTableDataAsJSON("ADSIPRestriction",null));

            // getTFAMigrationData catches its own exceptions, so a failure there yields an empty
            // or partial TFA_SETTINGS and does not clear DATA.
            logonSettings.put("TFA_SETTINGS",this.getTFAMigrationData());

            logonSettings.put("NTLM_SETTINGS",JSONUtil.getTableDataAsJSON("ADSSSOConfig",null));

            logonSettingsDetails.put("DATA", logonSettings);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while getting Logon Settings Data", e);
        }

        return logonSettingsDetails;
    }

    /**
     * Reads CERTIFICATE_FILE_NAME for one smart-card id. It returns an empty string when no row
     * matches and takes the first row if more than one matches. Any persistence failure is
     * rethrown unchecked.
     */
    private String getCertFileName(Long smartCardId) {
        String filename = "";
        try {
            Criteria fileNameCriteria = new Criteria(Column.getColumn("ADSSmartCardDetails", "SMARTCARD_ID"), smartCardId, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("ADSSmartCardDetails", fileNameCriteria);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("ADSSmartCardDetails");
                filename = (String) row.get("CERTIFICATE_FILE_NAME");
            }
            return filename;
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a map from mode name to mode details for every two-factor mode whose ENABLED column
     * is true. Each entry holds display data, whether its delivery server is configured,
     * mode-specific option lists, its PARAMS and, if any exist, the enrolled users. An exception
     * partway through leaves the modes already added and drops the rest.
     */
    public JSONObject getTFAMigrationData() {
        JSONObject twoFactorConfiguration = new JSONObject();
        try{
            // Takes the resource bundle for the default admin user. It is used below to translate
            // stored parameter values before they are exported.
            ADSResourceBundle rb = I18N.getInstance().getBundle(TechnicianUtil.getDefaultAdminuserId());
            Criteria tfaEnabledCriteria = new Criteria(Column.getColumn("ADSTFAProviderModes", "ENABLED"), Boolean.TRUE, QueryConstants.EQUAL);
            DataObject tfaModeProviderObject = CommonUtil.getPersistence().get("ADSTFAProviderModes", tfaEnabledCriteria);
            Iterator tfaModeObjIterator = tfaModeProviderObject.getRows("ADSTFAProviderModes");
            while (tfaModeObjIterator.hasNext()) {
                JSONObject modeDetails = new JSONObject();
                Row providerRow = (Row) tfaModeObjIterator.next();
                Long modeId = (Long) providerRow.get("MODE_ID");
                String modeName = (String) providerRow.get("MODE_NAME");
                modeDetails.put("MODE_ID",providerRow.get("MODE_ID"));
                modeDetails.put("MODE_DISPLAY_NAME",providerRow.get("MODE_DISPLAY_NAME"));
                modeDetails.put("IS_ENABLED",providerRow.get("ENABLED"));
                // The authenticator implementation is fetched on every pass, but its macro
                // attributes are attached only to the mail and SMS modes.
                ADSTwoFactorInterface tfaInterface = ADSObjectBuilder.getInstance().getTFAAuthenticatorImpl();
                JSONArray macroAttributes = tfaInterface.getMacroAttributes();
                // HELP_URL holds a JSON document, not a plain URL. Only its help_desc_links array
                // is exported, as HELP_NOTE, and a value without that key throws and ends the
                // whole loop.
                if(providerRow.get("HELP_URL") != null){
                    String helpUrl = (String) providerRow.get("HELP_URL");
                    JSONObject help = new JSONObject(helpUrl);
                    modeDetails.put("HELP_NOTE",help.getJSONArray("help_desc_links"));
                }
                // Modes named TFA_DUO_AUTHENTICATOR or TFA_RADIUS_AUTHENTICATOR are skipped at
                // this point, so they get no entry in the result.
                if(modeName.equalsIgnoreCase("TFA_DUO_AUTHENTICATOR") || modeName.equalsIgnoreCase("TFA_RADIUS_AUTHENTICATOR")){
                    continue;
                } else if (modeName.equalsIgnoreCase("TFA_MAIL_AUTHENTICATOR")) {
                    modeDetails.put("IS_SERVER_CONFIGURED", MailHandler.isMailConfigured());
                    modeDetails.put("MACRO_ATTRIBUTES", macroAttributes);
                    modeDetails.put("LOG360_MAIL_SERVER_SETTING", MailHandler.getMailSettings());
                } else if (modeName.equalsIgnoreCase("TFA_SMS_AUTHENTICATOR")) {
                    modeDetails.put("IS_SERVER_CONFIGURED", SMSHandler.isSMSConfigured());
                    modeDetails.put("MACRO_ATTRIBUTES", macroAttributes);
                    modeDetails.put("LOG360_SMS_SERVER_SETTING", SMSHandler.getSMSSettings());
                } else {
                    modeDetails.put("IS_SERVER_CONFIGURED", true);
                }
                if (modeName.equalsIgnoreCase("TFA_RSA_AUTHENTICATOR")) {
                    modeDetails.put("RSA_USERNAME_OPTIONS",new JSONArray(RSA_USERNAME_OPTIONS));
                    modeDetails.put("RSA_USERNAME_SEPARATOR",new JSONArray(RSA_USERNAME_SEPARATOR));
                }
                if (modeName.equalsIgnoreCase("TFA_CUSTOM_TOTP_AUTHENTICATOR")) {
                    modeDetails.put("ACC_NAME_FORMAT_OPTIONS",new JSONArray(CUSTOM_TOTP_ACC_NAME_FORMAT_OPTIONS));
                    modeDetails.put("ACC_NAME_FORMAT_SEPARATOR",new JSONArray(CUSTOM_TOTP_ACC_NAME_FORMAT_SEPARATOR));
                    modeDetails.put("PASSCODE_LENGTH_OPTIONS",new JSONArray(CUSTOM_TOTP_PASSCODE_LENGTH_OPTIONS));
                    modeDetails.put("PASSCODE_EXP_TIME_OPTIONS",new JSONArray(CUSTOM_TOTP_PASSCODE_EXP_TIME_OPTIONS));
                    modeDetails.put("PASSCODE_HASH_ALGORITHM_OPTIONS",new JSONArray(CUSTOM_TOTP_PASSCODE_HASH_ALGORITHM_OPTIONS));
                }
                JSONObject paramsList = new JSONObject();
                // Loads every stored parameter row of the current mode. Each row becomes one key
                // in PARAMS, keyed by PARAM_NAME.
                Criteria paramCri=new Criteria(Column.getColumn("ADSTFAModeParams", "MODE_ID"), modeId, QueryConstants.EQUAL, false);
                DataObject paramObj=CommonUtil.getPersistence().get("ADSTFAModeParams",paramCri);
                Iterator paramIterator=paramObj.getRows("ADSTFAModeParams");
                while(paramIterator.hasNext()){
                    Row paramRow=(Row) paramIterator.next();
                    String paramName = (String)paramRow.get("PARAM_NAME");
                    String paramValue = (String)paramRow.get("PARAM_VALUE");
                    // A non-empty value is passed through the resource bundle as a key, so stored
                    // i18n keys are exported as their translated text. An empty value stays empty.
                    if(!"".equals(paramValue)){
                        paramValue = rb.getString(paramValue);
                    }
                    // Mask stored secrets before they are exported
                    if(!"".equalsIgnoreCase(paramValue) && modeName.equalsIgnoreCase("TFA_DUO_AUTHENTICATOR") && (paramName.equalsIgnoreCase("S_KEY") || paramName.equalsIgnoreCase("AUTH_API_S_KEY"))) {
                        paramValue = "******************************";
                    } else if(!"".equalsIgnoreCase(paramValue) && modeName.equalsIgnoreCase("TFA_RADIUS_AUTHENTICATOR") && paramName.equalsIgnoreCase("SERVER_SECRET")) {
                        paramValue = "**********";
                    } else if(!"".equalsIgnoreCase(paramValue) && "TFA_RSA_AUTHENTICATOR".equalsIgnoreCase(modeName) && ("API_ACCESS_KEY".equalsIgnoreCase(paramName) || "API_ACCESS_ID".equalsIgnoreCase(paramName))) {
                        paramValue = "******************************";
                    }
                    paramsList.put(paramName, paramValue);
                    if(modeName.equalsIgnoreCase("TFA_RADIUS_AUTHENTICATOR") && paramName.equalsIgnoreCase("RADIUS_USER_NAME")) {
                        Pattern pattern = Pattern.compile("%(.*?)%");
                        Matcher match = pattern.matcher(paramValue);
                        // The lazy pattern finds successive %...% tokens. For example,
                        // "%domainFlatName%%\%%userName%" yields %domainFlatName%, %\% and
                        // %userName%, and any missing part falls back to the default after the
                        // colon.
                        String preFix = match.find()?match.group(0) : "%domainFlatName%";
                        String inFix = match.find()?match.group(0) : "%\\%";
                        String suFix = match.find()?match.group(0) : "%userName%";
                        paramsList.put("RADIUS_USER_NAME_PREFIX",preFix);
                        paramsList.put("RADIUS_USER_NAME_INFIX",inFix);
                        paramsList.put("RADIUS_USER_NAME_SUFIX",suFix);
                    } else if(modeName.equalsIgnoreCase("TFA_DUO_AUTHENTICATOR") && paramName.equalsIgnoreCase("DUO_USER_NAME")) {
                        Pattern pattern = Pattern.compile("%(.*?)%");
                        Matcher match = pattern.matcher(paramValue);
                        String preFix = match.find()?match.group(0) : "%domainDNSName%";
                        String inFix = match.find()?match.group(0) : "%\\%";
                        String suFix = match.find()?match.group(0) : "%userName%";
                        paramsList.put("DUO_USER_NAME_PREFIX",preFix);
                        paramsList.put("DUO_USER_NAME_INFIX",inFix);
                        paramsList.put("DUO_USER_NAME_SUFIX",suFix);
                    } else if(modeName.equalsIgnoreCase("TFA_RSA_AUTHENTICATOR") && paramName.equalsIgnoreCase("RSA_USER_NAME")) {
                        // For an RSA mode that is not enabled, the stored format is ignored and
                        // the default parts userName, @ and domainDNSName are exported. The
                        // continue skips the regex parsing below.
                        if(!(Boolean) providerRow.get("ENABLED")) {
                            paramsList.put("RSA_USER_NAME_PREFIX","%userName%");
                            paramsList.put("RSA_USER_NAME_INFIX","%@%");
                            paramsList.put("RSA_USER_NAME_SUFIX","%domainDNSName%");
                            continue;
                        }
                        Pattern pattern = Pattern.compile("%(.*?)%");
                        Matcher match = pattern.matcher(paramValue);
                        // For example, "%userName%%@%%domainDNSName%" splits into %userName%, %@%
                        // and %domainDNSName%. A value with only one token keeps that token as
                        // prefix and takes the defaults for the other two.
                        String preFix = match.find()?match.group(0) : "%userName%";
                        String inFix = match.find()?match.group(0) : "%@%";
                        String suFix = match.find()?match.group(0) : "%domainDNSName%";
                        paramsList.put("RSA_USER_NAME_PREFIX",preFix);
                        paramsList.put("RSA_USER_NAME_INFIX",inFix);
                        paramsList.put("RSA_USER_NAME_SUFIX",suFix);
                    }else if(modeName.equalsIgnoreCase("TFA_CUSTOM_TOTP_AUTHENTICATOR")){
                        if(paramName.equalsIgnoreCase("ACC_NAME_FORMAT")){
                            Pattern pattern = Pattern.compile("%(.*?)%");
                            Matcher match = pattern.matcher(paramValue);
                            // Missing parts become null here instead of a default. With org.json,
                            // putting null under a key removes that key, so the importer finds
                            // those parts absent.
                            String preFix = match.find()?match.group(0) : null;
                            String inFix = match.find()?match.group(0) : null;
                            String suFix = match.find()?match.group(0) : null;
                            paramsList.put("ACC_NAME_FORMAT_PREFIX",preFix);
                            paramsList.put("ACC_NAME_FORMAT_INFIX",inFix);
                            paramsList.put("ACC_NAME_FORMAT_SUFIX",suFix);
                        } else if(paramName.equalsIgnoreCase("AUTHENTICATOR_NAME")){
                            // Replaces the translated value put above with the raw PARAM_VALUE, so
                            // the authenticator name is exported exactly as stored.
                            paramsList.put(paramName,paramRow.get("PARAM_VALUE"));
                        }
                    }
                }
                modeDetails.put("PARAMS",paramsList);
                JSONArray tfaUserJSONArray = new JSONArray();
                // Enrolled users are matched to the mode by MODE_ID. USER_DETAILS is added only
                // when at least one enrollment row exists, so a mode with no users has no
                // USER_DETAILS key at all.
                DataObject adsTFAUserEnrollemt = CommonUtil.getPersistence().get("ADSTFAUserEnrollment",new Criteria(Column.getColumn("ADSTFAUserEnrollment", "MODE_ID"), modeId, QueryConstants.EQUAL));
                if(!adsTFAUserEnrollemt.isEmpty()){
                    Iterator tfaUserRows = adsTFAUserEnrollemt.getRows("ADSTFAUserEnrollment");
                    while(tfaUserRows.hasNext()){
                        JSONObject tfaRowJSON = new JSONObject();
                        Row row = (Row) tfaUserRows.next();
                        // Copies every column of the enrollment row under its own column name, so
                        // columns added to the table are exported without changing this code.
                        List<String> columnNames = row.getColumns();
                        for(int i=0; i < columnNames.size(); i++){
                            String columnName = columnNames.get(i);
                            // The domain_name column is matched without regard to case. Only a
                            // value exactly equal to the product's built-in authentication label
                            // is rewritten to the neutral "Product Authentication"; real domain
                            // names pass through unchanged.
                            if(columnName.equalsIgnoreCase("domain_name")){
                                if(row.get(columnName).equals("Log360 Authentication")){
                                    tfaRowJSON.put(columnName, "Product Authentication");
                                }else{
                                    tfaRowJSON.put(columnName, row.get(columnNames.get(i)));
                                }
                            } else {
                                tfaRowJSON.put(columnNames.get(i), row.get(columnNames.get(i)));
                            }
                        }
                        tfaUserJSONArray.put(tfaRowJSON);
                    }
                    modeDetails.put("USER_DETAILS", tfaUserJSONArray);
                }
                // Keying by MODE_NAME means a later row with the same mode name replaces the
                // earlier entry.
                twoFactorConfiguration.put(modeName,modeDetails);
            }
        } catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception while getting data of two factor configuration data",e);
        }
        return twoFactorConfiguration;
    }

}
