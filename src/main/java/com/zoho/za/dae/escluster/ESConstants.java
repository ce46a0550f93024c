/*
 * Collects the fixed values used to manage ES cluster nodes: table names behind getters, file
 * paths, text fragments to look for in command output, action names, dotted message keys, and an
 * ErrorCodes enum whose getErrorMessage maps each code to one of those keys. The path fields are
 * built from DAEUtils folder fields during class initialization, so they hold whatever those
 * fields contained when ESConstants was first loaded. Two static fields can change at run time,
 * jvmconfigfilepath and numberOfshards, and every caller in the process shares them.
 */
package com.zoho.za.dae.escluster;

import com.zoho.za.dae.utils.DAEUtils;

import java.io.File;

/**
 * Every member is static, so the class is used through its name and holds no per-instance state.
 */
public class ESConstants
{

	 /**
	  * The three table names are private, so code outside this class can only reach them through
	  * getSettingsTablename, getEsnodeDetailsTable and getComponentDetailsTableName further down.
	  */
	 private static final String ESNODE_DETAILS_TABLE = "ESNodesDetails";

  
	 private static final String ESCLUSTER_SETTINGS_TABLE = "ESClusterSettings";
	 
	 private static final String COMPONENT_DETAILS_TABLE = "ESComponentDetails";

	 public static final String ADSPRODUCTPARAMS="ADSPRODUCTPARAMS";
	 
	 /**
	  * This String shares its simple name with the ErrorCodes constant INSUFFICIENTSPACE. Inside
	  * the enum's switch the bare name means the enum constant, so outside code must write
	  * ESConstants.INSUFFICIENTSPACE to get this text.
	  */
	 public static final String INSUFFICIENTSPACE="Insufficient disk space";
	 
	 /**
	  * These three are bare file names with no directory part, so callers must join them to a
	  * folder themselves.
	  */
	 public static final String UNBUNDLE_FILENAME = "Unbundle.xml";
  
	 public static final String BUNDLE_FILENAME = "Bundled.xml";

	 public static final String LEAD_PRODUCT_INFO_FILENAME = "LeadProductInfo.properties";
	 
	 /**
	  * These two are dotted message keys like the ones getErrorMessage returns, not display text.
	  */
	 public static final String LINUX_NOT_SUPPORTED = "ads.admin.serchenginemgmt.display.linuxnotsupported";
	 
	 public static final String DISTRIBUTED_NOT_SUPPORTED = "ads.admin.serchenginemgmt.display.distributednotsupported";

	 /**
	  * These are setting names held as plain strings. Unlike the paths further down, they are not
	  * file locations.
	  */
	 public static final  String PATH_REPO="path.repo";
	 
	 public static final  String PATH_DATA="path.data";
	
	  /**
	   * Holds the failure codes. getErrorMessage turns each one into a dotted message key.
	   */
	  public enum ErrorCodes
  {
 	 /**
 	  * Each constant listed here has its own case in getErrorMessage. A constant added without a
 	  * matching case falls to the default branch and gets null as its key.
 	  */
 	 ERROR_STOPING_SERVICE_INVALID_JAVAHOME, ERROR_REMOVING_DATA,ERROR_BUILDING_CONGIGFILE,ERROR_BUILDING_JVMCONGIGFILE, ERROR_COPYINGFILES,ERROR_DISPLAY_INVALID_DIR,ERROR_COPYINGFILES_INVALID_DIR, ERROR_COPYING_CONFIGFILES,ERROR_COPYING_JVMCONFIGFILES, ERROR_STARTING_SERVICE_INSUFFICIENTHEAP, ERROR_COPYING_JREFILES, ERROR_INSTALLING_SERVICE,ERROR_INVALID_JAVAHOME, ERROR_STARTING_SERVICE, ERROR_STARTING_SERVICE_RESTART, ERROR_UPGRADING_SERVICE, ERROR_STOPING_SERVICE, ERROR_DELETING_NODE, ERROR_DELETE_DATABASE, ERROR_REMOVING_FROM_INTEGRATION,ERROR_ADDING_TODATABASE,ERROR_COPYING_NEWLOCATION,ERROR_CHANGING_DIR,ERROR_BUILDING_LOCALCONFIG_FILE,AUTHENTICATION_FAILED,FAILED_INSTALLING_NEWLOCATION,FAILED_STARTING_NEWLOCATION,FAILED_APPLY_SETTINGS,HOST_NOT_REACHABLE,LOCALHOST_NOT_ALLOWED, PORT_NOT_AVAILABLE, UNKNOWN_NODE, JRE_NOTCOMPATIBLE,ACCESSDENIEDFORDIR,ALERTNOTSET,FAILED_TO_ACCESS,DUPLICATE_HOST,ALREADY_UNASSIGNEDSHARDS_PRESENT,NOT_ENOUGH_SPACE_LOG360,NOT_ENOUGH_SPACE_LOG360_COPYDATA,NOT_ENOUGH_SPACE_MASTER,NOT_ENOUGH_SPACE_ANY_NODE,SIZEDETAILS_NOT_AVAILABLE,NOT_ENOUGH_SPACE_FOR_REPLICA,REPLICA_NOT_ALLOWED_NODE_FLOODWATERMARK,INSUFFICIENTSPACE,FAILED_TO_CONNECT,SERVICE_MARKED_FOR_DELETION,FILES_PRESENT_ALREADY,REMOTE_ES_NOT_CONNECTED,SERVER_PERMISSION_FAILED;
 	 
