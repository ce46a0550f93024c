/*
 * Installs, starts, stops, moves and removes a search node on a remote Linux host, doing every
 * remote step over SSH with the node's stored host name, user name and password. Most operations
 * open their own session through createSession and close it through destroySession in a finally
 * block or on each failure path, while the two folder copies reuse the session that addNode passes
 * in. Progress and failure reasons are reported as message keys through
 * NodeConfiguration.updateStatus, and callers get a JSON result from ESClusterUtil.responseBuilder
 * with "Success" or "Failed". Start and stop both run the LinuxActionHandler script in the node's
 * bin folder and judge the outcome by the text "Success" in its output. A crontab file with an
 * @reboot line is built locally, installed after a successful start and filtered out again on stop
 * or delete.
 */
package com.zoho.za.dae.escluster.nodehandler;

import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.ssh.SSHConnectionProvider;
import com.calvodex.ads.fw.ssh.SSHConnectionProvider.SSHCommandOutput;
import com.maverick.ssh.ChannelOpenException;
import com.maverick.ssh.SshException;
import com.zoho.za.commons.utils.properties.PropertiesHandler;
import com.zoho.za.dae.elastic.Elasticsearch;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.escluster.ESConstants.ErrorCodes;
import com.zoho.za.dae.escluster.dynamicsettings.UpdateDynamicSettings;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;
import com.zoho.za.dae.utils.ESJavaVersionChecker;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Linux implementation of BaseESOSHandler; it keeps no instance state, so every method depends
 * only on the NodeConfiguration it is given.
 */
public class LinuxESHandler implements BaseESOSHandler{

	public static Logger logger = Logger.getLogger(LinuxESHandler.class.getName());

	/**
	 * Opens an SSH session on port 22 with the node's credentials. If connect throws, the
	 * half-built provider is disconnected before the exception is rethrown, so callers only ever
	 * get a connected session and are responsible for closing it.
	 */
	private static SSHConnectionProvider createSession(NodeConfiguration prop) throws Exception {
		SSHConnectionProvider connectionProvider = null;
		try{
			connectionProvider = new SSHConnectionProvider(prop.gethostName(), prop.getUserName(), prop.getPassword(), 22);
			connectionProvider.connect();
			return connectionProvider;
		}catch(Exception e){   
			destroySession(connectionProvider);
			throw e;
		}
	}

