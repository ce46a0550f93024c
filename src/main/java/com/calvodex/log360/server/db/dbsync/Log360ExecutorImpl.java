/*
 * Dispatches each incoming database-sync row to a handler chosen by its MODULE_NAME and integer
 * OPERATION, and hands modules it does not handle to the inherited ExecutorImpl.execute. A row is
 * a JSON object whose COLUMNS array holds name/value pairs, keyed either COLUMN_NAME/COLUMN_VALUE
 * or NAME/VALUE. The helpers convert that array in one of three ways: constructProperties and
 * getHostDetails flatten it into Properties, and parseData rewrites its PRODUCT_ID and DOMAIN_ID
 * entries in place before the row is stored or passed to the parent. execute catches every
 * exception and returns its message in place of "success", so callers only ever see a status
 * string.
 */
package com.calvodex.log360.server.db.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.dbsync.ExecutorImpl;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOSettings;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.log360.server.compliance.ComplianceImpl;
import com.calvodex.log360.server.compliance.Log360ComplianceUtil;
import com.calvodex.log360.server.devicemanagement.DeviceManagementUtil;
import com.calvodex.log360.server.domain.HostHandler;
import com.calvodex.log360.server.util.Log360Util;
import com.zoho.za.dae.escluster.ESConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Log360ExecutorImpl extends ExecutorImpl
{
    /**
     * Shared static logger; execute logs each dispatched row and any failure here, and
     * getHostDetails logs a null row.
     */
    private static Logger out = Logger.getLogger(Log360ExecutorImpl.class.getName());

    /**
     * Widens the parent's check so the technician-related modules listed in isTechnicianSyncModule
     * are accepted as well; execute also calls this before storing discovered computer and OU
     * rows.
     */
    @Override
    protected boolean canExecute(String moduleName)
    {
        return isTechnicianSyncModule(moduleName) || super.canExecute(moduleName);
    }

    /**
     * Returns "success", the result of super.execute, or an exception message. The branches are
     * tested in order and the first match returns, so a module name that matches two tests only
     * ever reaches the earlier one.
     */
    @Override
    public String execute(JSONObject jsonRow) 
    {
        String result = "success";
        try 
        {
            // optString yields "" for a missing name, so moduleName is never null; getInt throws
            // when OPERATION is absent, and the catch below turns that into the returned message.
            String moduleName = jsonRow.optString("MODULE_NAME");
            int operation = jsonRow.getInt("OPERATION");
            out.log(Level.INFO, "Selected Module Name "+moduleName +" Operation "+operation);
            
            // Only operation 2 of this module is handled; rows without DOMAIN_ID are acknowledged
            // without any write.
            if(moduleName.equals("LOG360DevicesCategoryIdUpdate") && operation == 2)
            {
                Properties details = constructProperties(jsonRow);
                
                if(details.containsKey("DOMAIN_ID"))
                {
                    SelectQuery sql = new SelectQueryImpl(Table.getTable("LOG360Devices"));
                    sql.addSelectColumn(Column.getColumn(null, "*"));
                    // The device row is found by matching the row's NAME value against
                    // DEVICE_NAME, and its category is then set to the domain id.
                    sql.setCriteria(new Criteria(Column.getColumn("LOG360Devices", "DEVICE_NAME"), details.get("NAME"), QueryConstants.EQUAL, false));
                    DataObject dObj = CommonUtil.getPersistenceLite().get(sql);
                    Row row = dObj.getFirstRow("LOG360Devices");
                    row.set("CATEGORY_TYPE", "DOMAIN");
                    row.set("CATEGORY_ID", details.get("DOMAIN_ID"));
                    dObj.updateRow(row);
                    CommonUtil.getPersistenceLite().update(dObj);
                }
                return result;
            }

            if (moduleName.equals("DomainConfiguration"))
            {
                Properties domainProperties = constructProperties(jsonRow);
                String domainName = domainProperties.getProperty("DomainName");
                // getProperty returns null when DomainName is absent, and calling equals on it
                // throws; the catch below reports that. WorkGroup rows skip all domain writes but
                // still reach the delegation handling at the end of this branch.
                if(!domainName.equals("WorkGroup"))
                {
                    String userName = domainProperties.getProperty("UserName");
                    String password = domainProperties.getProperty("Password");
                    // Stored details, when found, replace the incoming name with the stored
                    // DOMAIN_NAME so that later lookups use that spelling.
                    JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
                    if(domainDetails.length() != 0)
                    {
                        domainName = domainDetails.getString("DOMAIN_NAME");
                    }
                    // Stored credentials are used only when the row carries no UserName. In that
                    // case the stored password also replaces any password the row sent.
                    if(userName == null && domainDetails.length() != 0 && domainDetails.has("USER_NAME"))
                    {
                        userName = domainDetails.optString("USER_NAME");
                        password = domainDetails.optString("PASSWORD");
                    }
                    if (operation == 1 || operation == 2)
                    {
                        String authenticationRequired = domainProperties.getProperty("IsAuthRequired");
                        String domainFlatName = domainProperties.getProperty("DomainFlatName");
                        String isDefaultDomain= domainProperties.getProperty("IsDefaultDomain");
                        // DCList is split on commas, and each name gets a priority from its
                        // position in the list, starting at 1. For example, "dc1,dc2" gives dc1
                        // priority 1 and dc2 priority 2. A missing DCList makes split throw.
                        String[] dcs = domainProperties.getProperty("DCList").split(",");
                        List<String> dcList = Arrays.asList(dcs);
                        ArrayList<Properties> dcArrayList = new ArrayList<>();
                        long priority = 1;
                        for (String dcName : dcList)
                        {
                            Properties dcProp = new Properties();
                            dcProp.put("DOMAIN_CONTROLLER_NAME",dcName);
                            dcProp.put("PRIORITY_ID",priority);
                            dcArrayList.add(dcProp);
                            priority++;
                        }
                        Properties prop = new Properties();
                        prop.put("DOMAIN_NAME",domainName);
                        if(domainProperties.containsKey("DomainDN"))
                        {
                            prop.put("DEFAULT_NAMING_CONTEXT",domainProperties.getProperty("DomainDN"));
                        }
                        if(domainProperties.containsKey("DomainFunctionalLevel"))
                        {
                            prop.put("FUNCTIONAL_LEVEL",domainProperties.getProperty("DomainFunctionalLevel"));
                        }
                        if(domainProperties.containsKey("DomainDNSName"))
                        {
                            prop.put("DOMAIN_DNS_NAME",domainProperties.getProperty("DomainDNSName"));
                        }
                        // An AzureAD flat name returns at once. That skips the domain write, the
                        // component mapping and the delegation handling below.
                        if(domainFlatName!=null)
                        {
                            if(domainFlatName.equals("AzureAD"))
                            {
                                return result; 
                            }
                            prop.put("DOMAIN_FLAT_NAME",domainFlatName);
                        }
                        // Credentials and the authentication flag are written only when all three
                        // values are present; otherwise the stored record keeps its own.
                        if(authenticationRequired!=null && userName!= null && password!= null)
                        {
                            prop.put("USER_DISTINGUISHED_NAME",userName);
                            prop.put("PASSWORD",password);
                            prop.put("IS_AUTHENTICATION_REQUIRED", authenticationRequired);
                        }
                        // IS_DEFAULT_DOMAIN is always set to "true" or "false", so the getProperty
                        // calls on it below never return null.
                        if (isDefaultDomain!=null && isDefaultDomain.equalsIgnoreCase("true"))
                        {
                            prop.put("IS_DEFAULT_DOMAIN","true");
                        }
                        else
                        {
                            prop.put("IS_DEFAULT_DOMAIN","false");
                        }
                        prop.put("DOMAIN_CONTROLLER_LIST", dcArrayList);

                        // Only one of three actions runs. If the operation is 1 and the domain is
                        // not stored, it is added. Otherwise, if there is no auth flag and the
                        // domain is the default, the default is switched. Otherwise, if an auth
                        // flag is present, the domain is updated. Example: operation 1 for an
                        // already stored domain that has IsAuthRequired leads to an update.
                        // Operation 2 with no flag and no default makes no write.
                        if (operation == 1 && !ADSDomainHandler.checkDomainExists(domainName))
                        {
                            ADSDomainHandler.addDomainDetails(prop, new boolean[]{true});
                            // A newly added domain becomes the default when none exists yet or
                            // when the row marks it as default.
                            if (ADSDomainHandler.getDefaultDomainName() == null || prop.getProperty("IS_DEFAULT_DOMAIN").equalsIgnoreCase("true"))
                            {
                                ADSDomainHandler.setDefaultDomain(domainName, new boolean[]{true});
                            }
                            // The details are read again after the add so that the DOMAIN_ID just
                            // assigned can key the copied sync-object template; this call must
                            // follow addDomainDetails.
                            addADSyncObjectEntries(ADSDomainHandler.getDomainDetails(domainName).getLong("DOMAIN_ID"));
                        }
                        else if(authenticationRequired==null && prop.getProperty("IS_DEFAULT_DOMAIN").equalsIgnoreCase("true"))
                        {
                            if (ADSDomainHandler.checkDomainExists(domainName))
                            {
                                ADSDomainHandler.setDefaultDomain(domainName, new boolean[]{true});
                            }
                        }
                        else if(authenticationRequired!=null)
                        {
                            ADSDomainHandler.updateDomainDetails(prop, new boolean[]{true});
                        }
                    }
                    else if (operation == 3)
                    {
                        // Operation 3 removes host and domain data tied to the product that the
                        // row's PRODUCT_SEQ_NUMBER resolves to.
                        HostHandler.deleteAssociateHostDetails(domainProperties.getProperty("PRODUCT_SEQ_NUMBER"), domainName);
                        HostHandler.deleteAssociatedDomainData(domainName, Log360Util.getProductIdFromSeq(domainProperties.getProperty("PRODUCT_SEQ_NUMBER")));
                    }

                    // The component-domain mapping changes for operations 1 and 3 only, and only
                    // when a non-empty PRODUCT_ID was resolved from PRODUCT_NAME or
                    // PRODUCT_SEQ_NUMBER.
                    Properties props = getDomainProperties(domainProperties);
                    if (props.containsKey("PRODUCT_ID") && !"".equals(props.get("PRODUCT_ID")) && operation != 2)
                    {
                        DeviceManagementUtil.handleComponentDomainMapping(props, operation, true);
                    }
                }
                // The parent's delegation handling runs for every DomainConfiguration row that
                // gets this far, including WorkGroup rows.
                super.handleDelegationSyncModule(moduleName, jsonRow);
                return result;
            }
            else if (isHostSyncModules(moduleName))
            {
                // The generic host handling runs first for every host module. DomainController
                // rows then also get domain-controller handling, and deletions under
                // HostAddDeleteSync also adjust compliance category criteria.
                Properties details = getHostDetails(jsonRow);
                HostHandler.handleHostModule(details, operation);
                if("DomainController".equalsIgnoreCase(moduleName))
                {
                    Properties domainControllerProperties = constructProperties(jsonRow);
                    HostHandler.handleDomainController(domainControllerProperties, operation);
                    return result;
                }
                else if(moduleName.equals("HostAddDeleteSync") && operation == 3)
                {
                    Log360ComplianceUtil.handleComplianceCategoryCriteriaForHostDeletion(jsonRow);
                }
                return result;
            }
            else if(moduleName.equalsIgnoreCase("DomainComputerDetails") || moduleName.equalsIgnoreCase("OuContainerGeneralDetails"))
            {
                // A row counts as a deletion either through operation 3 or through an IS_DELETED
                // column equal to "1". A missing IS_DELETED defaults to "0", so it is not treated
                // as deleted.
                if(operation == 3 || constructProperties(jsonRow).getProperty("IS_DELETED", "0").equals("1"))
                {
                    deleteDiscoveredDomainDevicesAndOUs(parseData(jsonRow));
                    return result;
                }

                if(operation == 1)
                {
                    // When canExecute rejects the module, the row is acknowledged as success
                    // without any write.
                    if(canExecute(moduleName))
                    {
                        // parseData first replaces the product and domain identifiers with
                        // resolved ids, and the inherited constructRow then builds the Row from
                        // the adjusted columns.
                        Row row = constructRow(parseData(jsonRow));

                        if(row != null)
                        {
                            Long domainId = (Long) row.get("DOMAIN_ID");
                            // parseData uses -1 for a domain name it could not resolve, so such
                            // rows fail the positive check. Rows whose domain is not configured
                            // for that product are skipped silently.
                            if(domainId != null && domainId > 0 && DeviceManagementUtil.isDomainConfigured((Long) row.get("PRODUCT_ID"), domainId))
                            {
                                // This is an upsert keyed on OBJECT_GUID, DOMAIN_ID and PRODUCT_ID
                                // in the table that moduleTableMap names for this module. A new
                                // row is added when nothing matches; otherwise the matched rows
                                // are updated with this row.
                                Criteria criteria = new Criteria(Column.getColumn((String) moduleTableMap.get(moduleName), "OBJECT_GUID"), row.get("OBJECT_GUID"), QueryConstants.EQUAL);
                                criteria = criteria.and(new Criteria(Column.getColumn((String) moduleTableMap.get(moduleName), "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
                                criteria = criteria.and(new Criteria(Column.getColumn((String) moduleTableMap.get(moduleName), "PRODUCT_ID"), row.get("PRODUCT_ID"), QueryConstants.EQUAL));
                                // This branch writes through the bean registered as
                                // DBSyncPersistence, not through the getPersistenceLite instance
                                // used by the other branches.
                                Persistence persistence = (Persistence) BeanUtil.lookup("DBSyncPersistence");
                                DataObject dataObject = persistence.get((String) moduleTableMap.get(moduleName), criteria);
                                if(dataObject.isEmpty())
                                {
                                    DataObject writableDataObject = new WritableDataObject();
                                    writableDataObject.addRow(row);
                                    persistence.add(writableDataObject);
                                }
                                else
                                {
                                    dataObject.updateRow(row);
                                    persistence.update(dataObject);
                                }
                            }
                        }
                        return result;
                    }
                    return result;
                }
                else
                {
                    // Operations other than 1 and 3 reach the parent with the same identifier
                    // normalisation applied.
                    return super.execute(parseData(jsonRow));
                }
            }
            else if(moduleName.equalsIgnoreCase("WorkgroupComputerConfiguration") || moduleName.equalsIgnoreCase("WorkgroupComputerDetails") || moduleName.equalsIgnoreCase("LOG360DeletedDevices"))
            {
                // These modules need only the product and domain id rewriting before the parent's
                // generic handling.
                return super.execute(parseData(jsonRow));
            }
            else if(moduleName.equalsIgnoreCase("SSOConfig"))
            {
                JSONObject ssoConfig = getRowDetails(jsonRow);
                // The domain is looked up by its DNS name; a row without DOMAIN_DNS_NAME checks ""
                // instead.
                boolean isDomainExists = ADSDomainHandler.checkDomainExists(ssoConfig.optString("DOMAIN_DNS_NAME"));
                //if the domain is already present, destroy the existing NTLM service before applying the new configuration
                if(isDomainExists && ssoConfig.has("IS_ENABLED") && ssoConfig.getBoolean("IS_ENABLED") && NTLMSSOUtil.isNTLMJarPresent())
                {
                    NTLMSSOSettings.destroyNTLMService(ssoConfig.optString("DOMAIN_DNS_NAME"));
                    // The configuration is applied only when the domain exists, the row sets
                    // IS_ENABLED to true and the NTLM library is present; otherwise the row is
                    // acknowledged without any change.
                    NTLMSSOUtil.setSSOConfiguration(ssoConfig, new boolean[]{true});
                }
                return result;
            }
            else if(moduleName.equalsIgnoreCase("CentralizedSettings"))
            {
                JSONObject ntlmStatus = getRowDetails(jsonRow);

                // Incoming product flags are merged key by key over the stored JSON, so keys
                // absent from the row are kept. For example, stored {"A":true,"B":false} with
                // incoming {"B":true} gives {"A":true,"B":true}. Deletions are ignored.
                if((operation == 1 || operation == 2) && ntlmStatus.has("NTLM_ENABLED_PRODUCTS"))
                {
                    String products = CommonUtil.getCentralizedSettings("NTLM_ENABLED_PRODUCTS");
                    // When nothing is stored yet, the merge starts from an empty object.
                    JSONObject ntlmProducts = products != null ? new JSONObject(products) : new JSONObject();
                    JSONObject product = new JSONObject(ntlmStatus.optString("NTLM_ENABLED_PRODUCTS"));

                    Iterator keys = product.keys();
                    while (keys.hasNext())
                    {
                        String key = ((String) keys.next());
                        ntlmProducts.put(key, product.get(key));
                    }
                    CommonUtil.setCentralizedSettings("NTLM_ENABLED_PRODUCTS", ntlmProducts.toString(), new boolean[]{});
                }
                return result;
            }
            else if(moduleName.equalsIgnoreCase("ADSFeatures"))
            {
                JSONObject adsFeatures = getRowDetails(jsonRow);
                String featureName = adsFeatures.optString("FEATURE_NAME", null);
                String productName = adsFeatures.optString("PRODUCT_ID");
                // The two listed features are turned off locally only when the row comes from a
                // different product. The value written is always false, whatever state the row
                // carries. Every other case goes to the parent.
                String[] disableFeatures = {"CENTRALIZED_DB_MIGRATION", "CENTRALIZED_TFA"};
                if(!CommonUtil.getProductName().equals(productName) && featureName != null && Arrays.asList(disableFeatures).contains(featureName))
                {
                    Long productID = CommonUtil.getProductId(productName);
                    String dbSyncModuleName = null;

                    // A DB_SYNC_MODULE_NAME holding the literal text "null" counts as absent, so
                    // null is passed on.
                    if(adsFeatures.has("DB_SYNC_MODULE_NAME") && !"null".equalsIgnoreCase(adsFeatures.optString("DB_SYNC_MODULE_NAME")))
                    {
                        dbSyncModuleName = adsFeatures.optString("DB_SYNC_MODULE_NAME");
                    }
                    FeatureUtil.setFeatureDetails(productID, featureName, false, dbSyncModuleName, false, new boolean[]{true});
                    return result;
                }
                else
                {
                    return super.execute(jsonRow);
                }
            }
            else if(moduleName.equalsIgnoreCase("LOG360DeviceStatus"))
            {
                // Device status rows are flattened like host rows, so they carry
                // HOST_IPADDRESS_OLD and PRODUCT_ID where these apply.
                Properties details = getHostDetails(jsonRow);
                HostHandler.handleDeviceStatusModule(operation, details);
                return result;
            }
            else if(moduleName.equalsIgnoreCase("ADSProductComponents"))
            {
                DeviceManagementUtil.handleChildComponents(constructProperties(jsonRow), operation);
                return result;
            }
            else if(moduleName.equalsIgnoreCase("LOG360ComponentDomainMapping"))
            {
                DeviceManagementUtil.handleComponentDomainMapping(constructProperties(jsonRow), operation, false);
                return result;
            }
            else if(moduleName.equalsIgnoreCase("ADSProductInfos"))
            {
                // Add operations for product infos are acknowledged without being applied; the
                // other operations go to the parent.
                if(operation != 1)
                {
                    return super.execute(jsonRow);
                }
                return result;
            }
            else if(moduleName.equals("ProductSync") || moduleName.equals("ADSProducts") || moduleName.equals(ESConstants.getEsnodeDetailsTable()))
            {
                return result;
            }
            else if (isTechnicianSyncModule(moduleName) && jsonRow.optString("PUBLISHER_PRODUCT_TAG_NAME").equals(CommonUtil.getProductTagName(CommonUtil.getProductId("CalvoDex EventLog Analyzer"))) && (operation == 2 || operation == 3))
            {
                ComplianceImpl.reFetchDelegationDetails.set(true);
            }
            // All remaining modules, including the technician modules, are processed by the parent
            // implementation.
            return super.execute(jsonRow);
        }
        catch (Exception e)
        {
            // The failure result is the exception message, or an empty string when the exception
            // has none.
            result = e.getMessage()!=null? e.getMessage(): "";
            out.log(Level.INFO, "Unable to Execute Row - Reason : "+result, e);
        }
        return result;
    }

    // Copies the template sync object and its attributes for the given domain
    private void addADSyncObjectEntries(Long domainId) throws DataAccessException
    {
        // The inner join fetches the template sync object together with its attribute rows; the
        // template's OBJECT_ID comes from DBUtil.getUVHValues.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSADSyncObjects"));
        selectQuery.addJoin(new Join(Table.getTable("ADSADSyncObjects"),Table.getTable("ADSADSyncObjAttributes"),new String[]{"OBJECT_ID"},new String[]{"OBJECT_ID"},Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_ID"), DBUtil.getUVHValues("ADSADSyncObjects:OBJECT_ID:TEMPLATE","ADSADSyncObjects"), QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));

        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        Row templateRow = dataObject.getFirstRow("ADSADSyncObjects");
        Row adsyncObjectRow = new Row("ADSADSyncObjects");
        // Every column except OBJECT_ID is copied, so the copy does not reuse the template's id.
        // The DOMAIN_ID set below then overrides the template's domain.
        for (Object coloumn : templateRow.getColumns())
        {
            if(!coloumn.equals("OBJECT_ID"))
            {
                adsyncObjectRow.set(coloumn.toString(),templateRow.get(coloumn.toString()));
            }
        }
        DataObject writableDataObject = new WritableDataObject();
        // Each attribute copy is linked through whatever OBJECT_ID the new row holds, so this read
        // must follow the copy loop.
        Object objectId = adsyncObjectRow.get("OBJECT_ID");
        adsyncObjectRow.set("DOMAIN_ID",domainId);
        writableDataObject.addRow(adsyncObjectRow);

        // Each template attribute is copied with only its LDAP name and the new object's id.
        Iterator iterator = dataObject.getRows("ADSADSyncObjAttributes");
        while (iterator.hasNext())
        {
            Row row = (Row) iterator.next();
            Row adsyncObjectAttributeRow = new Row("ADSADSyncObjAttributes");
            adsyncObjectAttributeRow.set("ATTRIB_LDAP_NAME",row.get("ATTRIB_LDAP_NAME"));
            adsyncObjectAttributeRow.set("OBJECT_ID",objectId);
            writableDataObject.addRow(adsyncObjectAttributeRow);

        }
        // The new object row and all its attribute rows are written in a single persistence call.
        CommonUtil.getPersistence().update(writableDataObject);
    }

    /**
     * Flattens COLUMNS into Properties; when a name repeats, the later value overwrites the
     * earlier. A column lacking both name keys, or both value keys, yields null, and Properties
     * rejects null keys and values with a NullPointerException.
     */
    public static Properties constructProperties(JSONObject row) throws Exception
    {
        Properties properties = new Properties();
        JSONArray columns = row.getJSONArray("COLUMNS");
        String name = null;
        String value = null;

        for(int i = 0; i < columns.length(); i++)
        {
            JSONObject column = columns.getJSONObject(i);

            name = column.has("COLUMN_NAME") ? column.optString("COLUMN_NAME", null) : column.optString("NAME", null);
            value = column.has("COLUMN_VALUE") ? column.optString("COLUMN_VALUE", null) : column.optString("VALUE", null);
            properties.put(name, value);
        }
        // PRODUCT_ID is derived with PRODUCT_NAME taking precedence over PRODUCT_SEQ_NUMBER, and
        // empty values are ignored. The derived id overwrites any PRODUCT_ID column.
        if(properties.containsKey("PRODUCT_NAME") && !"".equals(properties.get("PRODUCT_NAME")))
        {
            properties.put("PRODUCT_ID", Log360Util.getProductId(properties.getProperty("PRODUCT_NAME")));
        }
        else if(properties.containsKey("PRODUCT_SEQ_NUMBER") && !"".equals(properties.get("PRODUCT_SEQ_NUMBER")))
        {
            properties.put("PRODUCT_ID", Log360Util.getProductIdFromSeq(properties.getProperty("PRODUCT_SEQ_NUMBER")));
        }


        return properties;
    }

    /**
     * An exact, case-sensitive match against eight module names; null is never a match.
     */
    private boolean isTechnicianSyncModule(String moduleName)
    {
        return moduleName!= null && (moduleName.equals("TechnicianSync")|| moduleName.equals("TechnicianRoleSync")||moduleName.equals("DelegationSync") || moduleName.equals("OMPADAPTenantSync") || moduleName.equals("TenantSync") || moduleName.equals("ForestSync")|| moduleName.equals("OrganizationSync") || moduleName.equals("TechnicianStatusSync"));
    }

    /**
     * A case-insensitive match against eight host-related module names; null is never a match.
     */
    private boolean isHostSyncModules(String moduleName)
    {
        return moduleName != null && (moduleName.equalsIgnoreCase("MemberServerOrWorkStationAddUpdate")
                || moduleName.equalsIgnoreCase("MemberServerOrWorkStationDelete") || moduleName.equalsIgnoreCase("DomainController") || moduleName.equalsIgnoreCase("DomainControllerEnableDisable")
                || moduleName.equalsIgnoreCase("HostAddDeleteSync") || moduleName.equalsIgnoreCase("HostUpdateSync") || moduleName.equalsIgnoreCase("ADSHostModules")
                || moduleName.equalsIgnoreCase("WorkgroupAddDeleteUpdate"));
    }

    /**
     * Mutates the row in place and returns the same object. The first pass resolves a product id
     * from PRODUCT_NAME or PRODUCT_SEQ_NUMBER, with whichever comes later in the array winning,
     * and a domain id from DOMAIN_NAME. -1 marks a value that was not resolved.
     */
    private JSONObject parseData(JSONObject row) throws JSONException
    {
        JSONArray columns = row.getJSONArray("COLUMNS");
        Long productId = -1L;
        Long domainId = -1l;
        boolean hasProductId = false;
        boolean hasDomainId = false;

        for(int i = 0; i < columns.length(); i++)
        {
            JSONObject column = columns.getJSONObject(i);
            String name = column.has("COLUMN_NAME") ? column.optString("COLUMN_NAME", null) : column.optString("NAME", null);
            String value = column.has("COLUMN_VALUE") ? column.optString("COLUMN_VALUE", null) : column.optString("VALUE", null);
            if(name.equalsIgnoreCase("PRODUCT_NAME"))
            {
                productId = Log360Util.getProductId(value);
            }
            else if(name.equalsIgnoreCase("PRODUCT_SEQ_NUMBER"))
            {
                productId = Log360Util.getProductIdFromSeq(value);
            }
            else if(name.equalsIgnoreCase("DOMAIN_NAME"))
            {
                domainId = DeviceManagementUtil.getADSDomainId(value);
            }
        }

        for(int i=0;i<columns.length();i++)
        {
            JSONObject column = columns.getJSONObject(i);
            String name = column.has("COLUMN_NAME") ? column.optString("COLUMN_NAME", null) : column.optString("NAME", null);
            String value = column.has("COLUMN_VALUE") ? column.optString("COLUMN_VALUE", null) : column.optString("VALUE", null);
            // An existing PRODUCT_ID column is overwritten with the first-pass result, which is -1
            // when the row had neither a product name nor a sequence number.
            if(name.equalsIgnoreCase("PRODUCT_ID"))
            {
                column.put("NAME", "PRODUCT_ID");
                column.put("VALUE", productId.toString());
                hasProductId = true;
            }
            else if(name.equalsIgnoreCase("DOMAIN_ID"))
            {
                // DOMAIN_ID is replaced only when it holds "-1". For example, "-1" with
                // DOMAIN_NAME resolving to 5 becomes "5", while "7" stays "7".
                column.put("VALUE", value.equals("-1") ? domainId.toString() : value);
                hasDomainId = true;
            }
        }

        // When the row has no PRODUCT_ID column, one is appended. If the id is still -1, it falls
        // back to the id derived from the publisher's product tag.
        if(!hasProductId)
        {
            productId = productId.equals(Long.valueOf(-1L)) ? Log360Util.getProductIdFromTag(row.optString("PUBLISHER_PRODUCT_TAG_NAME")) : productId;
            JSONObject column = new JSONObject();
            column.put("NAME","PRODUCT_ID");
            column.put("VALUE",productId);
            column.put("ORIGINAL_VALUE",productId);
            columns.put(column);
        }
        // A DOMAIN_ID column is appended only when the domain name resolved to an id.
        if(!hasDomainId && domainId != -1L)
        {
            JSONObject column = new JSONObject();
            column.put("NAME", "DOMAIN_ID");
            column.put("VALUE", domainId);
            column.put("ORIGINAL_VALUE", domainId);
            columns.put(column);
        }
        return row;
    }

    /**
     * Works like constructProperties, but optString without a default gives "" for missing keys,
     * so no null reaches Properties. A null row returns null instead of throwing.
     */
    private Properties getHostDetails(JSONObject row) throws Exception
    {
        Properties properties = new Properties();
        if(row == null)
        {
            out.log(Level.INFO,"getHostDetails - Row is null");
            return null;
        }
        JSONArray columns = row.getJSONArray("COLUMNS");
        String moduleName = row.optString("MODULE_NAME");

        for(int i = 0; i < columns.length(); i++)
        {
            JSONObject column = columns.getJSONObject(i);
            String name = column.has("COLUMN_NAME") ? column.optString("COLUMN_NAME") : column.optString("NAME");
            String value = column.has("COLUMN_VALUE") ? column.optString("COLUMN_VALUE") : column.optString("VALUE");
            properties.put(name, value);
            // The old address is recorded only for the two host add/update modules and only when
            // the sender included ORIGINAL_VALUE.
            if (name.equalsIgnoreCase("HOST_IPADDRESS") &&
                    (moduleName.equalsIgnoreCase("HostAddDeleteSync") || moduleName.equalsIgnoreCase("HostUpdateSync"))
                    && column.has("ORIGINAL_VALUE"))
            {
                // The previous address is kept under the resolved name plus "_OLD". For example,
                // "HOST_IPADDRESS" gives "HOST_IPADDRESS_OLD".
                properties.put(name + "_OLD", column.optString("ORIGINAL_VALUE"));
            }
        }

        // PRODUCT_NAME is always present afterwards, defaulting to "", so later reads never see it
        // missing. PRODUCT_ID follows the same precedence as constructProperties.
        properties.put("PRODUCT_NAME", properties.getOrDefault("PRODUCT_NAME",""));
        if(!"".equals(properties.get("PRODUCT_NAME")))
        {
            properties.put("PRODUCT_ID", Log360Util.getProductId(properties.getProperty("PRODUCT_NAME")));
        }
        else if(properties.containsKey("PRODUCT_SEQ_NUMBER") && !"".equals(properties.get("PRODUCT_SEQ_NUMBER")))
        {
            properties.put("PRODUCT_ID", Log360Util.getProductIdFromSeq(properties.getProperty("PRODUCT_SEQ_NUMBER")));
        }

        return properties;
    }

    /**
     * Maps the domain keys of a DomainConfiguration row to column names. A PRODUCT_NAME key, even
     * an empty one, takes precedence over PRODUCT_SEQ_NUMBER when PRODUCT_ID is recomputed.
     */
    private Properties getDomainProperties(Properties domainProp)
    {
        Properties prop = new Properties();
        prop.put("DOMAIN_NAME",domainProp.getProperty("DomainName"));

        if(domainProp.containsKey("DOMAIN_ID"))
        {
            prop.put("DOMAIN_ID", domainProp.get("DOMAIN_ID"));
        }
        if(domainProp.containsKey("DomainDN"))
        {
            prop.put("DEFAULT_NAMING_CONTEXT",domainProp.getProperty("DomainDN"));
        }
        if(domainProp.containsKey("DomainDNSName"))
        {
            prop.put("DOMAIN_DNS_NAME",domainProp.getProperty("DomainDNSName"));
        }
        if(domainProp.containsKey("PRODUCT_NAME"))
        {
            prop.put("PRODUCT_NAME", domainProp.get("PRODUCT_NAME"));
            prop.put("PRODUCT_ID", Log360Util.getProductId(prop.getProperty("PRODUCT_NAME")));
        }
        else if(domainProp.containsKey("PRODUCT_SEQ_NUMBER"))
        {
            prop.put("PRODUCT_ID", Log360Util.getProductIdFromSeq(domainProp.getProperty("PRODUCT_SEQ_NUMBER")));
        }

        return prop;
    }

    /**
     * The table is chosen from MODULE_NAME: any name other than DomainComputerDetails (compared
     * ignoring case) selects the OU table.
     */
    private void deleteDiscoveredDomainDevicesAndOUs(JSONObject row) throws JSONException, DataAccessException
    {
        JSONArray columns = row.getJSONArray("COLUMNS");
        String tableName = row.optString("MODULE_NAME", null).equalsIgnoreCase("DomainComputerDetails") ? "LOG360DomainComputerDetails" : "LOG360OuContainerGeneralDetails";
        List<String> criColumns = Arrays.asList("OBJECT_GUID", "DOMAIN_ID", "PRODUCT_ID");
        Criteria cri = null;

        for(int i = 0; i < columns.length(); i++)
        {
            JSONObject column = columns.getJSONObject(i);
            String name = column.has("COLUMN_NAME") ? column.optString("COLUMN_NAME", null) : column.optString("NAME", null);
            String value = column.has("COLUMN_VALUE") ? column.optString("COLUMN_VALUE", null) : column.optString("VALUE", null);

            // Criteria are ANDed only for those of the three key columns whose names match
            // exactly. For example, OBJECT_GUID g and PRODUCT_ID 3 with no DOMAIN_ID delete every
            // row where OBJECT_GUID=g and PRODUCT_ID=3.
            if(criColumns.contains(name))
            {
                Criteria cri2 = new Criteria(Column.getColumn(tableName, name), value, QueryConstants.EQUAL);
                cri = cri != null ? cri.and(cri2) : cri2;
            }
        }

        // With none of the key columns present, nothing is deleted.
        if(cri != null)
        {
            CommonUtil.getPersistenceLite().delete(cri);
        }
    }

}