 	 /**
 	  * Gets its result from a single switch that returns a fixed key string for each code, so it
 	  * never builds or formats text. For example, PORT_NOT_AVAILABLE returns the key ending in
 	  * failed_portnotavailable. A null argument throws NullPointerException, because a switch on
 	  * an enum reads the value's ordinal before any case is matched.
 	  */
 	 public static String getErrorMessage(ErrorCodes errorCode)
 	 {
 		switch(errorCode)
 		{
 			 case ERROR_STOPING_SERVICE_INVALID_JAVAHOME:
 			 {
 				 return "ads.admin.serchenginemgmt.display.failed_errorstoppingESservice_invalidjavahome_retry";
 			 }
 			 case ERROR_REMOVING_DATA:
 			 {
 				 return "ads.admin.serchenginemgmt.display.failed.removing.data_troubleshoot";
 			 }
 			 case ERROR_BUILDING_CONGIGFILE:
 			 {
 				 return "ads.admin.serchenginemgmt.display.failed_errorinbuildingconfigfile";
 			 }
 			 case ERROR_BUILDING_JVMCONGIGFILE:
 			 {
 				 return "ads.admin.serchenginemgmt.display.failed_errorinbuildingjvmconfigfile";
 			 }
 			 case ERROR_COPYINGFILES:
 			 {
 				 return "ads.admin.serchenginemgmt.display.failed_errorcopyingfolder_retry";
 			 }
        	 // Two directory codes sit close together: ERROR_DISPLAY_INVALID_DIR maps to a key
        	 // about a copy failure caused by an invalid folder, while
        	 // ERROR_COPYINGFILES_INVALID_DIR maps to the shorter invalid_dir key.
        	 case ERROR_DISPLAY_INVALID_DIR:
        	 {
        		 return "ads.admin.serchenginemgmt.display.failed_errorcopyingfolder_invalid_dir";
        	 }
        	 case ERROR_COPYINGFILES_INVALID_DIR:
        	 {
        		 return "ads.admin.serchenginemgmt.display.invalid_dir";
        	 }
			 case ERROR_COPYING_CONFIGFILES:
			 {
				 return "ads.admin.serchenginemgmt.display.failed_errorcopyingconfigfile_retry";
			 }
 			 case ERROR_COPYING_JVMCONFIGFILES:
 			 {
 				 return "ads.admin.serchenginemgmt.display.failed_errorcopyingjvmconfigfile";
 			 }
        	 case ERROR_STARTING_SERVICE_INSUFFICIENTHEAP:
        	 {
        		 return "ads.admin.serchenginemgmt.display.failed_errorstartingservice_retry_insufficientheap";
        	 }
        	 case ERROR_COPYING_JREFILES:
        	 {
        		 return "ads.admin.serchenginemgmt.display.failed_errorcopyingjrefolder_retry";
        	 }
	         case ERROR_INSTALLING_SERVICE:
	         {
	        	 return "ads.admin.serchenginemgmt.display.failed_errorinstallingESservice_retry";
	         }
        	 case ERROR_INVALID_JAVAHOME:
        	 {
        		 return "ads.admin.serchenginemgmt.display.failed_invalidjavahome_retry";
        	 }
        	 case ERROR_STARTING_SERVICE:
        	 {
        		 return "ads.admin.serchenginemgmt.display.failed_errorstartingservice_retry";
        	 }
        	 case ERROR_UPGRADING_SERVICE:
        	 {
        		 return "ads.admin.serchenginemgmt.display.failed_errorupgradingservice";
        	 }
	         // ERROR_STARTING_SERVICE_RESTART and ERROR_STARTING_SERVICE map to separate keys, one
	         // ending in _restart and one in _retry, so callers pick the code that matches the
	         // follow-up they want shown.
	         case ERROR_STARTING_SERVICE_RESTART:
	         {
	        	 return "ads.admin.serchenginemgmt.display.failed_errorstartingservice_restart";
	         }
	         case ERROR_STOPING_SERVICE:
	         {
	        	 return "ads.admin.serchenginemgmt.display.failed_errorstopingservice";
	         }
 			 case ERROR_DELETING_NODE:
 			 {
 				 return "ads.admin.serchenginemgmt.display.failed_errordeleteingnode";
 			 }
 			 case ERROR_DELETE_DATABASE:
 			 {
 				 return "ads.admin.serchenginemgmt.display.failed_errordeleteingnodefromdatabase";
 			 }
 			 case ERROR_REMOVING_FROM_INTEGRATION:
 			 {
 				 return "ads.admin.serchenginemgmt.display.failed_to_remove_from_integration";
 			 }
 			 case ERROR_ADDING_TODATABASE:
 			 {
 				 return "ads.admin.serchenginemgmt.display.failed_errorAddingtoDatabase_retry";
 			 }
 			 case ERROR_COPYING_NEWLOCATION:
 			 {
 				 return "ads.admin.serchenginemgmt.display.failed_errorincopyingfilesnewloc";
 			 }
 			 case ERROR_CHANGING_DIR:
 			 {
 				 return "ads.admin.serchenginemgmt.display.failed_errorchangingDir";
 			 }
 			 case ERROR_BUILDING_LOCALCONFIG_FILE:
 			 {
 				 return "ads.admin.serchenginemgmt.display.failed_errorinbuildingLocalconfigfile";
 			 }
 			 // Case labels are matched by name, not by position, so the order of these cases does
 			 // not have to follow the order of the enum constants.
 			 case ALERTNOTSET:
 			 {
 				 return "ads.admin.serchenginemgmt.display.alert_not_activated";
 			 }
 			 case   AUTHENTICATION_FAILED:
 			 {
 				return "ads.admin.serchenginemgmt.display.failed_authenticationfailed";
 			 }
 			 case FAILED_INSTALLING_NEWLOCATION:
 			 {
 				return "ads.admin.serchenginemgmt.display.error_failedtoinstallESinNewLocation";
 			 }
 			 case FAILED_STARTING_NEWLOCATION:
			 {
				return "ads.admin.serchenginemgmt.display.error_failedtostartESinNewLocation";
			 }
 			 case 	FAILED_APPLY_SETTINGS:
 			 {
 				return "ads.admin.serchenginemgmt.display.failedtoapplysettings";
 			 }
 			 case HOST_NOT_REACHABLE:
 			 {
 				return "ads.admin.serchenginemgmt.display.hostNotReachable";
 			 }
 			 case LOCALHOST_NOT_ALLOWED:
 			 {
 				 return "ads.admin.serchenginemgmt.display.enterhost_notLocalhost";
 			 }
 			 case PORT_NOT_AVAILABLE:
 			 {
 				return "ads.admin.serchenginemgmt.display.failed_portnotavailable";
 			 }
        	 case UNKNOWN_NODE:
 			 {
 				return "ads.admin.serchenginemgmt.display.unknownnode";
 			 }
        	 case JRE_NOTCOMPATIBLE:
        	 {
        		 return "ads.admin.serchenginemgmt.display.failed_javanotcompatible_retry";
        	 }
        	 case ACCESSDENIEDFORDIR:
        	 {
        		 return "ads.admin.serchenginemgmt.display.accessdeniedfordir";
        	 }
        	 case FAILED_TO_ACCESS:
        	 {
        		 return "ads.admin.serchenginemgmt.display.failedtoAccessMachine";
        	 }
        	 case DUPLICATE_HOST:
        	 {
        		 return "ads.admin.serchenginemgmt.display.failed.hostAlreadyAdded";
        	 }
        	 case ALREADY_UNASSIGNEDSHARDS_PRESENT:
        	 {
        		 return "ads.admin.serchenginemgmt.display.failed.unassignedShardsPresent";
        	 }
        	 case NOT_ENOUGH_SPACE_ANY_NODE:
        	 {
        		 return "ads.admin.serchenginemgmt.display.failed.notEnoughSpaceAnyNode";
        	 }
        	 case NOT_ENOUGH_SPACE_LOG360:
        	 {
        		 return "ads.admin.serchenginemgmt.display.failed.notEnoughSpaceLog360";
        	 }
        	 case NOT_ENOUGH_SPACE_LOG360_COPYDATA:
        	 {
        		 return "ads.admin.serchenginemgmt.display.failed.notEnoughSpaceLog360_CopyData";
        	 }
        	 case NOT_ENOUGH_SPACE_MASTER:
        	 {
        		 return "ads.admin.serchenginemgmt.display.failed.notEnoughSpaceMaster";
        	 }
        	 case SIZEDETAILS_NOT_AVAILABLE:
        	 {
        		 return "ads.admin.serchenginemgmt.display.failed.sizeDetailsNotAvailable";
        	 }
        	 case NOT_ENOUGH_SPACE_FOR_REPLICA:
        	 {
        		 return"ads.admin.serchenginemgmt.display.failed.notEnoughSpaceReplica";
        	 }
        	 case REPLICA_NOT_ALLOWED_NODE_FLOODWATERMARK:
        	 {
        		 return "ads.admin.serchenginemgmt.display.failed.ReplicaNotAllowed_NodeWatermark";
        	 }
        	 // This label is the enum constant, not the String field of the same name on the outer
        	 // class, because case labels in a switch on an enum always refer to that enum's
        	 // constants.
        	 case INSUFFICIENTSPACE:
        	 {
        		 return"ads.admin.serchenginemgmt.display.failed.notEnoughSpaceToCopy_retry";
        	 }
        	 case FAILED_TO_CONNECT:
        	 {
        		 return "ads.admin.serchenginemgmt.display.failed.didnotConnect_troubleshoot";
        	 }
        	 // The same name also exists on the outer class as a String of service-manager text.
        	 // Here it is the enum constant and maps to a key that ends in _revert.
        	 case SERVICE_MARKED_FOR_DELETION:
        	 {
        		 return "ads.admin.serchenginemgmt.display.failed.installationFailed_serviceMarkedForDeletion_revert";
        	 }
        	 case FILES_PRESENT_ALREADY:
        	 {
       		 		return "ads.admin.serchenginemgmt.display.failed.filespresentAlready";
        	 }
        	case REMOTE_ES_NOT_CONNECTED:
        	{
        		return "ads.admin.serchenginemgmt.display.failed.remoteESNotConnected";
        	}
        	case SERVER_PERMISSION_FAILED:
        	{
        		return "ads.admin.serchenginemgmt.display.failed.serverPermissionFailed_retry";
        	}
        	// With the current constants every value has a case, so this branch only runs for a
        	// constant that was added to the enum without a case above.
        	default:
        		return null;
 			}
 		
 	 }
 }
	  