	/**
	 * Accepts null so that finally blocks can call it even when createSession threw before the
	 * variable was assigned.
	 */
	private static void destroySession(SSHConnectionProvider connectionProvider) {
		if(connectionProvider != null){
			connectionProvider.disconnect();
		}
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '"'"' (close the quote,
	 * add a double-quoted quote, reopen it), so the shell reads the value as one literal word:
	 * it's becomes 'it'"'"'s'. String.valueOf turns null into the text "null".
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\"'\"'") + "'";
	}


	/**
	 * Full install in a fixed order: build the config locally, write the crontab file, copy the ES
	 * folder, the config file and, when getRequireJre is set, the bundled JRE, then set
	 * permissions, start the node and install the crontab job. Each failure before the start
	 * closes the shared session and returns "Failed" without undoing earlier copies. Failures
	 * while building or installing the crontab are only logged and never fail the install. On
	 * success, data sharing is switched on.
	 */
	@Override
	public JSONObject addNode(NodeConfiguration prop) throws Exception {
		SSHConnectionProvider connectionProvider  = createSession(prop);
		// The config file is built locally before anything is copied, so a build failure leaves
		// the remote host unchanged.
		boolean isConfigFileBuilt  = ESClusterUtil.createESConfigFile(prop);
		if(!isConfigFileBuilt){
			destroySession(connectionProvider);
			prop.updateStatus(ErrorCodes.getErrorMessage(ErrorCodes.ERROR_BUILDING_CONGIGFILE));
			return ESClusterUtil.responseBuilder("Failed",ErrorCodes.getErrorMessage(ErrorCodes.ERROR_BUILDING_CONGIGFILE));		
		}
		
		try {
			// The file is written into the bin folder of the local copy source, which copyESFolder
			// copies next, so it reaches the remote ES/bin folder with the rest of the files.
			buildCrontabSettingFile(prop);
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"Failed to create the crontab file");
		}
		
		// copyESFolder sets its own failure status, which is why no updateStatus call follows
		// here.
		boolean eSfolderCopied  = copyESFolder(prop, connectionProvider);
		if(!eSfolderCopied){
			destroySession(connectionProvider);
			return ESClusterUtil.responseBuilder("Failed",ErrorCodes.getErrorMessage(ErrorCodes.ERROR_COPYINGFILES));				
		}
		
		boolean configFileCopied  = copyConfigFile(prop);
		if(!configFileCopied){
			destroySession(connectionProvider);
			prop.updateStatus(ErrorCodes.getErrorMessage(ErrorCodes.ERROR_COPYING_CONFIGFILES));
			return ESClusterUtil.responseBuilder("Failed",ErrorCodes.getErrorMessage(ErrorCodes.ERROR_COPYING_CONFIGFILES));			
		}
		
		if(prop.getRequireJre()){
			boolean jreFolderCopied  = copyJreFolder(prop, connectionProvider);
			if(!jreFolderCopied){
				destroySession(connectionProvider);
				prop.updateStatus(ErrorCodes.getErrorMessage(ErrorCodes.ERROR_COPYING_JREFILES));
				return ESClusterUtil.responseBuilder("Failed",ErrorCodes.getErrorMessage(ErrorCodes.ERROR_COPYING_JREFILES));				
			}
		}
		
		// Closed here because permission setting, start and crontab install each open their own
		// session.
		destroySession(connectionProvider);
				
		if(!setFolderPermission(prop))
		{
			prop.updateStatus(ErrorCodes.getErrorMessage(ErrorCodes.SERVER_PERMISSION_FAILED));
			return ESClusterUtil.responseBuilder("Failed", ErrorCodes.getErrorMessage(ErrorCodes.SERVER_PERMISSION_FAILED));		
		}

		// startServer has already set a status that names the reason for the failure.
		boolean serviceStarted  = startServer( prop);
		if(!serviceStarted){
			return ESClusterUtil.responseBuilder("Failed",ErrorCodes.getErrorMessage(ErrorCodes.ERROR_STARTING_SERVICE));			
		}
		
		try {
			// The @reboot entry is installed only after the node has started once from the copied
			// files.
			setCrontabJob(prop);
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"Failed to set the crontab setting ");
		}
		
		prop.updateStatus("ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
		UpdateDynamicSettings.updateDataSharing(true);
		return ESClusterUtil.responseBuilder("Success", "ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
	}


	/**
	 * Rebuilds the config file, stops the node, copies the file and starts the node again. The
	 * result of stopServer is not checked, so a node that is already down still receives the new
	 * config and gets started.
	 */
	@Override
	public JSONObject updateStaticSettings(NodeConfiguration prop) throws JSONException {
		if(!ESClusterUtil.createESConfigFile(prop)){
			return ESClusterUtil.responseBuilder("Failed",ErrorCodes.getErrorMessage(ErrorCodes.ERROR_BUILDING_CONGIGFILE));		 
		}		
		stopServer(prop);
		if(!copyConfigFile(prop)){
			return ESClusterUtil.responseBuilder("Failed",ErrorCodes.getErrorMessage(ErrorCodes.ERROR_COPYING_CONFIGFILES));		
		}		
		if(!startServer(prop)){
			return ESClusterUtil.responseBuilder("Failed",ErrorCodes.getErrorMessage(ErrorCodes.ERROR_STARTING_SERVICE));			
		}
		return ESClusterUtil.responseBuilder("Success");
	}


	/**
	 * Tries the start once more after a failure: it stops the node and starts it again, and
	 * reports "Failed" only if the second start also fails. After either successful path the
	 * crontab job is installed, and an error there is only logged.
	 */
	@Override
	public JSONObject startServerFun(NodeConfiguration prop) {
		if(startServer(prop)){
			prop.updateStatus("ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
		}
		else{
			stopServer(prop);
			if(!startServer(prop)){
				prop.updateStatus(ErrorCodes.getErrorMessage(ErrorCodes.ERROR_STARTING_SERVICE_RESTART));
				return ESClusterUtil.responseBuilder("Failed",ErrorCodes.getErrorMessage(ErrorCodes.ERROR_STARTING_SERVICE_RESTART));	
			}
		}
		
		try {
			setCrontabJob(prop);
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"Failed to set the crontab setting ");
		}
		
		return ESClusterUtil.responseBuilder("Success");
	}


	/**
	 * Passes only when the local os.name contains "Linux" and the local bitness either equals the
	 * remote one or is 32bit against a remote 64bit. For example, local amd64 ("64bit") with
	 * remote "64bit" passes, and local 64bit with remote "32bit" fails. A pass sets requireJre, so
	 * addNode copies the bundled JRE. The architecture is fetched twice over separate sessions,
	 * and a failed fetch gives "", which matches neither case.
	 */
	@Override
	public boolean checkProductJRECompatibility(NodeConfiguration prop) {

		String architecture = System.getProperty("os.arch");
		// Keeps the last two characters of os.arch plus "bit", e.g. "amd64" gives "64bit", to
		// compare with the remote "getconf LONG_BIT" result. A name ending in "86", such as
		// "x86" or "i386", gives "32bit".
		architecture = (architecture.endsWith("86") ? "32" : architecture.substring(architecture.length()-2, architecture.length()))+"bit";
		// Defaults to "Windows" when the property is absent, and that value fails the "Linux"
		// check below.
		String os = System.getProperty("os.name", "Windows");
		String remoteMachineArch = getArchitecture(prop);
		if(os.contains("Linux") && (architecture.equalsIgnoreCase(getArchitecture(prop))||(architecture.equalsIgnoreCase("32bit") && remoteMachineArch.equalsIgnoreCase("64bit")))){
			prop.setRequireJre(true);
			return true;
		}else{
			prop.updateStatus(ErrorCodes.getErrorMessage(ErrorCodes.JRE_NOTCOMPATIBLE));
			return false;
		}
	}


	/**
	 * Tests whether the node directory is writable by creating <directory>ES/test and then
	 * removing <directory>ES. It returns early if ES already exists, so the probe never deletes an
	 * existing installation. Any exception, including a login failure, is reported as a refused
	 * connection.
	 */
	@Override
	public JSONObject checkFolderPermission(NodeConfiguration prop) {
		SSHConnectionProvider connectionProvider = null;
		String destination = "";
		try {
			connectionProvider  = createSession(prop);
			destination = prop.getDirectory()+"ES";
			// The test prints 0 when the path exists and 1 otherwise; only standard output is
			// compared.
			SSHCommandOutput response = connectionProvider.executeCommand("[ -e "+shellQuote(destination)+" ] && echo 0 || echo 1");
			if(response.getOutput().trim().equalsIgnoreCase("0")){
				logger.log(Level.SEVERE,"ES folder exists.");
				return ESClusterUtil.responseBuilder("Failed",ErrorCodes.getErrorMessage(ErrorCodes.FILES_PRESENT_ALREADY));
			}
			
			destination = destination + "/test";
			// mkdir -p also creates missing parents, so a non-zero status means the directory
			// cannot be created at that location.
			response = connectionProvider.executeCommand("mkdir -p "+shellQuote(destination));
			if(response.getExecutionStatusCode()!=0){
				logger.log(Level.SEVERE,"Failed to create test folder "+response);
				return ESClusterUtil.responseBuilder("Failed",ErrorCodes.getErrorMessage(ErrorCodes.ERROR_DISPLAY_INVALID_DIR));
			}
			logger.log(Level.INFO,"Removing Created folder");
			// The whole ES folder is removed rather than only test, because ES did not exist
			// before the probe.
			destination = prop.getDirectory()+"ES";
			connectionProvider.executeCommand("rm -rf  "+shellQuote(destination));
			return ESClusterUtil.responseBuilder("Success");
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while checking for folder permission "+e.getMessage());
			return ESClusterUtil.responseBuilder("Failed","ads.admin.serchenginemgmt.display.failed.connectionRefused");
		}finally{
			destroySession(connectionProvider);
		}	
	}


	/**
	 * Pings this host's name once from the remote node. It succeeds only with 0% packet loss and
	 * when the ping text shows the address configured as node.local.ip, meaning the remote host
	 * resolves this host to the address the node must use. Both standard output and the error
	 * stream are searched.
	 */
	@Override
	public JSONObject checkIPconfig(NodeConfiguration prop) {
		String command = "ping "+ESClusterUtil.getlocalHostName()+" -c 1";
		String ipUsedforElasticsearch = PropertiesHandler.getProperties(DAEUtils.daePropertiesFilePath).getProperty("node.local.ip");
		SSHCommandOutput response = null;
		SSHConnectionProvider connectionProvider = null;
		try {
			connectionProvider  = createSession(prop);
			// If the session or command throws, the catch returns before the checks below, so
			// those checks always see a real response.
			response = connectionProvider.executeCommand(command);
		} catch (Exception e) {
			e.printStackTrace();
			return ESClusterUtil.responseBuilder("Failed","ads.admin.serchenginemgmt.display.failed.connectionRefused");
		}finally{
			destroySession(connectionProvider);
		}

		if(!(response.getOutput().contains(", 0% packet loss") || response.getErrorMessage().contains(", 0% packet loss"))){
			return ESClusterUtil.responseBuilder("Failed","ads.admin.serchenginemgmt.display.failed.destination_not_looking_for_correct_ip_retry");
		}
		else if(!(response.getOutput().contains(ipUsedforElasticsearch) ||  response.getErrorMessage().contains(ipUsedforElasticsearch)) || ((response.getOutput().contains("Destination host unreachable") && response.getErrorMessage().contains("Destination host unreachable")))){
			return ESClusterUtil.responseBuilder("Failed","ads.admin.serchenginemgmt.display.failed.destination_not_looking_for_correct_ip_retry");
		}
		
		return ESClusterUtil.responseBuilder("Success");
	}


	/**
	 * Starts an installed node again without copying anything, then finishes like addNode: crontab
	 * install, waiting status and data sharing switched on.
	 */
	@Override
	public JSONObject revert(NodeConfiguration prop) {
		boolean serviceStarted  = startServer(prop);
		if(!serviceStarted){
			return ESClusterUtil.responseBuilder("Failed",ErrorCodes.getErrorMessage(ErrorCodes.ERROR_STARTING_SERVICE));			
		}
		
		try {
			setCrontabJob(prop);
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"Failed to set the crontab setting ");
		}
		
		prop.updateStatus("ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
		UpdateDynamicSettings.updateDataSharing(true);		
		return ESClusterUtil.responseBuilder("Success", "ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
	}




	/**
	 * Returns the remote `getconf LONG_BIT` output trimmed and suffixed with "bit", e.g. "64\n"
	 * gives "64bit". Any exception while connecting or running the command returns "".
	 */
	public static String getArchitecture(NodeConfiguration prop) {
		SSHCommandOutput response = null;
		SSHConnectionProvider connectionProvider = null;
		try {
			connectionProvider  = createSession(prop);
			response = connectionProvider.executeCommand(" getconf LONG_BIT");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}finally{
			destroySession(connectionProvider);
		}

		String result = response.getOutput();
		return result.trim()+"bit";
	}





	/**
	 * Order: stop the node, delete its files, delete its database row, sync subscribers, remove
	 * the crontab entry, and drop the node from the routing-exclude list before reapplying that
	 * setting. The row is deleted only after deleteNodeLinux returns true, so a failed file
	 * removal keeps the node registered. A failure to remove the crontab entry is only logged.
	 */
	@Override
	public JSONObject deleteNode(NodeConfiguration prop) throws Exception {

		stopServer(prop);
		boolean isNodeDeleted = deleteNodeLinux(prop);
		if(!isNodeDeleted)
		{
			prop.updateStatus(ErrorCodes.getErrorMessage(ErrorCodes.ERROR_DELETING_NODE));

			return ESClusterUtil.responseBuilder("Failed",ErrorCodes.getErrorMessage(ErrorCodes.ERROR_DELETING_NODE));
		}
		boolean isNodeDeletedFromDB = prop.deleteFromDatabase();
		if(isNodeDeletedFromDB){
			DBSynchronizer.syncWithSubscribers();
			
			try {
				removeCrontabJob(prop);
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.SEVERE,"Failed to remove the crontab setting ");
			}
			
			UpdateDynamicSettings.removeNodeTobeExcluded(prop.getNodeName());
			UpdateDynamicSettings.applyRoutingAllocationExcludeSetting();
			return ESClusterUtil.responseBuilder("Success");			
		}
		else
		{	prop.updateStatus(ErrorCodes.getErrorMessage(ErrorCodes.ERROR_DELETE_DATABASE));
		
		return ESClusterUtil.responseBuilder("Failed",ErrorCodes.getErrorMessage(ErrorCodes.ERROR_DELETE_DATABASE));
		}
	}

	/**
	 * Runs two rm -rf commands over one session: <directory>/ES and then <directory>/ES/test. It
	 * returns false only when the session or a command throws; a non-zero status from the second
	 * command is logged and true is still returned.
	 */
	private Boolean deleteNodeLinux(NodeConfiguration prop) {

		String command = "rm -rf "+ shellQuote(prop.getDirectory()+"/ES");
		SSHCommandOutput response = null;
		SSHConnectionProvider connectionProvider = null;
		try {
			connectionProvider  = createSession(prop);
			connectionProvider.executeCommand(command);

			//Remove the test folder as well
			command = "rm -rf "+ shellQuote(prop.getDirectory()+"/ES/test");
			response  = connectionProvider.executeCommand(command);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally{
			destroySession(connectionProvider);
		}
		if(response.getExecutionStatusCode()!=0){
			logger.log(Level.SEVERE,"Delete Failed ");

		}

		return true;
	}




	/**
	 * Copies the local copy source into the node directory over the caller's session, so the
	 * caller keeps ownership of that session. An exception whose message contains "Permission
	 * denied" sets the access-denied status, and any other exception sets the copy-error status.
	 */
	private Boolean copyESFolder(NodeConfiguration prop, SSHConnectionProvider connectionProvider) throws IOException {								

		prop.updateStatus("ads.admin.serchenginemgmt.display.loading_copyingesfolder");
		try {
			return connectionProvider.copyToRemoteHost(prop.getLinuxCopySource(),prop.getDirectory(),new String[]{"data", "cachedRecord",".bat","logs"});			
		} catch (Exception e) {
			if(e.getMessage().contains("Permission denied"))
			{
				prop.updateStatus(ErrorCodes.getErrorMessage(ErrorCodes.ACCESSDENIEDFORDIR));
			}
			else
			{
				prop.updateStatus(ErrorCodes.getErrorMessage(ErrorCodes.ERROR_COPYINGFILES));
			}
			return false;
		}

	}


	/**
	 * Copies the bundled JRE to <directory>/ES/jre over the caller's session; any exception gives
	 * false, and addNode sets the error status.
	 */
	private Boolean copyJreFolder(NodeConfiguration prop, SSHConnectionProvider connectionProvider) throws IOException {			

		prop.updateStatus("ads.admin.serchenginemgmt.display.loading_copyingjavafolder");
		try {
			return connectionProvider.copyToRemoteHost(ESConstants.JRESOURCE, prop.getDirectory()+"/ES"+"/jre");
		} catch (Exception e) {
			return false;
		}		
	}


	/**
	 * Opens its own session and copies the locally built config file into <directory>/ES/config.
	 * Any exception gives false, and each caller chooses the error it reports.
	 */
	private Boolean copyConfigFile(NodeConfiguration prop) {							
		SSHConnectionProvider connectionProvider = null;
		prop.updateStatus("ads.admin.serchenginemgmt.display.loading_copyingconfigfile");
		try {
			connectionProvider  = createSession(prop);			
			return connectionProvider.copyToRemoteHost(prop.getConfigFilePath(), prop.getDirectory() +"/ES"+"/config");
		} catch (Exception e) {
			return false;
		}finally{
			destroySession(connectionProvider);
		}

	}


	/**
	 * Copies the JVM options file that createJVMOptionFile wrote locally into
	 * <directory>/ES/config, using the same own-session pattern as copyConfigFile.
	 */
	private Boolean copyJVMConfigFile(NodeConfiguration prop) throws IOException {						
		prop.updateStatus("ads.admin.serchenginemgmt.display.loading_copyingjvmconfigfile");
		SSHConnectionProvider connectionProvider = null;
		try {			
			connectionProvider  = createSession(prop);
			return connectionProvider.copyToRemoteHost(ESConstants.TEMPJVMOPTIONFILE, prop.getDirectory() +"/ES"+"/config");
		} catch (Exception e) {
			return false;
		}finally{
			destroySession(connectionProvider);
		}		
	}




	/**
	 * One-off copy of a local path to a remote path; it opens and closes its own session, and any
	 * exception gives false.
	 */
	@Override
	public boolean copyFile(NodeConfiguration prop, String src, String dest) {
		SSHConnectionProvider connectionProvider = null;
		try {
			connectionProvider  = createSession(prop);
			return connectionProvider.copyToRemoteHost(src,dest);
		} catch (Exception e) {
			return false;
		}finally{
			destroySession(connectionProvider);
		}
	}



	/**
	 * Runs the action script with "start". It counts as success only when "Success" appears in
	 * standard output or the error stream. The missing-java message maps to the invalid-java-home
	 * status, and any other failure maps to the generic start error.
	 */
	public Boolean startServer(NodeConfiguration prop){
		prop.updateStatus("ads.admin.serchenginemgmt.display.loading_startingesservice");
		SSHCommandOutput response = null;
		try {
			response = LinuxServer("start", prop);
			logger.fine(response.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if(!(response.getOutput().toString().contains("Success") || response.getErrorMessage().toString().contains("Success"))){
			if((response.getErrorMessage().toString().contains("Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME") || response.getOutput().toString().contains("Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME"))){
				prop.updateStatus(ErrorCodes.getErrorMessage(ErrorCodes.ERROR_INVALID_JAVAHOME));
				return false;
			}

			prop.updateStatus(ErrorCodes.getErrorMessage(ErrorCodes.ERROR_STARTING_SERVICE));	
			return false;	 			
		}
		prop.updateStatus("ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
		return true;
	}




	/**
	 * Mirror of startServer with "stop". It sets no status on success, so callers set the next
	 * one, for example stopServerFun sets waiting-for-node-to-stop.
	 */
	public Boolean stopServer(NodeConfiguration prop){
		prop.updateStatus("ads.admin.serchenginemgmt.display.loading_stopingesservice");
		SSHCommandOutput response = null;
		try {
			response = LinuxServer("stop", prop);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if(!(response.getOutput().toString().contains("Success") || response.getErrorMessage().toString().contains("Success"))){
			if((response.getErrorMessage().toString().contains("Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME") ||  response.getOutput().toString().contains("Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME"))){
				prop.updateStatus(ErrorCodes.getErrorMessage(ErrorCodes.ERROR_STOPING_SERVICE_INVALID_JAVAHOME));
				return false;
			}

			prop.updateStatus(ErrorCodes.getErrorMessage(ErrorCodes.ERROR_STOPING_SERVICE));
			return false;	 			
		}

		return true;
	}

	@Override
	public JSONObject stopServerFun(NodeConfiguration prop) {
		if(!stopServer(prop)){
			return ESClusterUtil.responseBuilder("Failed", "ads.admin.serchenginemgmt.display.loading_stopingesservice");			
		}
		
		try {
			removeCrontabJob(prop);
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"Failed to remove the crontab setting ");
		}
		
		prop.updateStatus("ads.admin.serchenginemgmt.display.loading_waitingfornodetostop");
		return ESClusterUtil.responseBuilder("Success");				
	}




	/**
	 * Runs `java -version` on the remote host and reads the version text from the error stream. A
	 * compatible version stores the path from `which java` in the ES start script, while an
	 * incompatible or missing java stores "". Failures to run the command throw an exception
	 * carrying the refused-connection key, "Auth fail" in the output throws the authentication
	 * error, and parse errors return false. The session is closed on every path.
	 */
	@Override
	public boolean javaCompatibilityCheck(NodeConfiguration prop) throws Exception {
		SSHCommandOutput response = null;
		SSHConnectionProvider connectionProvider  = createSession(prop);
		try {
			response = connectionProvider.executeCommand("java -version");
		} catch (Exception e) {
			destroySession(connectionProvider);
			throw new Exception("ads.admin.serchenginemgmt.display.failed.connectionRefused");
		}
		String javaResult = response.getErrorMessage(); // java -version prints its result to the error stream
		if(javaResult.contains("Auth fail")){
			destroySession(connectionProvider);
			throw new Exception(ErrorCodes.getErrorMessage(ErrorCodes.AUTHENTICATION_FAILED));
		}else{
			try {
				if (javaResult.contains("version")) {
					// Takes the text between the first two quotes after "version", e.g. java
					// version "1.8.0_202" gives 1.8.0_202. With no quotes, index [1] throws and
					// the catch below returns false.
					String version = javaResult.substring(javaResult.indexOf("version")).split("\"")[1].replace("\"", "").trim();
					version = ESJavaVersionChecker.trimVersion(version);
					if(ESJavaVersionChecker.checkVersion(version)){
						logger.log(Level.SEVERE, "Java version ="+version+" Compatible");
						
						//collect the java path and save it to the ES script
						SSHCommandOutput javaResponse = connectionProvider.executeCommand("which java");
						String javaHome = javaResponse.getOutput();
						ESClusterUtil.editElasticsearchScriptFile(javaHome,"Linux");
						
						return true;
					}else{
						logger.log(Level.SEVERE, "Java version Incompatible");

						ESClusterUtil.editElasticsearchScriptFile("","Linux");
						return false;
					}
				}else{
					logger.log(Level.SEVERE,"Java not found");
					ESClusterUtil.editElasticsearchScriptFile("","Linux");
					
					return false;
				}	
			} catch (Exception e) {
				logger.log(Level.SEVERE,"Exception while checking java version "+e.getMessage(),e);
				return false;
			}finally{
				destroySession(connectionProvider);
			}
		}
	}

	/**
	 * Cleans up a failed install and then runs it again. Status updates are switched off with
	 * setUpdateStatus(false) while the node is stopped and its files are deleted, and switched
	 * back on before validation. Cleanup errors are only printed. If
	 * ElasticUtils.validateProperties does not return "Success", its message becomes the status
	 * and its JSON is returned; otherwise the full addNode runs.
	 */
	@Override
	public JSONObject retryInstallation(NodeConfiguration prop) throws Exception {
		prop.updateStatus("ads.admin.serchenginemgmt.display.loading_retrying_installation");
		prop.setUpdateStatus(false);

		try {
			stopServer(prop);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			deleteNodeLinux(prop);
		} catch (Exception e) {
			e.printStackTrace();
		}

		prop.setUpdateStatus(true);
		JSONObject validateProperties = ElasticUtils.validateProperties(prop,this);
		if (!validateProperties.getString("Status").equalsIgnoreCase("Success")) {
			prop.updateStatus(validateProperties.getString("Message"));

			return validateProperties;
		}

		return addNode(prop);
	}


	/**
	 * Heap size comes from HEAPSIZE and defaults to "700m". The options file is built locally, the
	 * node is stopped, the file is copied and the node is started. The stop result is not checked.
	 */
	@Override
	public JSONObject updateJVMOptions(NodeConfiguration prop, JSONObject options) throws Exception {

		String heapsize = options.optString("HEAPSIZE", "700m");

		if(!ESClusterUtil.createJVMOptionFile(heapsize)){
			return ESClusterUtil.responseBuilder("Failed",ErrorCodes.getErrorMessage(ErrorCodes.ERROR_BUILDING_JVMCONGIGFILE));		 
		}		

		stopServer(prop);

		if(!copyJVMConfigFile(prop)){
			return ESClusterUtil.responseBuilder("Failed",ErrorCodes.getErrorMessage(ErrorCodes.ERROR_COPYING_JVMCONFIGFILES));		
		}		

		if(!startServer(prop)){
			return ESClusterUtil.responseBuilder("Failed",ErrorCodes.getErrorMessage(ErrorCodes.ERROR_STARTING_SERVICE));		
		}

		return ESClusterUtil.responseBuilder("Success");

	}
	
	/**
	 * Checks the login by running `hostname`. ConnectException is caught before IOException, which
	 * it extends, so a refused connection is not reported as an authentication failure. Other
	 * exceptions count as authentication failures only when their message is "Auth fail". A
	 * non-zero exit status gives the access-failure message.
	 */
	@Override
	public JSONObject verifyCredentials(NodeConfiguration prop) {
		SSHCommandOutput response = null;
		SSHConnectionProvider connectionProvider = null;
		try {
			connectionProvider  = createSession(prop);
			response = connectionProvider.executeCommand("hostname");
		} catch(ConnectException e){
			return ESClusterUtil.responseBuilder("Failed","ads.admin.serchenginemgmt.display.failed.connectionRefused");
		} catch(SshException | ChannelOpenException | IOException e){
			return ESClusterUtil.responseBuilder("Failed",ErrorCodes.getErrorMessage(ErrorCodes.AUTHENTICATION_FAILED));
		}catch (Exception e) {
			if(e.getLocalizedMessage().equalsIgnoreCase("Auth fail")){
				return ESClusterUtil.responseBuilder("Failed",ErrorCodes.getErrorMessage(ErrorCodes.AUTHENTICATION_FAILED));
			}
			else{
				return ESClusterUtil.responseBuilder("Failed","ads.admin.serchenginemgmt.display.failed.connectionRefused");
			}
		}finally{
			destroySession(connectionProvider);
		}
		if(response.getExecutionStatusCode() != 0){
			return ESClusterUtil.responseBuilder("Failed",ErrorCodes.getErrorMessage(ErrorCodes.FAILED_TO_ACCESS));
		}
		return ESClusterUtil.responseBuilder("Success");
	}



	/**
	 * Any action other than "start" (case-insensitive) becomes "stop". LinuxActionHandler,
	 * elasticsearch and LinuxActionHandlerHelper are made executable first, then the handler runs;
	 * the session is closed in finally even if a command throws, and the exception then reaches
	 * the caller.
	 */
	private SSHCommandOutput LinuxServer(String action, NodeConfiguration prop) throws Exception {
		SSHConnectionProvider connectionProvider  = createSession(prop);
		String param ;
		if(action.equalsIgnoreCase("Start")){
			param = "start";
		}
		else{
			param = "stop";
		}
		int status=-1;
		String[] filesForChmod = {(prop.getDirectory()+"ES"+"/bin/"+"LinuxActionHandler"),(prop.getDirectory()+"ES"+"/bin/"+"elasticsearch"),(prop.getDirectory()+"ES"+"/bin/"+"LinuxActionHandlerHelper")};
		SSHCommandOutput response;
		try{
			connectionProvider.setCHMOD(filesForChmod);
			// For directory /opt/ this runs '/opt/ES/bin/./LinuxActionHandler' start, where "./"
			// resolves to the bin folder itself.
			response = connectionProvider.executeCommand(shellQuote(prop.getDirectory()+"ES"+"/bin/"+"./LinuxActionHandler") + " " + param);
		}finally{
			destroySession(connectionProvider);
		}
		return response;
	}
	
	
	
	/**
	 * `crontab -u user file` replaces that user's crontab with the file written by
	 * buildCrontabSettingFile and copied into ES/bin. Errors are only printed.
	 */
	private void setCrontabJob(NodeConfiguration prop) {
		String command = "crontab -u " + shellQuote(prop.getUserName()) + " " + shellQuote(prop.getDirectory() + "/ES/bin/LinuxCrontabconfig.txt");
		SSHConnectionProvider connectionProvider = null;
		try {
			connectionProvider  = createSession(prop);
			connectionProvider.executeCommand(command);
		} catch (Exception e) {
			e.printStackTrace();		
		}finally{
			destroySession(connectionProvider);
		}
	}


	/**
	 * Lists the user's crontab, drops lines containing "LinuxActionHandler start" (the line
	 * buildCrontabSettingFile writes), and installs the rest from stdin via "-", so the user's
	 * other entries are kept.
	 */
	private void removeCrontabJob(NodeConfiguration prop) {
		String command = "crontab -u " + shellQuote(prop.getUserName()) + " " + "-l" + " | "
				+ "grep -v " + "\'" + "LinuxActionHandler start" + "\'"
				+ " | " + "crontab -u " + shellQuote(prop.getUserName()) + " " + "- ";
		SSHConnectionProvider connectionProvider = null;
		try {
			connectionProvider  = createSession(prop);
			connectionProvider.executeCommand(command);
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			destroySession(connectionProvider);
		}

	}


	private Boolean buildCrontabSettingFile(NodeConfiguration prop) {
		try {
			PrintWriter writer = new PrintWriter(prop.getLinuxCopySource() + File.separator + "bin" + File.separator + "LinuxCrontabconfig.txt", "UTF-8");
			writer.println("@reboot sleep 60; "+shellQuote(prop.getDirectory())+"/ES/bin/LinuxActionHandler start");
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
			logger.log(Level.SEVERE," buildCrontabSettingFile failed Exception "+e.getMessage());
			return false;
		}

		return true;
	}
	

	/**
	 * Compares the new settings with those stored for the same host name and applies up to three
	 * changes in order: credentials, directory, TCP port. New credentials must pass a live login
	 * and be saved before anything else happens. A directory change copies the installation and
	 * switches over, and a port change rebuilds the config and restarts the node.
	 */
	@Override
	public JSONObject editConfiguration(NodeConfiguration newProp) throws JSONException, IOException {
		NodeConfiguration oldProp = NodeConfiguration.getNodeProperties(newProp.gethostName());
		JSONObject changedprop = newProp.getChangedProperties(oldProp); 
		SSHConnectionProvider connectionProvider  = null;
		if(changedprop.getBoolean("credentialsChanged")){
			logger.log(Level.INFO,"credentialsChanged for "+oldProp.gethostName());
			JSONObject status = verifyCredentials(newProp);
			if(!status.get("Status").toString().equalsIgnoreCase("Success")){
				return status;
			}
			status = (newProp.updateCredentialsInDB());
			if(!status.get("Status").toString().equalsIgnoreCase("Success")){
				return status;
			}			
		}
		
		
		// Shards are flushed and the log indexer is stopped before the node goes down; the finally
		// block below always restarts the indexer.
		if(changedprop.getBoolean("destinationChanged")){
			try{
				logger.log(Level.INFO,"destinationChanged for "+oldProp.gethostName());
				Elasticsearch.flushShards();
				LogIndexer.destroy();
				// The old settings take the new login, which has already been verified and saved
				// above, so the session to the old location can still authenticate.
				if(changedprop.getBoolean("credentialsChanged")){
					oldProp.setUserName(newProp.getUserName());
					oldProp.setPassword(newProp.getPassword());
				}
				// "&&" runs the copy only if the target directory can be created. cp -a keeps
				// permissions and timestamps, so the scripts made executable earlier stay
				// executable.
				String command = "mkdir -p " + shellQuote(newProp.getDirectory()) + "&&cp -ar " + shellQuote(oldProp.getDirectory()+"/ES"+"/") + " " + shellQuote(newProp.getDirectory()+"/ES");
				// stopServerFun also removes the old @reboot entry, so the old copy is not started
				// at reboot.
				stopServerFun(oldProp);
				SSHCommandOutput response = null;
				try {
					connectionProvider = createSession(oldProp);
					response = connectionProvider.executeCommand(command);
				} catch (Exception e) {
					e.printStackTrace();
					return ESClusterUtil.responseBuilder("Failed","ads.admin.serchenginemgmt.display.failed.connectionRefused");
				}			
				finally{
					destroySession(connectionProvider);
				}			
				// response is non-null here because the catch above returns when the session or
				// command fails.
				if(response.getExecutionStatusCode()!=0){
					logger.log(Level.INFO,"destinationChanged Failed ");
					return ESClusterUtil.responseBuilder("Failed",ErrorCodes.getErrorMessage(ErrorCodes.ERROR_CHANGING_DIR));
				}else{				
					if(!ESClusterUtil.createESConfigFile(newProp)){
						return ESClusterUtil.responseBuilder("Failed",ErrorCodes.getErrorMessage(ErrorCodes.ERROR_BUILDING_CONGIGFILE));		 
					}		
					if(!copyConfigFile(newProp)){
						return ESClusterUtil.responseBuilder("Failed",ErrorCodes.getErrorMessage(ErrorCodes.ERROR_COPYING_CONFIGFILES));		 
					}
					
					// Rebuilt so the @reboot line points at the new directory before the file is
					// copied into the new bin folder; a failed copy is only printed.
					buildCrontabSettingFile(newProp);
					//copy the crontab config file to the new location
					SSHConnectionProvider connProvider = createSession(newProp);
					try{
						connProvider.copyToRemoteHost(newProp.getLinuxCopySource() + File.separator + "bin" + File.separator + "LinuxCrontabconfig.txt", newProp.getDirectory()+"ES/bin/");
					}catch (Exception e) {
						e.printStackTrace();
					}finally{
						destroySession(connProvider);
					}
					
					// If the node does not start from the new location, the old copy is started
					// again and the new copy is deleted. Only on success is the old copy deleted
					// and the new directory stored.
					if(!startServerFun(newProp).get("Status").toString().equalsIgnoreCase("Success")){	
						startServerFun(oldProp);	
						deleteNodeLinux(newProp);
						logger.log(Level.INFO,"destinationChanged Failed. Couldn't start ES from new location");					
						return ESClusterUtil.responseBuilder("Failed",ErrorCodes.getErrorMessage(ErrorCodes.ERROR_CHANGING_DIR));
					}else{						
						deleteNodeLinux(oldProp); 
						newProp.updateDB("DIRECTORY", newProp.getDirectory());
					}				
				}
				
			}catch(Exception e){
				e.printStackTrace();
				return ESClusterUtil.responseBuilder("Failed",ErrorCodes.getErrorMessage(ErrorCodes.ERROR_CHANGING_DIR));
			}finally{
				// Runs on every path, including the early returns above, so the indexer stopped
				// earlier is always started again.
				LogIndexer.init();
			}
		}
		
		if(changedprop.getBoolean("tcpPortChanged")){
			logger.log(Level.INFO,"tcpPortChanged for "+oldProp.gethostName());
			newProp.updateStatus("ads.admin.serchenginemgmt.display.loading_changingport");
			// checkTCPport returns the port to use under "Port", and that value replaces the
			// requested one before the config is rebuilt.
			JSONObject resp = newProp.checkTCPport();
			if(!resp.get("Status").toString().equalsIgnoreCase("Success")){
				return ESClusterUtil.responseBuilder("Failed",resp.get("Message").toString());
			}
			newProp.setTcpPort(resp.get("Port").toString());
			JSONObject status= updateStaticSettings(newProp);
			// The port is saved unless updateStaticSettings reports an authentication failure;
			// other failures still save the port.
			if(status.get("Message").toString().equalsIgnoreCase(ErrorCodes.getErrorMessage(ErrorCodes.AUTHENTICATION_FAILED))){
				return status;
			}else{
				newProp.updateDB("TCP_PORT", newProp.getTcpPort());
			}
		}

		return ESClusterUtil.responseBuilder("Success");
	}
	
	
	/**
	 * Makes setESPermission.sh executable, runs it, and succeeds only when its standard output
	 * contains "Permission Set Successfully". Any other outcome, including an exception, is logged
	 * and returns false.
	 */
	@Override
	public boolean setFolderPermission(NodeConfiguration prop) 
	{		
		prop.updateStatus("ads.admin.serchenginemgmt.display.loading_setServerPermission");
		SSHConnectionProvider connectionProvider = null;
		boolean isPermissionSucceded = false;
		try
		{		
			connectionProvider = createSession(prop);
			String scriptPath = prop.getDirectory() +"ES"+"/bin/"+"setESPermission.sh";
			if(connectionProvider.setCHMOD(new String[]{scriptPath}))
			{
				SSHCommandOutput response = connectionProvider.executeCommand(shellQuote(scriptPath));
				String commandResult = response.getOutput();
				if(commandResult.contains("Permission Set Successfully"))
				{
					isPermissionSucceded = true;
				}
				else
				{
					logger.log(Level.INFO,"Setting permission with the script failed : Error Message is :{0} and Output is: {1}",new Object[]{response.getErrorMessage(),response.getOutput()});
				}
			}
			else
			{
				logger.log(Level.INFO,"Setting permission to the script failed");
			}
		}
		catch(Exception exp)
		{
			logger.log(Level.SEVERE,"Exception while setting folder permission",exp);			
		}
		finally
		{
			if(connectionProvider!=null)
			{
				destroySession(connectionProvider);
			}
		}
		return isPermissionSucceded;
	}
	
}
