/*
 * Keeps the ADSHostDetails table and the LOG360Devices and LOG360DeviceStatus tables in step with
 * host and device records that products report, and serves the device-allocation screens and the
 * product REST calls behind them. handleHostModule is the entry for host sync. It first validates
 * the properties into a JSON, then matches existing rows by name, domain and IP through
 * getHostDetailsDo, and inserts, updates or deletes. Last, it mirrors the change into the device
 * status tables through handleDeviceStatusModule. The product sequence number stored on each host
 * decides which request may change or delete that row, and the ADAP and ELA prefixes get special
 * handling. The unallocated-device listings combine discovered computer tables, device status rows
 * and deleted-device records into page rows with a reason text, while addDevices, getDevices,
 * getDeviceStatus and deleteDevice forward requests to the product through
 * Log360Util.executeRestAPI.
 */
package com.calvodex.log360.server.domain;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.log360.server.devicemanagement.DeviceManagementConstants;
import com.calvodex.log360.server.devicemanagement.DeviceManagementUtil;
import com.calvodex.log360.server.devicemanagement.autoallocation.AutoAllocationInterface;
import com.calvodex.log360.server.devicemanagement.autoallocation.AutoAllocationUtil;
import com.calvodex.log360.server.metrack.METrackHandler;
import com.calvodex.log360.server.util.Log360Util;
import com.calvodex.ads.fw.common.response.PredefinedStatusCodes;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HostHandler {

  private static final Logger LOGGER = Logger.getLogger("HostHandler");
  /**
   * Every host sync query and write in this class targets this table, and the getFirstRow and
   * getRows calls read rows back under the same name.
   */
  private static final String TABLENAME = "ADSHostDetails";
	private static final Pattern IPV4_PATTERN = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$"); 
  private static String locahHostName = null;
  
  /**
   * Operation 1 adds or updates the host, 3 deletes it, and any other value updates it. The
   * host-table step runs only when checkAndLoadHostDetails finds a name, a domain and a sequence
   * number. Exceptions are logged and never rethrown.
   */
  public static void handleHostModule(Properties details, int operation) {
		
		// Filled by checkAndLoadHostDetails with the host name, domain name and sequence number.
		// Every branch below reads it, so validation must run first.
		JSONObject host_details = new JSONObject();
		try {
			if (checkAndLoadHostDetails(details, host_details)) {
				if (operation == 1) {
					addOrUpdateADAPorELAHost(details, host_details);
				} else if (operation == 3) {
					checkAndDeleteHostDetails(details, host_details);
				} else {
					LOGGER.info("Updating Hostdetails");
					checkAndUpdateHostDetails(details, host_details);
				}
			} else {
				LOGGER.info("Invalid details found");
			}
		} catch (Exception exp) {
			LOGGER.log(Level.INFO, "Exception while Loading Host details", exp);
		}	finally {
			// The finally block mirrors the change into the device status tables even when
			// validation failed or the host step threw. When DEVICE_TYPE is absent, getProperty
			// returns the literal text HOST_TYPE, which never equals Windows, so in that case only
			// a sequence number starting with ADAP leads here.
			if(details != null && ("Windows".equalsIgnoreCase(details.getProperty("DEVICE_TYPE",
			"HOST_TYPE")) || details.getProperty("PRODUCT_SEQ_NUMBER", "-").startsWith("ADAP"))) {
				handleDeviceStatusModule(operation, details);
			}
		}
	}
	
	/**
	 * Registers a domain controller reported for a known domain. Unknown domains and any operation
	 * other than 1 do nothing, and failures are only logged with their message.
	 */
	public static void handleDomainController(Properties properties, int operation) {
		try {
			String domainName = properties.getProperty("DOMAIN_NAME");
			Long domainId = ADSDomainHandler.getDomainId(domainName);
			
			if (domainId != null) {
				String domainControllerName = properties.getProperty("NAME");
				
				if (operation == 1) {
					Properties dcProperty = new Properties();
					dcProperty.put("DOMAIN_CONTROLLER_NAME", domainControllerName);
					List<String> existingDCs = ADSDomainHandler.getDCList(domainName);
					
					// List.contains uses exact string equality, so a name that differs only in
					// case is added as a new controller.
					if (!existingDCs.contains(domainControllerName)) {
						// New controllers go to the end of the priority order. With two
						// controllers already listed, this one gets PRIORITY_ID 3.
						long priorityId = (long) existingDCs.size() + 1;
						dcProperty.put("PRIORITY_ID", priorityId);
						ArrayList<Properties> dcList = new ArrayList<>();
						dcList.add(dcProperty);
						ADSDomainHandler.addDCs(dcList, domainId);
						LOGGER.log(Level.INFO, "Domain Controller {0} added successfully for the domain - {1}",
								new String[] { domainControllerName, domainName });
					} else {
						LOGGER.log(Level.INFO, "Domain Controller {0} already present for the domain - {1}",
								new String[] { domainControllerName, domainName });
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception occurred while domain controller sync - {0}", e.getMessage());
		}
	}
	
	/**
	 * Returns false without touching the database when details is null or no name can be found.
	 * Otherwise it returns the result of the delete step or of the add/update step.
	 */
	public static boolean handleDeviceStatusModule(int operation, Properties details) {
		
		if(details == null) {
			LOGGER.log(Level.INFO, "Device Details is null");
			return false;
		}
		// Name precedence is DISPLAY_NAME, then HOST_NAME, then NAME, then an existing
		// DEVICE_NAME. A host sent with HOST_NAME web01 and no DISPLAY_NAME is recorded as web01.
		String name = details.getProperty("DISPLAY_NAME", 
				details.getProperty("HOST_NAME", details.getProperty("NAME", details.getProperty("DEVICE_NAME"))));
		
		if(name == null) {
			LOGGER.log(Level.INFO, "handleDeviceStatusModule::name is null, skipping device, operation:"+operation+", details:"+details);
			return false;
		}
		// The caller's Properties are changed in place, so parseDeviceStatusProps can read fixed
		// keys. DEVICE_NAME is overwritten, and DNS_NAME becomes DNS_FULLNAME, else the existing
		// DNS_NAME, else the name itself.
		details.put("DEVICE_NAME", name);
		details.put("DNS_NAME", details.getProperty("DNS_FULLNAME", details.getProperty("DNS_NAME", name)));
		boolean status;
		// Only operation 3 deletes; 1, 2 or any other value adds or updates.
		if(operation == 3) {
			status = deleteDeviceStatus(details);
		}
		else {
			status = addOrUpdateDeviceStatus(details);
		}
		return status;
	}
	public static String getNameFromFQDN(String name) {
		
		try {
			if(name != null && name.contains(".") && !isValidInet4Address(name) ) {
			  name = name.substring(0, name.indexOf("."));
			}
		} catch (Exception exp) {
		  exp.printStackTrace();
		}
		return name;
	}
	
	/**
	 * Full-string match against IPV4_PATTERN. Pattern.matcher throws on null, which
	 * getNameFromFQDN avoids by checking for null first.
	 */
	public static boolean isValidInet4Address(String inet4Address) { 
		
        return IPV4_PATTERN.matcher(inet4Address).matches(); 
  }
	
  /**
   * Deletes ADSHostDetails rows for a host, finding them by the short name and by the old and new
   * IPs. A row is removed only for ADAP requests or when its stored sequence number equals the
   * request's; a request with a different number leaves that row in place.
   */
  private static void checkAndDeleteHostDetails(Properties details, JSONObject host_details) throws JSONException, DataAccessException {
	  String name = getNameFromFQDN(host_details.optString("HOST_NAME"));
	  LOGGER.log(Level.INFO,"Entering checkAndDeleteHostDetails : {0}",name);
	  String domainName = host_details.optString("DOMAIN_NAME");
      String seqNumber = host_details.optString("PRODUCT_SEQ_NUMBER");     
      String host_ip_old = details.get("HOST_IPADDRESS_OLD") != null ? details.get("HOST_IPADDRESS_OLD").toString() : null;
      String host_ip = details.get("HOST_IPADDRESS") != null ? details.get("HOST_IPADDRESS").toString() : null;
      boolean isADAPRequest = seqNumber.startsWith("ADAP");
      // When CommonUtil.isSameHost(name) is true, getHostDetailsDo also runs its IP and DNS-name
      // match even though a domain is given.
      DataObject dobj = getHostDetailsDo(name, domainName, host_ip_old, host_ip, CommonUtil.isSameHost(name));
      if(dobj != null && !dobj.isEmpty()) {
    	  LOGGER.log(Level.INFO,"Deleting existing device : {0}",name);
          // Every matching row is checked, not just the first, because the name, IP and DNS
          // criteria can match several rows.
          Iterator rows = dobj.getRows(TABLENAME);
		  while(rows.hasNext()){
			  Row row = (Row) rows.next();
			  if(isADAPRequest || checkIsValidAction(row, seqNumber)) {
				  dobj.deleteRow(row);   
			  }
		  }
          // The deletions are only marked on the DataObject above; this one update call writes
          // them all.
          CommonUtil.getPersistence(true).update(dobj);
      } else {
        LOGGER.info("Requested Host Not Found in ADSHostDetails");
      }
  }
  
  /**
   * Updates only the first matching row, without shortening the name and without the local-host IP
   * match. Status and license change only when the stored sequence number equals the request's.
   * For ELA sequence numbers, the type and display fields are rewritten whether or not that check
   * passed, and missing values fall back to the host name.
   */
  private static void checkAndUpdateHostDetails(Properties details, JSONObject host_details) throws JSONException, DataAccessException {
	  String name = host_details.optString("HOST_NAME");
      String domainName = host_details.optString("DOMAIN_NAME");
      String seqNumber = host_details.optString("PRODUCT_SEQ_NUMBER");
      String host_ip_old = details.get("HOST_IPADDRESS_OLD") != null ? details.get("HOST_IPADDRESS_OLD").toString() : null;
      String host_ip = details.get("HOST_IPADDRESS") != null ? details.get("HOST_IPADDRESS").toString() : null;
      DataObject dobj = getHostDetailsDo(name, domainName, host_ip_old, host_ip, false);
      if(dobj != null && !dobj.isEmpty()) {
        Row row = dobj.getFirstRow(TABLENAME);
        if(checkIsValidAction(row, seqNumber)) {
        	// findHostStatus turns a missing or non-numeric HOST_STATUS into 1.
        	row.set("HOST_STATUS", findHostStatus(name, details.getProperty("HOST_STATUS"))); 	
          	row.set("LICENSE_CODE", details.getProperty("LICENSE_CODE"));
        }
        if(seqNumber.startsWith("ELA")) {
          row.set("HOST_TYPE", details.getProperty("HOST_TYPE"));
          row.set("DISPLAY_NAME", details.get("DISPLAY_NAME") != null ? details.get("DISPLAY_NAME"): name);
          row.set("HOST_IPADDRESS", details.get("HOST_IPADDRESS") != null ? details.get("HOST_IPADDRESS"): name);
          row.set("DNS_FULLNAME", details.get("DNS_FULLNAME") != null ? details.get("DNS_FULLNAME"): name);
        }
        // updateRow runs even when neither branch changed the row, so the update call may write
        // unchanged values.
        dobj.updateRow(row);
        CommonUtil.getPersistence(true).update(dobj);
      } else {
        LOGGER.info("Requested Host Not Found");
      }
  }

  /**
   * Returns true only for an exact, case-sensitive match with the stored PRODUCT_SEQ_NUMBER. A row
   * whose stored number is null never passes here, whereas addOrUpdateADAPorELAHost accepts null.
   */
  private static boolean checkIsValidAction(Row row, String seqNumber) {
	  String old_seqNumber = (String) row.get("PRODUCT_SEQ_NUMBER");
	  if (old_seqNumber != null && old_seqNumber.equals(seqNumber)) {
		  return true;
	  } else {
		  LOGGER.info("Recived Invalid request, as Sequence number are different");
	  }		
	return false;
  }
  
  /**
   * Inserts a host row, or updates the row that getHostDetailsDo finds. Returns false only for
   * inherited devices. Exceptions during lookup or save are logged, and the method still returns
   * true.
   */
  private static boolean addOrUpdateADAPorELAHost(Properties details, JSONObject host_details) throws JSONException {
    String name = getNameFromFQDN(host_details.optString("HOST_NAME"));
    // The shortened name is written back, so the later steps and getHostDetailsDo use the same
    // form.
    host_details.put("HOST_NAME", name);
    String domainName = host_details.optString("DOMAIN_NAME");
    String seqNumber = host_details.optString("PRODUCT_SEQ_NUMBER");
    String host_ip_old = details.get("HOST_IPADDRESS_OLD") != null ? details.get("HOST_IPADDRESS_OLD").toString() : null;
    // Unlike the delete and update paths, a missing HOST_IPADDRESS starts as an empty string here
    // and is then resolved below.
    String host_ip = details.get("HOST_IPADDRESS") != null ? details.get("HOST_IPADDRESS").toString() : "";
    // The IP is resolved when none was sent or when HOST_IPADDRESS only repeats the name, and an
    // empty result falls back to the name. Example: name web01 with HOST_IPADDRESS web01 takes the
    // resolved address, or stays web01 if resolution returns an empty string.
    if(details.get("HOST_IPADDRESS") == null || name.equalsIgnoreCase(details.get("HOST_IPADDRESS").toString())) {
    	host_ip = CommonUtil.getIPAddress(name);
    }
    if("".equals(host_ip)) {
    	host_ip = name;
    }
    try {

			// An ISINHERITED value of 1 stops here before any lookup, so inherited devices never
			// create or change host rows. The device-status mirror in handleHostModule still runs
			// for them.
			if("1".equals(details.getOrDefault("ISINHERITED","0"))) {
				LOGGER.log(Level.INFO,
				"addOrUpdateADAPorELAHost::Skipping inherited device, device:"+name
						+" | domain:"+domainName);
				return false;
			}

      DataObject dobj = getHostDetailsDo(name, domainName, host_ip_old, host_ip, CommonUtil.isSameHost(name));     
      if(dobj != null && !dobj.isEmpty()) {
    	LOGGER.info("DEVICE_SYNC : Existing host and domain name called for ADD operation : " + name);  
        // Only the first matched row is considered for the ownership checks and the ELA fields
        // below.
        Row row = dobj.getFirstRow(TABLENAME);
        String old_seqNumber = (String) row.get("PRODUCT_SEQ_NUMBER");
        // When the stored owner is null or equal ignoring case, the row is overwritten with the
        // request's status, owner, type, domain and license.
        if(old_seqNumber == null || old_seqNumber.equalsIgnoreCase(seqNumber)) {
        	row.set("HOST_STATUS", findHostStatus(name, details.getProperty("HOST_STATUS"))); 	
        	row.set("PRODUCT_SEQ_NUMBER", seqNumber);
        	row.set("HOST_TYPE", details.getProperty("HOST_TYPE"));
            row.set("DOMAIN_NAME", domainName);
        	row.set("LICENSE_CODE", details.getProperty("LICENSE_CODE"));
        	dobj.updateRow(row);
    	  	CommonUtil.getPersistence(true).update(dobj);
        } else {
		  	String licenseCode = (String)row.get("LICENSE_CODE");
			// && binds tighter than ||. Ownership therefore moves to the new sequence number when
			// the stored license is null, or when the stored license is not R and the request
			// carries license R. Example: stored L with incoming R takes the row over; stored R
			// with incoming R does not.
			if(licenseCode==null||!licenseCode.equalsIgnoreCase("R")&&details.containsKey("LICENSE_CODE")&&details.getProperty("LICENSE_CODE").equalsIgnoreCase("R")){
			  	row.set("HOST_STATUS", findHostStatus(name, details.getProperty("HOST_STATUS"))); 	
	        	row.set("PRODUCT_SEQ_NUMBER", seqNumber);
	            row.set("DOMAIN_NAME", domainName);
				row.set("LICENSE_CODE",details.getProperty("LICENSE_CODE"));
			   	dobj.updateRow(row);
			   	CommonUtil.getPersistence(true).update(dobj);
				} else {
				LOGGER.info("Source seqno and license check not matched : " + name + "  old_seqNumber : " + old_seqNumber + "  seqNumber: " + seqNumber);
				}
			// This line is logged for every owner mismatch, including the takeover case just
			// above.
			LOGGER.info("Source seqno not matched : " + name + "  old_seqNumber : " + old_seqNumber + "  seqNumber: " + seqNumber);
		}
        // The ELA fields are applied after the ownership checks and saved again below, even when
        // ownership did not match.
        if(seqNumber.startsWith("ELA")) {
          row.set("DISPLAY_NAME", details.get("DISPLAY_NAME") != null ? details.get("DISPLAY_NAME"): name);
          row.set("HOST_IPADDRESS", details.get("HOST_IPADDRESS") != null ? details.get("HOST_IPADDRESS"): name);
          row.set("DNS_FULLNAME", details.get("DNS_FULLNAME") != null ? details.get("DNS_FULLNAME"): name);
          row.set("HOST_TYPE", details.getProperty("HOST_TYPE"));
          LOGGER.info("Updating ELA related changes");
        }
        dobj.updateRow(row);
        CommonUtil.getPersistence(true).update(dobj);
      } else {
    	// No match, so a new row is built. PRODUCT_SEQ_NUMBER is read straight from details and
    	// holds the same value as seqNumber. IP and display name fall back to the host name, and
    	// DNS_FULLNAME falls back to DNS_NAME.
    	Row row = new Row(TABLENAME);
    	row.set("HOST_STATUS", findHostStatus(name, details.getProperty("HOST_STATUS")));
        row.set("DNS_NAME", details.getProperty("DNS_NAME"));
        row.set("HOST_NAME", name);
        row.set("LICENSE_CODE", details.getProperty("LICENSE_CODE"));
        row.set("DOMAIN_NAME", domainName);
        row.set("HOST_TYPE", details.getProperty("HOST_TYPE"));
        row.set("PRODUCT_SEQ_NUMBER", details.getProperty("PRODUCT_SEQ_NUMBER"));
        row.set("HOST_IPADDRESS", details.getProperty("HOST_IPADDRESS") != null ? details.getProperty("HOST_IPADDRESS"): name);
        row.set("DISPLAY_NAME", details.getProperty("DISPLAY_NAME") != null ? details.getProperty("DISPLAY_NAME"): name);
        row.set("DNS_FULLNAME", details.getProperty("DNS_FULLNAME") == null ? details.getProperty("DNS_NAME"): details.getProperty("DNS_FULLNAME"));
        dobj.addRow(row);
        // add inserts the new row, while the branches above call update on rows that were read
        // from the table.
        CommonUtil.getPersistence(true).add(dobj);  
        LOGGER.info("DEVICE_SYNC : ADSHostdetails inserted : " + name + " " + domainName);
      }
    } catch(Exception exp) {
       LOGGER.info("DEVICE_SYNC : Exception occurred While finding existing Row   Details : " + exp.getMessage());
    }
    return true;
  }

  /**
   * Parses HOST_STATUS. Null, blank or non-numeric text such as up is logged and yields 1, while
   * numbers such as 0 or 2 pass through unchanged.
   */
  private static int findHostStatus(String name, String host_status) {
  
    try {
      return Integer.parseInt(host_status);
    } catch (Exception exp) {
      LOGGER.info("Exception occurred While finding Host status for : " + name);
    } 
    return 1;
  }

  /**
   * Builds the lookup used by every host sync path. With a real domain (not null, not -, not
   * WORKGROUP), it matches HOST_NAME restricted to that domain's names. Without a domain, or when
   * checkLocalHost is set, it widens the search and queries again, replacing the first result. One
   * of the two queries always runs.
   */
  private static DataObject getHostDetailsDo(String name, String domainName, String hostipOld, String hostip, boolean checkLocalHost) throws DataAccessException, JSONException {
    DataObject dobj = null;
    // The false flag makes these comparisons case-insensitive. Both the name as given and its part
    // before the first dot are tried, so web01 and web01.corp.local find the same row.
    Criteria crit = new Criteria(Column.getColumn(TABLENAME, "HOST_NAME"), name, QueryConstants.EQUAL, false);
    crit = crit.or(new Criteria(Column.getColumn(TABLENAME, "HOST_NAME"),getNameFromFQDN(name), QueryConstants.EQUAL, false));
    boolean isDomainPresent = domainName != null && !domainName.equalsIgnoreCase("-") && !domainName.equalsIgnoreCase(DeviceManagementConstants.CategoryType.WORKGROUP.toString());
    if(isDomainPresent) {
      // The flat and DNS names are added only when the domain record has them, so rows stored
      // under any of the three domain names match.
      JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
      Criteria child = new Criteria(Column.getColumn(TABLENAME, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
      if(domainDetails.has("DOMAIN_FLAT_NAME")) {
        child = child.or(new Criteria(Column.getColumn(TABLENAME, "DOMAIN_NAME"), domainDetails.optString("DOMAIN_FLAT_NAME"), QueryConstants.EQUAL, false));
      }
      if(domainDetails.has("DOMAIN_DNS_NAME")) {
          child = child.or(new Criteria(Column.getColumn(TABLENAME, "DOMAIN_NAME"), domainDetails.optString("DOMAIN_DNS_NAME"), QueryConstants.EQUAL, false));
      }
      crit = crit.and(child);
      // Without checkLocalHost, this domain-scoped result is the one returned.
      dobj = CommonUtil.getPersistence().get(TABLENAME, crit);
    }
    if(!isDomainPresent || checkLocalHost) {
      String ipAddress = CommonUtil.getIPAddress(name);
      // Name, resolved IP, old IP and new IP are each tried against HOST_NAME and against
      // HOST_IPADDRESS with the CONTAINS comparator, and DNS_NAME must equal the name.
      Criteria criteria = new Criteria(Column.getColumn(TABLENAME, "HOST_NAME"), new String[] { name, ipAddress, hostipOld, hostip }, QueryConstants.CONTAINS, false);
      criteria = criteria.or(new Criteria(Column.getColumn(TABLENAME, "HOST_IPADDRESS"), new String[]{name, ipAddress, hostip, hostipOld}, QueryConstants.CONTAINS, false));
      criteria = criteria.or(new Criteria(Column.getColumn(TABLENAME, "DNS_NAME"), name, QueryConstants.EQUAL, false));
      // The widened criteria are ORed onto crit. In the checkLocalHost case, a row that matches by
      // IP or DNS name is therefore found even outside the domain.
      crit = crit.or(criteria);
      dobj = CommonUtil.getPersistence().get(TABLENAME, crit);
    }
    return dobj;
  }

  /**
   * Copies the three keys every host operation needs into json, and returns false as soon as one
   * is missing, leaving json partly filled. HOST_NAME is shortened, but the NAME fallback is
   * copied as is. A DOMAIN_NAME of - is accepted here and treated as no domain later.
   */
  private static boolean checkAndLoadHostDetails(Properties details, JSONObject json) throws JSONException {
    if(details == null) {
      return false;
    }
    if(details.containsKey("HOST_NAME")) {
      json.put("HOST_NAME", getNameFromFQDN(details.getProperty("HOST_NAME")));
    } else if(details.containsKey("NAME")) {
      json.put("HOST_NAME", details.getProperty("NAME"));
    } else {
      LOGGER.info("Host Name has null value");
      return false;
    }
    if(details.containsKey("DOMAIN_NAME")) {
      json.put("DOMAIN_NAME", details.getProperty("DOMAIN_NAME"));
    } else {
      LOGGER.info("Domain Name has null value");
      return false;
    }
    if(details.containsKey("PRODUCT_SEQ_NUMBER")) {
      json.put("PRODUCT_SEQ_NUMBER", details.getProperty("PRODUCT_SEQ_NUMBER"));
    } else {
      LOGGER.info("Product unique number has null value");
      return false;
    }
    return true;
  }
  
  
  /**
   * Moves a host from one product sequence number to another within a domain. The device is
   * matched by DNS or host name with case-sensitive equality, and by either the source or the
   * destination number. A repeated call after a move therefore still finds the row and sets
   * destination again. Only the first matching row changes, and nothing happens when source or
   * destination is null.
   */
  public static void changeDeviceSourceStamp(String domain, String devicename, String source, String destination) throws DataAccessException {
    
    if(source != null && destination != null) {
      Criteria domainCriteria = getDomainCriteria(domain);
      Criteria deviceCriteria = new Criteria(Column.getColumn(TABLENAME, "DNS_NAME"), devicename, QueryConstants.EQUAL );
      deviceCriteria = deviceCriteria.or(new Criteria(Column.getColumn(TABLENAME, "HOST_NAME"), devicename, QueryConstants.EQUAL ));

      Criteria seqNumber = new Criteria(Column.getColumn(TABLENAME, "PRODUCT_SEQ_NUMBER"), source, QueryConstants.EQUAL );
      seqNumber = seqNumber.or(new Criteria(Column.getColumn(TABLENAME, "PRODUCT_SEQ_NUMBER"), destination, QueryConstants.EQUAL ));
      
      // When no row is found this only logs. A DataAccessException from the query reaches the
      // caller.
      DataObject dobj = CommonUtil.getPersistence(true).get(TABLENAME, domainCriteria.and(deviceCriteria).and(seqNumber));
      if(!dobj.isEmpty()) {
        Row row = dobj.getFirstRow(TABLENAME);
        row.set("PRODUCT_SEQ_NUMBER", destination);
        dobj.updateRow(row);
        CommonUtil.getPersistence(true).update(dobj);
        LOGGER.info("Successfully updated product new sequence number from  " +source+ "  to " + destination);
      } else {
        LOGGER.info("Unable to convert from  " +source+ "  to " + destination + "  the selected device not found in log360");
      }
    }
  }
  /**
   * Removes, in one delete, every host row owned by seqNumber under any form of the domain's name.
   * Failures are only logged.
   */
  public static void deleteAssociateHostDetails(String seqNumber, String domainName){
    
    try {
      LOGGER.info("Force Delete Hosts Called for Sequence Number : "+seqNumber+"  DoaminName : "+domainName);
      if(seqNumber != null) {
        Criteria crit = getDomainCriteria(domainName);        
        crit = crit.and(new Criteria(Column.getColumn(TABLENAME, "PRODUCT_SEQ_NUMBER"), seqNumber, QueryConstants.EQUAL)); 
        CommonUtil.getPersistence(true).delete(crit);
      } else {
        LOGGER.info("Sequence number has null value");
      }
    } catch (Exception exp) {
      LOGGER.info("Unable to delete Host details from deleted Domain : " + domainName);
    }
  }

  /**
   * Matches DOMAIN_NAME case-insensitively against the domain's name, DNS name and flat name, all
   * read from ADSDomainHandler.getDomainDetails.
   */
  private static Criteria getDomainCriteria(String domainName) {
    
    JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
    Criteria crit = new Criteria(Column.getColumn(TABLENAME, "DOMAIN_NAME"), domainDetails.opt("DOMAIN_NAME"), QueryConstants.EQUAL, false);   
    crit = crit.or(new Criteria(Column.getColumn(TABLENAME, "DOMAIN_NAME"), domainDetails.opt("DOMAIN_DNS_NAME"), QueryConstants.EQUAL, false));
    crit = crit.or(new Criteria(Column.getColumn(TABLENAME, "DOMAIN_NAME"), domainDetails.opt("DOMAIN_FLAT_NAME"), QueryConstants.EQUAL, false));
    return crit;
  }
  
  /**
   * Resolves the product's SEQUENCE_ID from ADSProductDetails and deletes every host row stored
   * under it. An unknown product ID deletes nothing and only logs.
   */
  public static void deleteAssociateHostDetails(Long productID){
    
    try {
      LOGGER.log(Level.INFO, "Force Delete Hosts Called for Product : {0}",productID);
	  Criteria criteria = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productID, QueryConstants.EQUAL);
	  DataObject dataObject = CommonUtil.getPersistence().get("ADSProductDetails", criteria);
      if(!dataObject.isEmpty()) {
		// Only the first ADSProductDetails row is used for the sequence number.
		criteria = new Criteria(Column.getColumn(TABLENAME, "PRODUCT_SEQ_NUMBER"), dataObject.getFirstValue("ADSProductDetails","SEQUENCE_ID"), QueryConstants.EQUAL, false); 
		CommonUtil.getPersistence(true).delete(criteria);
		LOGGER.log(Level.INFO, "Deleted devices associated to Product ID - {0}",productID);
      } else {
		LOGGER.log(Level.INFO, "No devices associated to Product ID - {0}",productID);
      }
    } catch (Exception exp) {
      LOGGER.log(Level.INFO, "Unable to delete Host details for Product : {0}", productID);
    }
  }
  
  /**
   * Sets LICENSE_CODE on every host row of the sequence number in one UpdateQuery, without reading
   * the rows first. Errors are printed, not thrown.
   */
  public static void updateLicenseCode(String productSeqNumber, String licenseCode){
    
    try {
      UpdateQuery updateQuery = new UpdateQueryImpl(TABLENAME);
      updateQuery.setUpdateColumn("LICENSE_CODE", licenseCode);
      updateQuery.setCriteria(new Criteria(Column.getColumn(TABLENAME, "PRODUCT_SEQ_NUMBER"), productSeqNumber, QueryConstants.EQUAL));
      CommonUtil.getPersistenceLite().update(updateQuery);
    } catch(Exception exp) {
      exp.printStackTrace();
    }
  }

  /**
   * Add or update the device in ADS management module
   * @param details  Properties
   * @return whether successfully added/updated
   */
  private static boolean addOrUpdateDeviceStatus(Properties details) {
		// Stays false unless a write succeeds. Both the insert path and the update path set it
		// only after the persistence call returns.
		boolean retVal = false;
		try {
			Map<String, Object> props = parseDeviceStatusProps(details);
			Long productId = (Long) props.get("PRODUCT_ID");
			LOGGER.log(Level.INFO,
					"addOrUpdateDeviceStatus: adding/updating device status for:"+details.getProperty("DEVICE_NAME")+" | productId:"+productId+" | domainName:"+props.get("CATEGORY_NAME"));

            // For ADAP products, a HOST_TYPE of 101 returns false before any device query runs.
            if( String.valueOf(101L).equals(details.getProperty("HOST_TYPE"))
            && "ADAP".equalsIgnoreCase(CommonUtil.getProductTagName(productId)) ) {
				LOGGER.log(Level.INFO, "Skipping DC for ADAP");
				return false;
            }
			
			DeviceManagementConstants.CategoryType categoryType = (DeviceManagementConstants.CategoryType) props.get("CATEGORY_TYPE");
			
			DataObject dao = getDeviceStatusDetailsDO(productId, categoryType, (Long) props.get("CATEGORY_ID"),
					(String) props.get("CATEGORY_NAME"), (String) props.get("DEVICE_NAME"),
					(String) props.get("OBJECT_GUID"));
			
      		// No LOG360Devices row matched, so the device and its first status row are inserted
      		// together in one add.
      		if(dao.size("LOG360Devices") < 1) {
      			Row row = new Row("LOG360Devices");
      			// generateValues fills the generated DEVICE_ID that the status row copies below,
      			// so it must run before that copy.
      			DataAccess.generateValues(row);
      			row.set("DEVICE_NAME", props.get("DEVICE_NAME"));
      			row.set("DNS_NAME", props.get("DNS_NAME"));
				row.set("IPADDRESS", props.get("IPADDRESS"));
      			row.set("OBJECT_GUID", props.get("OBJECT_GUID"));
      			row.set("CATEGORY_TYPE", categoryType.name());
      			row.set("CATEGORY_NAME", props.get("CATEGORY_NAME"));
      			row.set("CATEGORY_ID", props.get("CATEGORY_ID"));
      			dao.addRow(row);
      			Row statusRow = new Row("LOG360DeviceStatus");
      			statusRow.set("DEVICE_ID", row.get("DEVICE_ID"));
      			statusRow.set("PRODUCT_ID", productId);
      			statusRow.set("STATUS_CODE", props.get("STATUS_CODE"));
      			// DEVICE_SOURCE_ID is 4 for every status row this class creates, both here and in
      			// the update path below.
      			statusRow.set("DEVICE_SOURCE_ID", 4);
      			dao.addRow(statusRow);
      			CommonUtil.getPersistenceLite().add(dao);
      			retVal = true;
      		}
      		else {
      			// Only the first matched device is updated, and only its IP; a null IP keeps the
      			// stored value.
      			Row row = dao.getFirstRow("LOG360Devices");

				String ipAddr = (String)props.get("IPADDRESS");
				row.set("IPADDRESS", ipAddr != null ? ipAddr : row.get("IPADDRESS"));
	            dao.updateRow(row);
      			// Through the left join, a device can hold status rows for several products, so
      			// the row for this product is picked out.
      			Criteria cri = new Criteria(Column.getColumn("LOG360DeviceStatus", "DEVICE_ID"), row.get("DEVICE_ID"), QueryConstants.EQUAL);
      			cri = cri.and(new Criteria(Column.getColumn("LOG360DeviceStatus", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
      			Row statusRow = dao.getRow("LOG360DeviceStatus", cri);
      			if(statusRow != null) {
      				statusRow.set("STATUS_CODE", props.get("STATUS_CODE"));
      				dao.updateRow(statusRow);
      			}
      			else {
      				statusRow = new Row("LOG360DeviceStatus");
          			statusRow.set("DEVICE_ID", row.get("DEVICE_ID"));
          			statusRow.set("PRODUCT_ID", productId);
          			statusRow.set("STATUS_CODE", props.get("STATUS_CODE"));
          			statusRow.set("DEVICE_SOURCE_ID", 4);
          			dao.addRow(statusRow);
      			}
      			// One update call writes both the changed rows and any newly added status row.
      			CommonUtil.getPersistenceLite().update(dao);
      			retVal = true;
      		}
		} 
		catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception occurred while adding/updating device status : "+exp.getMessage());
			exp.printStackTrace();
		}
		LOGGER.log(Level.INFO,"addOrUpdateDeviceStatus: return status:"+retVal);
		return retVal;
	}

    /**
     * Delete the device in ADS management module
     */
	private static boolean deleteDeviceStatus(Properties details) {
		boolean retVal = false;
		// Collects the device's identity for the ADAP deleted-device record. DEVICE_ID and
		// DNS_NAME are added once the stored row is found.
		JSONObject deletedDevice = new JSONObject();
		try {
			Map<String, Object> props = parseDeviceStatusProps(details);
			
			deletedDevice.put("DEVICE_NAME", props.get("DEVICE_NAME"));
			deletedDevice.put("CATEGORY_TYPE", props.get("CATEGORY_TYPE"));
			deletedDevice.put("CATEGORY_NAME", props.get("CATEGORY_NAME"));
			deletedDevice.put("OBJECT_GUID",props.get("OBJECT_GUID"));
			// IPADDRESS comes from details only. HOST_IPADDRESS is not consulted here, unlike in
			// parseDeviceStatusProps.
			deletedDevice.put("IPADDRESS", details.getProperty("IPADDRESS"));
			deletedDevice.put("PRODUCT_ID", props.get("PRODUCT_ID"));

			LOGGER.log(Level.INFO,
					"deleteDeviceStatus: deleting device status for:"+details.getProperty("DEVICE_NAME")+" | domain:"+props.get("CATEGORY_NAME")
							+ " | productId:" + props.get("PRODUCT_ID")
							+ " | categoryId:" + props.get("CATEGORY_ID"));

			DataObject dao = getDeviceStatusDetailsDO((Long)props.get("PRODUCT_ID"), 
					(DeviceManagementConstants.CategoryType) props.get("CATEGORY_TYPE"),
							(Long) props.get("CATEGORY_ID"), (String) props.get("CATEGORY_NAME"),
							(String) props.get("DEVICE_NAME"),
							(String) props.get("OBJECT_GUID"));

			if(dao.size("LOG360Devices") > 0) {
    			Row row = dao.getFirstRow("LOG360Devices");
				Long deviceId = (Long) row.get("DEVICE_ID");
				deletedDevice.put("DEVICE_ID", deviceId);
				deletedDevice.put("DNS_NAME", (String) row.get("DNS_NAME"));
				// ADAP deletions also write a LOG360DeletedDevices row. The unallocated listings
				// read these rows to show the cannot-run-auto-allocation reason.
				if(details.getProperty("PRODUCT_SEQ_NUMBER", "-").startsWith("ADAP")){
					addADAPDeletedDevice(deletedDevice);
				}
				Criteria cri = new Criteria(Column.getColumn("LOG360DeviceStatus", "DEVICE_ID"), row.get("DEVICE_ID"), QueryConstants.EQUAL);
    			// More than one loaded status row means other products still hold the device, so
    			// only this product's status is removed. Otherwise the status rows and the device
    			// row go together. Example: with statuses for products 3 and 7, deleting for 3
    			// keeps the device and 7's status.
    			if(dao.size("LOG360DeviceStatus") > 1) {
    				Criteria prodCri = new Criteria(Column.getColumn("LOG360DeviceStatus", 
									"PRODUCT_ID"), props.get("PRODUCT_ID"), QueryConstants.EQUAL);
    				dao.deleteRows("LOG360DeviceStatus", cri.and(prodCri));
    			}
    			else {
    				dao.deleteRows("LOG360DeviceStatus", cri);
    				dao.deleteRow(row);
    			}
    			CommonUtil.getPersistenceLite().update(dao);
    			retVal = true;
    		}
    		else {
    			LOGGER.log(Level.INFO, "Device not found");
    		}
		} 
		catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception occurred while deleting device status : "+exp.getMessage());
			exp.printStackTrace();
		}
		LOGGER.log(Level.INFO,"deleteDeviceStatus: return status:"+retVal);
		return retVal;
	}

	/**
	 * Returns the OBJECT_GUID of the first discovered computer in the domain and product whose
	 * name matches case-insensitively. Returns null when nothing matches or the query fails.
	 */
	public static String getObjectGuid(String deviceName, Long domainId, Long productId){
		String guid = null;
		try {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("LOG360DomainComputerDetails"));
			sql.addSelectColumns(DBUtil.getSelectColumnList("LOG360DomainComputerDetails",new String[]{"OBJECT_GUID", "NAME", "DOMAIN_ID", "PRODUCT_ID"}));
			Criteria cri = new Criteria(Column.getColumn("LOG360DomainComputerDetails", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("LOG360DomainComputerDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
			cri = cri.and(new Criteria(Column.getColumn("LOG360DomainComputerDetails", "NAME"), deviceName, QueryConstants.EQUAL, false));
			sql.setCriteria(cri);

			DataObject dao = CommonUtil.getPersistenceLite().get(sql);
			if(!dao.isEmpty()){
				Row row = dao.getFirstRow("LOG360DomainComputerDetails");
				guid = (String)row.get("OBJECT_GUID");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return guid;
	}
	
	/**
	 * Loads matching devices together with their status rows for every product; the left join also
	 * brings back devices that have no status. The criteria chain left to right as ((name and
	 * type) or guid) and (category name or category id), so a matching GUID finds a device even
	 * under a different name.
	 */
	public static DataObject getDeviceStatusDetailsDO(Long productId, DeviceManagementConstants.CategoryType categoryType, Long categoryId,
			String categoryName, String name, String guid) throws DataAccessException {
		
		SelectQuery sql = new SelectQueryImpl(Table.getTable("LOG360Devices"));
		sql.addSelectColumn(Column.getColumn(null, "*"));
		Join join = new Join("LOG360Devices", "LOG360DeviceStatus", new String [] {"DEVICE_ID"},
				new String [] {"DEVICE_ID"}, Join.LEFT_JOIN);
		sql.addJoin(join);
		
		Criteria cri = new Criteria(Column.getColumn("LOG360Devices", "DEVICE_NAME"), name, QueryConstants.EQUAL, false);
		cri = cri.and(new Criteria(Column.getColumn("LOG360Devices", "CATEGORY_TYPE"), categoryType.name(), QueryConstants.EQUAL, false));
		if(guid != null)
			cri = cri.or(new Criteria(Column.getColumn("LOG360Devices", "OBJECT_GUID"), guid, QueryConstants.EQUAL, false));
		if(categoryName != null) {
			Criteria domainCri = new Criteria(Column.getColumn("LOG360Devices", "CATEGORY_NAME"), categoryName, QueryConstants.EQUAL, false);
			// For DOMAIN, the categoryId argument is not used; any ID from
			// getDomainIdListFromAllProdDomains is accepted instead.
			if(DeviceManagementConstants.CategoryType.DOMAIN.equals(categoryType)) {
				List<Long> domainIdList = DeviceManagementUtil.getDomainIdListFromAllProdDomains(productId, categoryName);
				domainCri = domainCri.or(new Criteria(Column.getColumn("LOG360Devices", "CATEGORY_ID"),
								domainIdList.toArray(new Long[0]), QueryConstants.IN));
			}
			else {
				domainCri = domainCri.or(new Criteria(Column.getColumn("LOG360Devices", "CATEGORY_ID"),
								categoryId, QueryConstants.EQUAL));
			}
			cri = cri.and(domainCri);
		}
		sql.setCriteria(cri);
		return CommonUtil.getPersistenceLite().get(sql);
	}

	/**
	 * Builds one page of the domain device picker: discovered computers of the product's domain
	 * not hidden by their status, each with OU, OS and a localized reason. totalCount is taken
	 * before paging. Errors are printed and leave an empty or partly filled result.
	 */
	public static JSONObject getUnallocatedDomainDevices(Long productId, String domainName, Integer startIdx,
			Integer limit, String searchText, JSONObject filterQuery, ADSResourceBundle rb) {
        JSONObject retJson = new JSONObject();
        JSONArray jarr = new JSONArray();
        try {
		    SelectQuery sql = new SelectQueryImpl(Table.getTable("LOG360DomainComputerDetails"));
        	sql.addSelectColumn(Column.getColumn(null, "*"));
        	List<Long> domainIdList = DeviceManagementUtil.getDomainIdList(productId, domainName);
        	// Computers whose root DN matches the Deleted Objects pattern are dropped, and
        	// getOSTypeCriteria narrows the rest by product.
        	Criteria cri = new Criteria(Column.getColumn("LOG360DomainComputerDetails", "DOMAIN_ID"), domainIdList.toArray(new Long[0]), QueryConstants.IN);
			cri = cri.and(new Criteria(Column.getColumn("LOG360DomainComputerDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
			cri = cri.and(new Criteria(Column.getColumn("LOG360DomainComputerDetails", "OBJECTROOT_DN"), "CN=Deleted Objects,*", QueryConstants.NOT_LIKE));	
			cri = cri.and(getOSTypeCriteria(productId));
			cri = cri.and(getSearchAndFilterCriteria(DeviceManagementConstants.CategoryType.DOMAIN, searchText, filterQuery));

			List<Long> deviceStatusDomainIdList = DeviceManagementUtil.getDomainIdListFromAllProdDomains(productId, domainName);
			// Status codes to hide are normally just 1, plus 0 when the unallocated column filter
			// (-2) is applied. Example: COL_FILTER [-2] gives {1, 0}.
			List<Long> exStatusCodes = Arrays.asList(isUnallocatedFilterApplied(filterQuery) ? new Long[]{ 1L,
					0L} : new Long[]{ 1L});
    		        	
			DataObject deviceDO = CommonUtil.getPersistenceLite().get(AutoAllocationUtil.getDeviceSQL(productId, DeviceManagementConstants.CategoryType.DOMAIN, 
														deviceStatusDomainIdList.toArray(new Long[0]), null, searchText, exStatusCodes));
			// AutoAllocationUtil.getDeviceSQL receives the hidden codes and the search text. The
			// DEVICE_NAME values it returns are excluded from the listing with a case-insensitive
			// NOT_IN.
			Object[] allocNamesList = DBUtil.getValuesFromDO(deviceDO, "LOG360Devices", "DEVICE_NAME");
	        if(allocNamesList != null) {
	        	cri = cri.and(new Criteria(Column.getColumn("LOG360DomainComputerDetails", "NAME"), allocNamesList, QueryConstants.NOT_IN, false));
	        }
	        
        	sql.setCriteria(cri);
        	// Counted after all criteria but before the range is set, so the count is the full
        	// result size used for paging.
        	long totalCount = Log360Util.getTotalCountFromQuery(sql);
        	if(startIdx != null && limit != null) {
        		sql.setRange(new Range(startIdx, limit));
        	}
        	sql.addSortColumn(new SortColumn("LOG360DomainComputerDetails", "NAME", true));
			DataObject dao = CommonUtil.getPersistenceLite().get(sql);
			// OU names are fetched once for all root DNs on the page and looked up per row below.
			DataObject ouDao = getOUDataObject(productId, domainIdList, DBUtil.getValuesFromDO(dao, "LOG360DomainComputerDetails", "OBJECTROOT_DN"));
    		if(!dao.isEmpty()){		
				// The default reason, used when neither a status nor a deleted-device record
				// applies, depends on whether auto allocation is on.
				String defaultStatus = AutoAllocationUtil.getAutoAllocationStatus(productId) ? "ads.statuscode.displaytext.auto_alloc_task_not_ran_for_this_device" : "-";
    			DataObject delDevicesDO = getDeletedDevices(productId, DeviceManagementConstants.CategoryType.DOMAIN, domainName);
    			Object[] namesList = DBUtil.getValuesFromDO(dao, "LOG360DomainComputerDetails", "NAME");
    			DataObject devicesDO = getDevicesDO(productId, DeviceManagementConstants.CategoryType.DOMAIN, deviceStatusDomainIdList.toArray(new Long[0]),
    					domainName, namesList);
    			Criteria prodCri = new Criteria(Column.getColumn("LOG360DeviceStatus", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
    			
    			Iterator<Row> iter = dao.getRows("LOG360DomainComputerDetails");
	            while(iter.hasNext()) {
	            	Row row = iter.next();
	            	JSONObject json = new JSONObject();
	            	// Domain rows use OBJECT_GUID as their DEVICE_ID value, while the workgroup
	            	// listing uses NAME.
	            	json.put("LOG360Devices_DEVICE_ID", row.get("OBJECT_GUID"));
	            	json.putOpt("LOG360Devices_DEVICE_NAME", row.get("NAME"));
	            	json.putOpt("LOG360Devices_OS", row.get("OPERATINGSYSTEM") != null ? row.get("OPERATINGSYSTEM") : "-");
	            	String ou = "-";
	            	// The OU name comes from the preloaded OU rows by exact DN, and a missing
	            	// match shows -.
	            	cri = new Criteria(Column.getColumn("LOG360OuContainerGeneralDetails", "DISTINGUISHEDNAME"), row.get("OBJECTROOT_DN"), QueryConstants.EQUAL);
	    			Row row2 = ouDao.getRow("LOG360OuContainerGeneralDetails", cri);
					if(row2 != null){
						ou = (String)row2.get("NAME");
					}
					json.putOpt("LOG360Devices_OU", ou);
					
					boolean hasStatus = false;
					String status = defaultStatus;
					// A device row matches by GUID or by case-insensitive name, and only its
					// status for this product counts.
					cri = new Criteria(Column.getColumn("LOG360Devices", "OBJECT_GUID"), row.get("OBJECT_GUID"), QueryConstants.EQUAL);
					cri = cri.or(new Criteria(Column.getColumn("LOG360Devices", "DEVICE_NAME"), row.get("NAME"), QueryConstants.EQUAL, false));
					Row row3 = devicesDO.getRow("LOG360Devices", cri);
	    			if(row3 != null) {
		    			cri = new Criteria(Column.getColumn("LOG360DeviceStatus", "DEVICE_ID"), row3.get("DEVICE_ID"), QueryConstants.EQUAL);
	    				Row statusRow = devicesDO.getRow("LOG360DeviceStatus", cri.and(prodCri));
	    				if(statusRow != null) {
						  	Long statusCode = (Long)statusRow.get("STATUS_CODE");
					  		// Rows whose status is hidden are skipped after the count was taken,
					  		// so a page can hold fewer than limit rows.
					  		if(exStatusCodes.contains(statusCode)) {
						  		continue;
					  		}
							else {
								hasStatus = true;
								BaseStatusCode bsc = BaseStatusCode.getBaseStatusCode((Long)statusRow.get("STATUS_CODE"));
								// Status 0 shows already allocated and disables the checkbox. A
								// base code whose original code is 65535 shows the
								// auto-allocation-failed text, and any other code shows its own
								// text.
								if(statusCode.longValue() == 0L) {
									status = "ads.admin.device_allocation.popup.msg.already_allocated";
								}
								else if(bsc.getOrgStatusCode() == 65535L) {
					  				status = BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.AUTO_ALLOCATION_FAILED).getDisplayTextKey();
					  			}
					  			else {
									status = bsc.getDisplayTextKey();
					  			}
								json.put("isCheckedDisabled", statusCode.longValue() == 0L);
							}
						}
	    			}

					// Only devices without a visible status are checked against the deleted-device
					// records, matched by GUID.
					if(!hasStatus){
						cri = new Criteria(Column.getColumn("LOG360DeletedDevices", "OBJECT_GUID"), row.get("OBJECT_GUID"), QueryConstants.EQUAL);
    					Row delDevicesRow = delDevicesDO.getRow("LOG360DeletedDevices", cri);
	    				if(delDevicesRow != null) {
					 		status = "ads.statuscode.displaytext.cannot_run_auto_alloc_on_prev_del_device";
						}
					}

					json.put("LOG360Devices_REASON", rb.getString(status));
					jarr.put(json);
	            }
			}

			// The error is added only when nothing matched and the product has no discovered
			// domain or workgroup computers at all. 0xFFFF is 65535.
			if(totalCount < 1 && (getDiscoveredDomainDevicesCount(productId) + getDiscoveredWkgDevicesCount(productId) == 0)) {
				JSONObject error = new JSONObject();
				error.put("ERROR_CODE", 0xFFFF);
				error.put("STATUS_MESSAGE", MessageFormat.format(rb.getString("ads.admin.device_allocation.popup.error_msg.update_details_in_integration_page"),
									CommonUtil.getProductName(productId)));
				error.put("SEVERITY", "SEVERE");
				retJson.put("ERROR", error);
			}

			retJson.put("tableData", jarr);
            // A count below 1 is reported as 0.
            retJson.put("totalCount", totalCount > 0 ? totalCount : 0);   
        } catch(Exception ex) {
        	ex.printStackTrace();
        }
        return retJson;
	}

	/**
	 * Counts every discovered domain computer of the product, with no domain filter.
	 */
	private static Long getDiscoveredDomainDevicesCount(Long productId) {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("LOG360DomainComputerDetails"));
		sql.addSelectColumn(Column.getColumn(null, "*").count());
		sql.setCriteria(new Criteria(Column.getColumn("LOG360DomainComputerDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
        return Log360Util.getCount(sql);
	}

	/**
	 * Counts every discovered workgroup computer of the product, with no workgroup filter.
	 */
	private static Long getDiscoveredWkgDevicesCount(Long productId) {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("LOG360WorkgroupComputerDetails"));
		sql.addSelectColumn(Column.getColumn(null, "*").count());
		sql.setCriteria(new Criteria(Column.getColumn("LOG360WorkgroupComputerDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
        return Log360Util.getCount(sql);
	}

	/**
	 * Limits OU rows to the product, the given domain IDs and, when given, the page's root DNs,
	 * matched case-insensitively with IN. A null DN array loads every OU of those domains.
	 */
	private static DataObject getOUDataObject(Long productId, List<Long> domainId, Object[] objectDNs) throws DataAccessException {
	    Criteria cri = new Criteria(Column.getColumn("LOG360OuContainerGeneralDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
	    cri = cri.and(new Criteria(Column.getColumn("LOG360OuContainerGeneralDetails", "DOMAIN_ID"), domainId.toArray(new Long[0]), QueryConstants.IN));
	    if(objectDNs != null) {
	      cri = cri.and(new Criteria(Column.getColumn("LOG360OuContainerGeneralDetails", "DISTINGUISHEDNAME"), objectDNs, QueryConstants.IN, false));
	    }
	    return CommonUtil.getPersistenceLite().get("LOG360OuContainerGeneralDetails", cri);
	}

	/**
	 * ADAP products keep computers whose OS text contains windows (case-insensitive) and is not -,
	 * and whose DN does not contain OU=Domain Controllers,. Other products drop OS_TYPE values
	 * 2817 and -1.
	 */
	public static Criteria getOSTypeCriteria(Long productId) {
        Criteria cri;  
        if("ADAP".equalsIgnoreCase(CommonUtil.getProductTagName(productId))) {
			cri = new Criteria(Column.getColumn("LOG360DomainComputerDetails", "DISTINGUISHEDNAME"), "OU=Domain Controllers,", QueryConstants.NOT_CONTAINS, false);
			cri = cri.and(new Criteria(Column.getColumn("LOG360DomainComputerDetails", "OPERATINGSYSTEM"), "windows", QueryConstants.CONTAINS, false));
			cri = cri.and(new Criteria(Column.getColumn("LOG360DomainComputerDetails", "OPERATINGSYSTEM"), "-", QueryConstants.NOT_EQUAL, false));
        }
        else {
			cri = new Criteria(Column.getColumn("LOG360DomainComputerDetails", "OS_TYPE"),
    				new Long[]{2817L, -1L},  QueryConstants.NOT_IN);
        }
        return cri;
	}

	/**
	 * Returns null when there is no search text and no filter applies. The search is a
	 * case-insensitive contains on NAME. The OU and column filters apply to domains only.
	 */
	private static Criteria getSearchAndFilterCriteria(DeviceManagementConstants.CategoryType categoryType, String searchText, JSONObject filterQuery) {
		
		Criteria cri = null;
		try {
			String tableName = DeviceManagementConstants.CategoryType.WORKGROUP.equals(categoryType) ? 
								"LOG360WorkgroupComputerDetails" :  "LOG360DomainComputerDetails";

			if(searchText != null && !searchText.equals("")) {
				cri = new Criteria(Column.getColumn(tableName, "NAME"), searchText, QueryConstants.CONTAINS, false);
			}

			if(DeviceManagementConstants.CategoryType.DOMAIN.equals(categoryType) && filterQuery != null) {
				JSONArray ouList = filterQuery.optJSONArray("OU_FILTER");
				if(ouList != null && ouList.length() > 0) {
					// The comparator is 0 when IS_EXCLUDE_CHILD_OU is true and 12 otherwise. Each
					// listed OU DN is tried against OBJECTROOT_DN, and the results are ORed.
					int queryConstant = filterQuery.optBoolean("IS_EXCLUDE_CHILD_OU") ? 0 : 12;
					Criteria cri2 = null;
					for(int i = 0; i < ouList.length(); i++) {
						Criteria cri3 = new Criteria(Column.getColumn("LOG360DomainComputerDetails", 
											"OBJECTROOT_DN"), ouList.get(i), queryConstant);
						cri2 = (cri2 == null) ? cri3 : cri2.or(cri3);
					}
					// The OU alternatives are ANDed with the search criteria, which may still be
					// null at this point.
					cri = (cri2 != null) ? cri2.and(cri) : cri;
				}
	
				JSONArray colFilter = filterQuery.optJSONArray("COL_FILTER");
				if(colFilter != null) {
					List<Long> osTypes = new ArrayList<>();
					for(int i = 0; i < colFilter.length(); i++) {
						long val = colFilter.getLong(i);
						// -1 and -2 are not kept as OS types; -2 is the marker that
						// isUnallocatedFilterApplied reads. Example: [2561, 1, -2] keeps 2561 and
						// 1.
						if(val != -1 && val != -2) {
							osTypes.add(val);
						}
					}
					if(osTypes.size() > 0) {
						Criteria cri2 = new Criteria(Column.getColumn("LOG360DomainComputerDetails", "OS_TYPE"), osTypes.toArray(new Long[0]), QueryConstants.IN);
						Criteria cri3 = null;
						for(Long os : osTypes) {
							// For each kept type, the OS text is compared with server using
							// comparator 12 for 2561 and 13 otherwise, and these comparisons are
							// ORed together.
							int queryConstant = os.longValue() == 2561L ? 12 : 13;
							Criteria cri4 = new Criteria(Column.getColumn("LOG360DomainComputerDetails", 
											"OPERATINGSYSTEM"), "server", queryConstant, false);
							cri3 = cri4.or(cri3);
						}
						// The result is (OS_TYPE in the list, or any of the server comparisons)
						// ANDed with the earlier criteria.
						cri = cri2.or(cri3).and(cri);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cri;
	}

	/**
	 * Returns true when COL_FILTER holds -2. optLong reads non-numeric entries as 0, so they never
	 * match.
	 */
	private static boolean isUnallocatedFilterApplied(JSONObject filterQuery) {
		boolean isPresent = false;
		if(filterQuery != null) {
			JSONArray colFilter = filterQuery.optJSONArray("COL_FILTER");
			if(colFilter != null) {
				for(int i = 0 ; i < colFilter.length() ; i++) {
					if(colFilter.optLong(i) == -2) {
						isPresent = true;
						break;
					}
				}
			}
		}
		return isPresent;
	}

	/**
	 * Workgroup counterpart of getUnallocatedDomainDevices. It uses a single workgroup ID and has
	 * no OS-type or OU restriction, no deleted-objects check and no empty-inventory error. Devices
	 * are matched to status rows and deleted-device records by exact name only.
	 */
	public static JSONObject getUnallocatedWorkgroupDevices(Long productId, String wkgName, Integer startIdx,
			Integer limit, String searchText, JSONObject filterQuery, ADSResourceBundle rb) {
        JSONObject retJson = new JSONObject();
        JSONArray jarr = new JSONArray();
        try {
    	    // An unknown workgroup name gives null, and the query then filters on a null
    	    // WORKGROUP_ID.
    	    Long wkgId = getWorkgroupID(productId, wkgName);
		    SelectQuery sql = new SelectQueryImpl(Table.getTable("LOG360WorkgroupComputerDetails"));
        	sql.addSelectColumn(Column.getColumn(null, "*"));
			Criteria cri = new Criteria(Column.getColumn("LOG360WorkgroupComputerDetails", "WORKGROUP_ID"), wkgId, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("LOG360WorkgroupComputerDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
			cri = cri.and(getSearchAndFilterCriteria(DeviceManagementConstants.CategoryType.WORKGROUP, searchText, filterQuery));
			sql.setCriteria(cri);
			List<Long> exStatusCodes = Arrays.asList(isUnallocatedFilterApplied(filterQuery) ? new Long[]{ 1L,
					0L} : new Long[]{ 1L});

			DataObject deviceDO = CommonUtil.getPersistenceLite().get(AutoAllocationUtil.getDeviceSQL(productId, DeviceManagementConstants.CategoryType.WORKGROUP, 
										new Long[]{wkgId}, null, searchText, exStatusCodes));
			Object[] allocNamesList = DBUtil.getValuesFromDO(deviceDO, "LOG360Devices", "DEVICE_NAME");
	        if(allocNamesList != null) {
	    	    cri = cri.and(new Criteria(Column.getColumn("LOG360WorkgroupComputerDetails", "NAME"), allocNamesList, QueryConstants.NOT_IN, false));
	        }

			sql.setCriteria(cri);
        	long totalCount = Log360Util.getTotalCountFromQuery(sql);
        	if(startIdx != null && limit != null) {
        		sql.setRange(new Range(startIdx, limit));
        	}
        	sql.addSortColumn(new SortColumn("LOG360WorkgroupComputerDetails", "NAME", true));
			DataObject dao = CommonUtil.getPersistence().get(sql);
    		if(!dao.isEmpty()){		
    			DataObject delDevicesDO = getDeletedDevices(productId, DeviceManagementConstants.CategoryType.WORKGROUP, wkgName);
    			Object[] namesList = DBUtil.getValuesFromDO(dao, "LOG360WorkgroupComputerDetails", "NAME");
    			DataObject devicesDO = getDevicesDO(productId, DeviceManagementConstants.CategoryType.WORKGROUP, new Long []{wkgId},
    					wkgName, namesList);
    			Criteria prodCri = new Criteria(Column.getColumn("LOG360DeviceStatus", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
    			
    			Iterator<Row> iter = dao.getRows("LOG360WorkgroupComputerDetails");
		        while(iter.hasNext()) {
		            Row row = iter.next();
		            JSONObject json = new JSONObject();
		            json.putOpt("LOG360Devices_DEVICE_ID", row.get("NAME"));
		            json.putOpt("LOG360Devices_DEVICE_NAME", row.get("NAME"));
		            json.putOpt("LOG360Devices_IPADDRESS", row.get("IPADDRESS"));
		            json.putOpt("LOG360Devices_OS", row.get("OPERATINGSYSTEM") != null ? row.get("OPERATINGSYSTEM") : "-"); 
		            
		            boolean hasStatus = false;
					// The default reason here is always the not-ran text, whatever the
					// auto-allocation setting.
					String status = "ads.statuscode.displaytext.auto_alloc_task_not_ran_for_this_device";
					// This uses plain EQUAL, without the false flag used for case-insensitive
					// matches elsewhere.
					cri = new Criteria(Column.getColumn("LOG360Devices", "DEVICE_NAME"), row.get("NAME"), QueryConstants.EQUAL);
					Row row3 = devicesDO.getRow("LOG360Devices", cri);
	    			if(row3 != null) {
		    			cri = new Criteria(Column.getColumn("LOG360DeviceStatus", "DEVICE_ID"), row3.get("DEVICE_ID"), QueryConstants.EQUAL);
	    				Row statusRow = devicesDO.getRow("LOG360DeviceStatus", cri.and(prodCri));
	    				if(statusRow != null) {
						  	Long statusCode = (Long)statusRow.get("STATUS_CODE");
					  		if(exStatusCodes.contains(statusCode)) {
						  		continue;
					  		}
								hasStatus = true;
								status = statusCode.longValue() == 0L ? "ads.admin.device_allocation.popup.msg.already_allocated" 
																	  : BaseStatusCode.getBaseStatusCode((Long)statusRow.get("STATUS_CODE")).getDisplayTextKey();
								// Status 0 means already allocated: the row stays visible, but its
								// checkbox is disabled.
								json.put("isCheckedDisabled", statusCode.longValue() == 0L);
							}
					}
					
					if(!hasStatus){
						cri = new Criteria(Column.getColumn("LOG360DeletedDevices", "NAME"), row.get("NAME"), QueryConstants.EQUAL);
						Row delDevicesRow = delDevicesDO.getRow("LOG360DeletedDevices", cri);
	    				if(delDevicesRow != null) {
					 		// This key differs from the ads.statuscode.displaytext key that the
					 		// domain listing uses for the same case.
					 		status = "ads.status_code.cannot_run_auto_alloc_on_prev_del_device";
  						}
					}

			        json.put("LOG360Devices_REASON", rb.getString(status));
			        jarr.put(json);
		        }
			}
			
			retJson.put("tableData", jarr);
            retJson.put("totalCount", totalCount > 0 ? totalCount : 0);   
        } catch(Exception ex) {
        	ex.printStackTrace();
        }
        return retJson;
	}

	/**
	 * Looks up the workgroup by case-insensitive name within the product, and returns null when no
	 * configuration row exists.
	 */
	public static Long getWorkgroupID(Long productId, String workgroupName) throws DataAccessException {
		Long retVal = null;
		Criteria cri = new Criteria(Column.getColumn("LOG360WorkgroupConfiguration", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("LOG360WorkgroupConfiguration", "WORKGROUP_NAME"), workgroupName, QueryConstants.EQUAL, false));
		DataObject dao = CommonUtil.getPersistence().get("LOG360WorkgroupConfiguration",  cri);
		
		if(!dao.isEmpty()) {
			retVal = (Long) dao.getFirstValue("LOG360WorkgroupConfiguration", "WORKGROUP_ID");
		}
		return retVal;
	}

    /**
     * Add Devices to a component of the product
     * @param params - productId or productName, categoryName, categoryType, componentId and deviceIds
     * @return json result
     * @throws Exception
     */
	public static JSONObject addDevices(JSONObject params) throws Exception {
        JSONObject retJson = new JSONObject();
		// productId wins over productName when both are given.
		Long productId = params.has("productId") ? params.getLong("productId") : Log360Util.getProductId(
				params.optString("productName")).longValue();
        String categoryName = params.optString("categoryName",null);
     	// valueOf needs one of the enum's exact names, so a missing or unknown categoryType
     	// throws, and the exception reaches the caller.
     	DeviceManagementConstants.CategoryType categoryType = DeviceManagementConstants.CategoryType.valueOf(params.optString("categoryType", null));
        Long componentId = params.optLong("componentId",-1L);
		JSONArray deviceIds = params.getJSONArray("deviceIds");
		
        LOGGER.log(Level.INFO,"addDevice: adding device in productId:"+productId+" of category:"+categoryName+" | adding in componentId:"+componentId);
        
        LOGGER.log(Level.INFO,"addDevice: adding following devices:"+deviceIds);
        // With no component chosen (-1) and child components present, the devices go to auto
        // allocation, and the reply says adding has started without waiting for a result.
        // Otherwise they go straight to the product.
        if(componentId.equals(-1L) && DeviceManagementUtil.hasChildComponents(productId)) {
        	LOGGER.log(Level.INFO,"addDevice: using auto allocation to add to component");
        	AutoAllocationInterface instance = AutoAllocationUtil.getAAInstance(productId);
        	// A null auto-allocation instance skips allocation but still returns the same success
        	// reply.
        	if(instance != null) {
        		instance.AutoAllocate(productId, categoryName,categoryType,deviceIds);
        	}
        	retJson.put("STATUS_CLASS", "success");
        	retJson.put("STATUS_CODE", 1L);
			retJson.put("STATUS_MESSAGE","ads.admin.device_allocation.statusmsg.adding_devices");
        }
        else {
			retJson = addDevicesInProduct(productId, categoryName,categoryType,deviceIds, componentId,1);
        }
		// Counts are refreshed after either path and sent to METrackHandler as total (allocated
		// plus unallocated) and allocated. Example: 40 unallocated and 10 allocated report 50 and
		// 10.
		Long unallocatedDeviceCount = AutoAllocationUtil.getAllUnallocatedDeviceCount(productId);	
		Long allocatedDeviceCount = AutoAllocationUtil.getAllallocatedDeviceCount(productId);
		Long totalDeviceCount = unallocatedDeviceCount+allocatedDeviceCount;
		METrackHandler.updateDeviceAllocationCount(productId,totalDeviceCount,allocatedDeviceCount);
        LOGGER.log(Level.INFO,"addDevice: operation completed");
        return retJson;
	}

  /**
   * Add Devices to a component of the product
   * @param productId
   * @param categoryName - Domain or workgroup of the devices
   * @param categoryType - Type of the category
   * @param deviceIds - Devices of the product
   * @param origCompId - Component where the device has to be added
   * @param deviceSource - Source of the device addition
   * @return json result
   */
public static JSONObject addDevicesInProduct(Long productId, String categoryName,
		DeviceManagementConstants.CategoryType categoryType, JSONArray deviceIds, Long origCompId, Integer deviceSource) {
      
      LOGGER.log(Level.INFO,"addDevicesInProduct: adding device in product:"+productId+" | device count:"+deviceIds.length());
      JSONObject responseJson = new JSONObject();
      try {
    	  Properties prop = new Properties();
    	  prop.setProperty("operation", "addDevices");
		  prop.setProperty("categoryName",categoryName);
		  prop.setProperty("categoryType", categoryType.name());
		  prop.setProperty("componentId", origCompId.toString());
		  // deviceIds travel as JSON text inside the Properties passed to the DEVICE_MANAGEMENT
		  // REST call.
		  prop.setProperty("deviceIds", deviceIds.toString());
    	  prop.setProperty("deviceSourceId",String.valueOf(deviceSource));
		  // When the current call has no user credential, the request is marked as coming from a
		  // product user and carries the admin technician's name.
		  if(AuthUtil.getUserCredential() == null) {
			  prop.setProperty("isProductUser", String.valueOf(true));
			  prop.setProperty("userName",TechnicianUtil.getAdminUserName());
		  }
	      JSONObject devices = Log360Util.executeRestAPI(productId, "DEVICE_MANAGEMENT", prop);
          if(devices != null) {
    		  // The product's inner response object is unwrapped when present. A null reply is
    		  // reported as status success, and an exception returns an empty object.
    		  responseJson = devices.has("response") ? devices.getJSONObject("response") : devices;
    	  }
    	  else{
    		  responseJson.put("status", "success");
    	  }
  	      

          LOGGER.log(Level.INFO,"addDevicesInProduct: operation completed");
      } catch(Exception ex) {
    	  LOGGER.log(Level.SEVERE,"addDevicesInProduct: exception occurred");
    	  ex.printStackTrace();
      }
      return responseJson;
}

  /**
   * Get all the Devices from the product
   * @param productId
   * @return allocated devices list
   * @throws JSONException
   */
	public static JSONObject getDevices(Long productId, JSONObject request, Locale locale) throws JSONException {
  
		LOGGER.log(Level.FINE,"getDevices: getting allocated devices from productId:"+productId);
		Properties prop = new Properties();
    	prop.setProperty("operation", "getAllocatedDevices");
		prop.setProperty("params", request.toString());
		// Uses the same credential fallback as addDevicesInProduct, but a failure fetching the
		// admin name only logs a warning.
		if(AuthUtil.getUserCredential() == null) {
          prop.setProperty("isProductUser", String.valueOf(true));
          try {
			prop.setProperty("userName",TechnicianUtil.getAdminUserName());
		  } catch(Exception e) {
			LOGGER.log(Level.WARNING,"Exception occurred while appending username with request. Exception : ", e);
		  }
    	}
		JSONObject devices = Log360Util.formatStatusResponse(productId, Log360Util.executeRestAPI(productId, 
																"DEVICE_MANAGEMENT", prop, locale));
		// The formatted reply is unwrapped to its STATUS object when it has one.
		return devices.has("STATUS") ? devices.getJSONObject("STATUS") : devices;
	}

  /**
   * Get the status of the allocated Devices from the product
   * @param productId
   * @return allocated device status list
   * @throws JSONException
   */
	public static JSONObject getDeviceStatus(Long productId, Locale locale) throws JSONException {
  
		LOGGER.log(Level.FINE,"getDevices: getting allocated device status from productId:"+productId);
        JSONObject retJson = new JSONObject();
    	Properties prop = new Properties();
    	prop.setProperty("operation", "getAllocatedDeviceStatusList");
		JSONObject devices = Log360Util.executeRestAPI(productId, "DEVICE_MANAGEMENT", prop, locale);
    	if(devices != null) {
    		// Only a reply with no ERROR_CODE and STATUS_CODE 0 is unwrapped to response. A
    		// missing STATUS_CODE reads as -1, so that reply passes back whole, and a null reply
    		// gives an empty object.
    		if(devices.opt("ERROR_CODE") == null && devices.optLong("STATUS_CODE",-1L) == 0) {
    			retJson = devices.getJSONObject("response");
    		}
    		else {
    			retJson = devices;
    		}
    	}

		return retJson;
	}

  /**
   * Delete Devices in the product
   * @param params - productId and the devices to be deleted
   * @return json result
   */
	public static JSONObject deleteDevice(JSONObject params) {

        JSONObject retJson = new JSONObject();
        try {
        	// getLong throws when productId is missing. That lands in the catch below and yields
        	// the generic error message.
        	LOGGER.log(Level.INFO,"deleteDevice: deleting devices from productId:"+params.getLong("productId"));
        	Long productId = params.getLong("productId");
        	
			Properties prop = new Properties();
			prop.setProperty("operation", "deleteDevice");
			prop.setProperty("params", params.toString());
			
			JSONObject devices = Log360Util.executeRestAPI(productId, "DEVICE_MANAGEMENT", prop);
			if(devices != null && devices.has("response")) {
					retJson = devices.getJSONObject("response");
			}
			else {
				// Without a response object, the raw reply goes under STATUS. When the reply is
				// null, org.json's put with a null value leaves STATUS out, so an empty object is
				// returned.
				retJson.put("STATUS", devices);
			}
        	
  	      	LOGGER.log(Level.INFO,"deleteDevice: operation completed");
        }
        catch(Exception ex) {
			LOGGER.log(Level.SEVERE,"deleteDevice: exception occurred");
			JSONObject status = new JSONObject();
			try {
				// The error text is the localized unknown-exception message. If the bundle lookup
				// fails, STATUS is an empty object.
				JSONUtil.safePut(status, "STATUS_MESSAGE", I18N.getInstance().getBundle().getString("ads.admin.server_settings.mail_settings_excep.unknown_excep")); 
			} catch (Exception e) {
				e.printStackTrace();
			}
			JSONUtil.safePut(retJson, "STATUS", status);
			ex.printStackTrace();
        }
        return retJson;
	}

	/**
	 * Starts from an empty WritableDataObject, so a failed query still gives callers an object
	 * they can call getRow on. A null categoryType or categoryName widens the match.
	 */
	private static DataObject getDeletedDevices(Long productId, DeviceManagementConstants.CategoryType categoryType, String categoryName) {
		DataObject dao = new WritableDataObject();
		try {
			Criteria cri = new Criteria(Column.getColumn("LOG360DeletedDevices", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			if(categoryType != null) {
				cri = cri.and(new Criteria(Column.getColumn("LOG360DeletedDevices", "CATEGORY_TYPE"), categoryType.name(), QueryConstants.EQUAL, false));
			}
			if(categoryName != null) {
				cri = cri.and(new Criteria(Column.getColumn("LOG360DeletedDevices", "CATEGORY_NAME"), categoryName, QueryConstants.EQUAL, false));
			}
			dao = CommonUtil.getPersistenceLite().get("LOG360DeletedDevices", cri);
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE,"error in getting deleted device DO:" + ex.getMessage());
		}
		return dao;
	}

  /**
   * Get all the domains of the product from inventory
   * @param productId
   * @return JSON of Domain information
   * @throws JSONException
   */
	public static JSONObject getComponentDomains(Long productId) throws JSONException {
    
		LOGGER.log(Level.FINE,"getComponentDomains: getting available domains from productId:"+productId);
		Properties prop = new Properties();
		prop.setProperty("operation", "getDomainData");
		// Asks the product for its domain data and returns the STATUS object of the formatted
		// reply when present, else the formatted reply itself.
		JSONObject response = Log360Util.formatStatusResponse(productId, Log360Util.executeRestAPI(productId, "DEVICE_MANAGEMENT", prop));
		return response.has("STATUS") ? response.getJSONObject("STATUS") : response;
	}

/**
   * Get the Data object of the devices of the given category in the product
   * @param productId
   * @param categoryType
   * @param categoryId
   * @param categoryName
   * @param names
   * @throws DataAccessException
 */
	public static DataObject getDevicesDO(Long productId, DeviceManagementConstants.CategoryType categoryType,
    		Long[] categoryId, String categoryName, Object[] names) throws DataAccessException {
         
        // The PRODUCT_ID condition on the left-joined status table sits in the WHERE clause. Only
        // devices with a status row for this product come back, together with that row.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("LOG360Devices"));
        sql.addSelectColumn(Column.getColumn(null, "*"));
        sql.addJoin(new Join("LOG360Devices", "LOG360DeviceStatus", 
			new String[]{"DEVICE_ID"}, new String[]{"DEVICE_ID"}, Join.LEFT_JOIN));
        
        Criteria cri = new Criteria(Column.getColumn("LOG360Devices", "CATEGORY_TYPE"), categoryType.name(), QueryConstants.EQUAL, false);
        cri = cri.and(new Criteria(Column.getColumn("LOG360DeviceStatus", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
        // The category matches by any given ID, or by name compared case-insensitively.
        cri = cri.and((new Criteria(Column.getColumn("LOG360Devices", "CATEGORY_ID"), categoryId, QueryConstants.IN))
        			.or(new Criteria(Column.getColumn("LOG360Devices", "CATEGORY_NAME"), categoryName, QueryConstants.EQUAL, false)));
        
        // A null or empty names array means no name filter, so every device of the category is
        // returned.
        if(names != null && names.length > 0) {
        	cri = cri.and(new Criteria(Column.getColumn("LOG360Devices", "DEVICE_NAME"), names, QueryConstants.IN, false));
        }
        
        sql.setCriteria(cri);
        return CommonUtil.getPersistenceLite().get(sql);
	}

  /**
   * Parse the properties for DeviceStatus module
   * @param details
   * @return Parameter related to DeviceStatus module
   * @throws DataAccessException
   * @throws JSONException
   */
	private static Map<String, Object> parseDeviceStatusProps(Properties details) throws DataAccessException, JSONException {
		
		Map<String, Object> map = new HashMap<String, Object>();
		String name = details.getProperty("DEVICE_NAME");
		// DOMAIN_NAME is the fallback category name, since host records carry it.
		String categoryName = details.getProperty("CATEGORY_NAME", details.getProperty("DOMAIN_NAME"));
		String categoryTypeStr = details.getProperty("CATEGORY_TYPE");
		Long categoryId = Log360Util.getLongValue(details.get("CATEGORY_ID"));
		Long productId = Log360Util.getLongValue(details.get("PRODUCT_ID"));
		// The product ID comes from PRODUCT_ID, else from PRODUCT_NAME, else from the product
		// sequence number.
		productId = (productId != null) ? productId : details.containsKey("PRODUCT_NAME") ? 
						Log360Util.getProductId(details.getProperty("PRODUCT_NAME")) :
						Log360Util.getProductIdFromSeq(details.getProperty("PRODUCT_SEQ_NUMBER"));
		// STATUS_CODE defaults to 0 and accepts any value whose text is a number, so 2 or "2" both
		// give 2L.
		Long statusCode = Long.valueOf(details.getOrDefault("STATUS_CODE", Integer.valueOf(0)).toString());
		
		DeviceManagementConstants.CategoryType categoryType;
		// Without CATEGORY_TYPE, any real category name means DOMAIN, while null, -, or WORKGROUP
		// in any case means WORKGROUP. Example: corp.local gives DOMAIN, and - gives WORKGROUP.
		if(categoryTypeStr == null) {
			categoryType = categoryName != null && !categoryName.equals(JSONObject.NULL) && !categoryName.equals("-") && !categoryName.equalsIgnoreCase(DeviceManagementConstants.CategoryType.WORKGROUP.name()) 
							? DeviceManagementConstants.CategoryType.DOMAIN : DeviceManagementConstants.CategoryType.WORKGROUP;
		}
		else {
			categoryType = DeviceManagementConstants.CategoryType.valueOf(categoryTypeStr);
		}
		String guid = details.getProperty("OBJECT_GUID");
		
		if(DeviceManagementConstants.CategoryType.DOMAIN.equals(categoryType)) {
			// A domain without an ID takes the first ID from getDomainIdList, or stays null when
			// that list is empty. A missing GUID is then looked up with that ID.
			if(categoryId == null) {
				List<Long> domainIdList = DeviceManagementUtil.getDomainIdList(productId, categoryName);
				categoryId = domainIdList.isEmpty() ? null : domainIdList.get(0);
			}
			
			if(guid == null) {
				guid = HostHandler.getObjectGuid(name, categoryId, productId);
			}
		}
		else if(categoryId == null && DeviceManagementConstants.CategoryType.WORKGROUP.equals(categoryType)){
			JSONObject wkgDetails = AutoAllocationUtil.getWorkgroupDetails(name,details.getProperty("IPADDRESS",details.getProperty("HOST_IPADDRESS")));
			categoryName = wkgDetails.optString("WORKGROUP_NAME");
			categoryId = wkgDetails.optLong("WORKGROUP_ID");
		}
		
		map.put("DEVICE_NAME", name);
		map.put("PRODUCT_ID", productId);
		map.put("CATEGORY_ID", categoryId);
		map.put("CATEGORY_NAME", categoryName);
		map.put("CATEGORY_TYPE", categoryType);
		map.put("OBJECT_GUID", guid);
		map.put("STATUS_CODE", statusCode);
		// IPADDRESS falls back to HOST_IPADDRESS, the same IP used for the workgroup lookup above.
		map.put("IPADDRESS", details.getProperty("IPADDRESS", 
				details.getProperty("HOST_IPADDRESS")));
		map.put("DNS_NAME", details.getProperty("DNS_NAME"));
		return map;
	}

	/**
	 * Writes one LOG360DeletedDevices record for an ADAP deletion. The next UNIQUE_ID comes from
	 * getDeletedDeviceUniqueId, where 0 means that lookup failed and nothing is written. A missing
	 * IP or GUID is stored as null, and errors are only logged.
	 */
	public static void addADAPDeletedDevice(JSONObject deletedDevice) {
		try {
			DataObject dao = new WritableDataObject();
			Row row = new Row("LOG360DeletedDevices");
		    Long uniqueId = getDeletedDeviceUniqueId();
            if(uniqueId != 0) {
            	row.set("UNIQUE_ID", uniqueId);
            	row.set("DEVICE_ID", deletedDevice.get("DEVICE_ID"));
            	row.set("NAME", deletedDevice.get("DEVICE_NAME"));
            	row.set("DNS_NAME", deletedDevice.get("DNS_NAME"));
				row.set("IP_ADDRESS", deletedDevice.has("IPADDRESS") ? deletedDevice.get("IPADDRESS") : null);
				row.set("OBJECT_GUID", deletedDevice.has("OBJECT_GUID")  ? deletedDevice.get("OBJECT_GUID"): null);
            	row.set("CATEGORY_TYPE", deletedDevice.get("CATEGORY_TYPE"));
            	row.set("CATEGORY_NAME", deletedDevice.get("CATEGORY_NAME"));
            	row.set("PRODUCT_ID", deletedDevice.get("PRODUCT_ID"));
            	dao.addRow(row);
            	CommonUtil.getPersistenceLite().add(dao);
            }
        } catch (Exception e) {
			LOGGER.log(Level.INFO,"addADAPDeletedDevice: exception " + e.getMessage()); 
		}
	}
	
	/**
	 * The next ID is the highest stored UNIQUE_ID plus one, read by sorting the whole table
	 * descending and taking the first row. With 41 as the highest it returns 42; an empty table
	 * gives 1, and any failure gives 0.
	 */
	public static long getDeletedDeviceUniqueId() {
		try {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("LOG360DeletedDevices"));
			sql.addSelectColumn(Column.getColumn(null, "*"));
			sql.addSortColumn(new SortColumn("LOG360DeletedDevices", "UNIQUE_ID", false));
				
			DataObject dao = CommonUtil.getPersistenceLite().get(sql);
			if(dao.isEmpty()){
				return 1;
			}
			else{
				Row r = dao.getFirstRow("LOG360DeletedDevices");
				return (Long) r.get("UNIQUE_ID") + 1;
			}
		} catch(Exception e) {
			LOGGER.log(Level.INFO,"getDeletedDeviceUniqueId: exception " + e.getMessage());
		}
		return 0;
	}
	

	/**
	 * Removes the discovered computers and OU records of one domain for one product, with the
	 * domain ID taken from its name. Errors are printed, not thrown.
	 */
	public static void deleteAssociatedDomainData(String domainName,Long productId) {
		try {
			Long domainId = ADSDomainHandler.getDomainId(domainName);
            Column column = Column.getColumn("LOG360DomainComputerDetails" ,"DOMAIN_ID");
			Criteria criteria = new Criteria(column, domainId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("LOG360DomainComputerDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
			CommonUtil.getPersistenceLite().delete(criteria);

			column = Column.getColumn("LOG360OuContainerGeneralDetails" ,"DOMAIN_ID");
			criteria = new Criteria(column, domainId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("LOG360OuContainerGeneralDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
			CommonUtil.getPersistenceLite().delete(criteria);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