	 /**
	  * Joins PRODUCT_FOLDER_PATH, "temp" and "jvm.options" with the platform separator once, when
	  * the class loads. With a folder of /opt/p on a system using '/', the result is
	  * /opt/p/temp/jvm.options.
	  */
	 public static final String TEMPJVMOPTIONFILE=DAEUtils.PRODUCT_FOLDER_PATH+ File.separator+"temp"+File.separator+"jvm.options";
	 
	 public static final String JRESOURCE= DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "jre";
	 
	 /**
	  * This file lives in the same temp folder that TEMPFOLDERLOC names, next to the temporary
	  * jvm.options from TEMPJVMOPTIONFILE.
	  */
	 public static  final String CONFIGFILEPATH =  DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "temp" + File.separator + "elasticsearch.yml";
   
	 /**
	  * These two fragments keep their leading space and comma. Output is only recognized if it
	  * contains that exact text, so a fragment with the punctuation dropped would match other
	  * lines as well.
	  */
	 public static final String ALL_PACKETS_RECEIVED = " Lost = 0";
  
	 public static final String ALL_PACKETS_RECEIVED_LINUX = ", 0% packet loss";
  
	 public static final String DESTINATION_NOT_REACHABLE = "Destination host unreachable";
  
	 public static final String DEVICE_NOT_READY = "The device is not ready";
  
	 /**
	  * These are fixed pieces of text to look for in command results. They are compared as given,
	  * so any change in case or spacing stops them from matching.
	  */
	 public static final String COMMAND_EXECUTED_SUCCESSFULLY = "Remote command returned 0(0x0)";
	 
	 /**
	  * These two are short status tokens, not message keys, so they can be compared directly
	  * without a lookup.
	  */
	 public static final String ES_SERVER_DOWN = "ES_NOT_CONNECTED";
	 
	 public static final String ES_IPCHANGED = "ES_IP_CHANGED";
  
	 public static final String CONNECTION_REFUSED = "ads.admin.serchenginemgmt.display.failed.connectionRefused";
  
	 public static final String REPLICA_NOT_ALLOWED = "ads.admin.serchenginemgmt.display.tooltip.ReplicaSettingNotAllowed";
  
	 /**
	  * The command text keeps its leading and trailing spaces, so it can be joined onto other text
	  * without adding separators.
	  */
	 public static final String JAVA_CHECK_WINDOWS = " java -XshowSettings:properties -version ";
  
	 public static final String JAVA_CHECK_WINDOWS_SERVER_VM = "Server VM";
  
	 /**
	  * DELETE_NOW and REMOVE_COMPONENT are bare action names, unlike the dotted keys that follow.
	  */
	 public static final String DELETE_NOW = "DELETENOW";

	 public static final String REMOVE_COMPONENT = "REMOVECOMPONENT";

	 public static final String AUTH_FAILED = "Auth fail";
  
	 public static final String FAILED = "Failed";
  
	 public static final String REVERT = "REVERT";
  
	 public static final String INDICIES = "indices";
  
	 public static final String ES_USER = "elasticsearch";

	 /**
	  * This field is not final. It is computed from DAEUtils.daEfolderPath once, when ESConstants
	  * loads, so a later change to daEfolderPath is not reflected here unless this field is
	  * reassigned.
	  */
	 public static String jvmconfigfilepath = DAEUtils.daEfolderPath + File.separator+"config"+File.separator+"jvm.options";

	 /**
	  * These paths are built from PRODUCT_FOLDER_PATH when the class loads, the same way as the
	  * temp paths above, and point into its conf and temp folders.
	  */
	 public static final String BUNDLEDCONFFILE = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator+ "bundled_products.conf";

	 public static final String TEMPFOLDERLOC = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "temp";

	 public static final String PRODUCT_PROPERTIES_FILE_PATH = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf"+ File.separator + "product.conf";
  
	 public static final String SHARE_NAME = "snapshotShare";
  
	 /**
	  * The loading_ prefix sets keys for progress text apart from the failed and display keys
	  * around them.
	  */
	 public static final String NOT_LOOKING_FOR_CORRECT_IP = "ads.admin.serchenginemgmt.display.failed.destination_not_looking_for_correct_ip_retry";
  
	 public static final String WAITING_FOR_NODE = "ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive";
  
	 public static final String STARTING_SERVICE = "ads.admin.serchenginemgmt.display.loading_startingesservice";
	 
	 public static final String WAITING_TO_STOP = "ads.admin.serchenginemgmt.display.loading_waitingfornodetostop";
  
	 public static final String STOPING_SERVICE = "ads.admin.serchenginemgmt.display.loading_stopingesservice";
  
	 public static final String COPYING_FOLDER = "ads.admin.serchenginemgmt.display.loading_copyingesfolder";
  
	 public static final String COPYING_JRE_FOLDER = "ads.admin.serchenginemgmt.display.loading_copyingjavafolder";

	 public static final String COPYING_CONFIG_FILE = "ads.admin.serchenginemgmt.display.loading_copyingconfigfile";

	 public static final String COPYING_JVMCONFIG_FILE = "ads.admin.serchenginemgmt.display.loading_copyingjvmconfigfile";
  
	 public static final String REMOVED_DATA_FROM_NODE = "ads.admin.serchenginemgmt.display.data_removed";
  
	 public static final String INSTALLING_SERVICE = "ads.admin.serchenginemgmt.display.loading_installingESservice";
  
	 public static final String CHECKING_JRE = "ads.admin.serchenginemgmt.display.loading_checkingjava";
  
	 public static final String CHANGING_PORT = "ads.admin.serchenginemgmt.display.loading_changingport";
  
	 public static final String REMOVING_DATAFROM_NODE = "ads.admin.serchenginemgmt.display.loading_removingdatafromselectednode";
  
	 /**
	  * These keys describe node states, with separate keys for master and non-master nodes.
	  */
	 public static final String INACTIVE = "ads.admin.serchenginemgmt.display.inactive";
  
	 public static final String INACTIVE_RESTART_FAILED = "ads.admin.serchenginemgmt.display.inactive.restart_failed";
  
	 public static final String INACTIVE_MASTER = "ads.admin.serchenginemgmt.display.inactive_master";
  
	 public static final String ACTIVE = "ads.admin.serchenginemgmt.display.active";
  
	 public static final String ACTIVE_MASTER = "ads.admin.serchenginemgmt.display.active.master";
  
	 public static final String RESTARTING_ES = "ads.admin.serchenginemgmt.display.loading.restarting";

	 public static final String SET_SERVER_PERMISSION = "ads.admin.serchenginemgmt.display.loading_setServerPermission";
  
	 public static final String INITIATED = "ads.admin.serchenginemgmt.display.initiated";

	 public static final String RETRYING_INSTALLATION = "ads.admin.serchenginemgmt.display.loading_retrying_installation";
  
	 /**
	  * A single process-wide value, 1 until setNumberOfshards is called. It is private, so it is
	  * only read and written through the accessor pair at the end of the class.
	  */
	 private static int numberOfshards = 1;
  
	 /**
	  * These are plain command lines stored as text. Nothing in this class runs them.
	  */
	 public static final String JAVA_CHECK = "java -version";
  
	 public static final String HOSTNAME = "hostname";

	 public static final String UPDATING_CREDENTIALS = "ads.admin.serchenginemgmt.display.loading_updatingcredentials";

	 public static final String LOADING_INITIATED = "ads.admin.serchenginemgmt.display.loading_initiated";

	 public static final String NOTHING_CHANGED = "ads.admin.serchenginemgmt.display.nothingtochange";

	 public static final String CREDENTIALSVERIFIED = "ads.admin.serchenginemgmt.display.credentials_verified";
	 
	 public static final String WINDOWSARCHCOMMAND= "wmic os get osarchitecture";

	 /**
	  * Each alert mail has a pair of keys, one for the subject and one for the body. The
	  * shared-storage body is split into PART1 and PART2, which are two separate keys.
	  */
	 public static final String MAILNODEDOWNSUBJECT="ads.admin.serchenginemgmt.MAILNODEDOWNSUBJECT";
	 
	 public static final String MAILNODEDOWNMESSAGE="ads.admin.serchenginemgmt.MAILNODEDOWNMESSAGE";

	 public static final String MAILSTORAGESUBJECT="ads.admin.serchenginemgmt.MAILSTORAGESUBJECT";
	 
	 public static final String MAILSTORAGEMESSAGE="ads.admin.serchenginemgmt.MAILSTORAGEMESSAGE";
	 
	 public static final String MAIL_SHARED_STORAGE_SUBJECT="ads.admin.serchenginemgmt.MAIL_SHARED_STORAGE_SUBJECT";
	 
	 public static final String MAIL_SHARED_STORAGE_MESSAGE_PART1="ads.admin.serchenginemgmt.MAIL_SHARED_STORAGE_MESSAGE_PART1";
	 
	 public static final String MAIL_SHARED_STORAGE_MESSAGE_PART2="ads.admin.serchenginemgmt.MAIL_SHARED_STORAGE_MESSAGE_PART2";
	 
	 public static final String MAILDATAPATHNOTACCESSIBLE_SUBJECT="ads.admin.serchenginemgmt.display.esdatanonaccessible.subject";
	 
	 public static final String MAILDATAPATHNOTACCESSIBLE_MESSAGE="ads.admin.serchenginemgmt.display.esdatanonaccessible.body";
	 
	 public static final String MAILNODEDOWNSUBJECT_ESNOTCONNECTED="ads.admin.serchenginemgmt.display.esnotconnected.subject";

	 public static final String MAILNODEDOWNMESSAGE_ESNOTCONNECTED="ads.admin.serchenginemgmt.display.esnotconnected.body";
 
	 /**
	  * The disk-threshold mail keys start with es. rather than the ads.admin prefix the other mail
	  * keys use.
	  */
	 public static final String MAIL_INDEXING_STOPPED_ES_DISK_THRESHOLD_CROSSED_SUBJECT = "es.indexing_stopped_disk_threshold_limit_crossed.subject";
	
	 public static final String MAIL_INDEXING_STOPPED_ES_DISK_THRESHOLD_CROSSED_BODY = "es.indexing_stopped_disk_threshold_limit_crossed.body";
	
	 public static final String MAIL_ES_DISK_THRESHOLD_CROSSED_SUBJECT = "es.disk_threshold_limit_crossed.subject";
	 
	 public static final String MAIL_ES_DISK_THRESHOLD_CROSSED_BODY = "es.disk_threshold_limit_crossed.body";
	
	 /**
	  * A bare script file name, with no folder attached.
	  */
	 public static final String INIT_FILENAME = "initES.sh";
   
	 /**
	  * These three are setting names, not message keys.
	  */
	 public static final String ALERT_FOR_NODESTATUS = "alertForNodeStatus";

	 public static final String ALERT_FOR_NODESTORAGE = "alertForNodeStorage";
	  
	 public static final String AUTO_RESTART_CHILD_NODE = "auto_restart_child_node";
	 
	 /**
	  * This is a dotted cluster setting name stored as text, not a display key.
	  */
	 public static final String ES_DISK_THRESHOLD_SPACE = "cluster.routing.allocation.disk.watermark.floodstage";
	
	 public static final String STORAGE_VALUE_ALERT = "StorageValueForAlert";
  
	 /**
	  * "_all" is a name that covers every index at once, in place of a single index name.
	  */
	 public static final String ALL_INDEX = "_all";
	  
	 /**
	  * The action names from here to EDIT_CONFIGRATION are upper or mixed case tokens. Each one
	  * needs to be matched exactly wherever the action names are compared.
	  */
	 public static final String ADD_NODE = "ADDNODE";
  
	 public static final String DELETE = "DELETENODE";
  
	 public static final String START = "STARTSERVER";
  
	 public static final String STOP = "STOPSERVER";
  
	 public static final String UPDATE_STATIC_SETTING = "updateStaticSetting";
	  
	 public static final String EDIT_CONFIGRATION = "EDITCONFIGURATION";
	  
	 public static final String RETRY = "RETRY";
	  
	 /**
	  * From here to LINUXARCHITECTURE most values are fragments of command and service output,
	  * kept word for word so they can be looked for in that output.
	  */
	 public static final String SYSTEM53ERROR = "System error 53 has occurred";
	  
	 public static final String RESTART = "RESTART";

	 public static final String SUCCESS = "Success";

	 public static final String WRONGCREDENTIALS = "The user name or password is incorrect";
	 
	 public static final String INSUFFICIENTHEAP = "Could not reserve enough space for object heap";
	 
	 public static final String INVALIDJAVAHOME = "Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME";
	  
	 public static final String ACCESSDENIED="Access is denied";
	 
	 public static final String INVALID_DIR="No such file or directory";
	 
	 public static final String PATH_NOT_FOUND="The system cannot find the path specified";
	 
	 public static final String DRIVE_NOT_FOUND="The system cannot find the drive specified";

	 /**
	  * These three are short service state words.
	  */
	 public static final String SERVICE_STOPPED="STOPPED";

	 public static final String SERVICE_RUNNING="RUNNING";

	 public static final String SERVICE_START_PENDING="START_PENDING";

	 public static final String SERVICE_NOT_INSTALLED="The specified service does not exists as an installed service";

	 /**
	  * This holds the same text as SERVICE_NOT_INSTALLED, so output that contains one always
	  * contains the other.
	  */
	 public static final String SERVICE_UNKNOWN_STATUS="The specified service does not exists as an installed service";
	 
	 public static final String SERVICE_MARKED_FOR_DELETION="The specified service has been marked for deletion";
	 
	 public static final String ACCESSDENIED_LINUX="Permission denied";
	 
	 /**
	  * The leading space is part of the command text, the same as in JAVA_CHECK_WINDOWS.
	  */
	 public static final String LINUXARCHITECTURE=" getconf LONG_BIT";
	 
	 public static final String WINDOWS="WINDOWS";
	  
  	 /**
  	  * These two are names for cluster start and stop actions. Their style differs from the
  	  * upper-case action tokens above.
  	  */
  	 public static final String STARTCLUSTER="startCluster";

  	 public static final String RESTARTES="RESTARTES";
	 
  	 public static final String STOPCLUSTER="stopCluster";
	   
  	 /**
  	  * These two are column or field names, not values.
  	  */
  	 public static final String SETTINGNAME="SETTING_NAME";
  	 
  	 public static final String VALUE="VALUE";
  	 
  	 public static final String VERIFYCREDENTIALS="VERIFYCREDENTIALS";
	  
  	 public static final String LOG360="CalvoDex Log360";
	 
  	 /**
  	  * A short prefix, "int_", put in front of a node name. A name with this prefix tells
  	  * integrated nodes apart from the rest.
  	  */
  	 public static final String INTEGRATED_NODEPREFIX="int_";
  	 
  	 public static final String EVENELOGANALYZER="EventLog Analyzer";

	/**
	 * Each of the three getters returns the private table name it wraps and does no other work.
	 */
	public static String getSettingsTablename()
	{
		return ESCLUSTER_SETTINGS_TABLE;
	}

	public static String getEsnodeDetailsTable()
	{
		return ESNODE_DETAILS_TABLE;
	}

	public static String getComponentDetailsTableName() {
		return COMPONENT_DETAILS_TABLE;
	}
	
	/**
	 * The value is 120000, which is two minutes if read as milliseconds.
	 */
	public static final long EXTENDED_TIMEOUT_LOCKFILE = 2 * 60 * 1000;
	/**
	 * The value is 10000, which is ten seconds if read as milliseconds.
	 */
	public static final long DEFAULT_ES_RECOVERY_POLL_INTERVAL = 10 * 1000;
	/**
	 * A fixed count of 6 used as a limit.
	 */
	public static final int COUNTER_THRESHOLD = 6;
	/**
	 * These two are name keys, and INDEX_UPGRADE_TABLE_NAME is a table name. Unlike the three
	 * tables above, it is public and has no getter.
	 */
	public static final String ES_RECOVERY_STATUS_IMPL_CLASS = "ES_RECOVERY_STATUS_IMPL_CLASS";
	public static final String INDEX_VERSION_UPGRADE_STATUS = "INDEX_VERSION_UPGRADE_STATUS";
	public static final String INDEX_UPGRADE_TABLE_NAME = "ESIndicesMigration";
	
	/**
	 * Returns the shared shard count, 1 unless setNumberOfshards has replaced it.
	 */
	public static int getNumberOfshards() {
		return numberOfshards;
	}

	/**
	 * The parameter has the same name as the field, so the class name is needed to write the
	 * field. Without it, the assignment would only change the parameter.
	 */
	public static void setNumberOfshards(int numberOfshards) {
		ESConstants.numberOfshards = numberOfshards;
	}
}
