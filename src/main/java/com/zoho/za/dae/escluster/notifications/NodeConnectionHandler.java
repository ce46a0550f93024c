/*
 * Reacts to transport-client node disconnects by reconnecting to Elasticsearch, restarting it, or
 * mailing an alert. The public handleConnection admits one request at a time through
 * processingNodeDisconnectRequest and hands the work to a single-thread executor. There the
 * private handleConnection tries to reconnect or restart, and it clears the guard and restartingES
 * when it ends. sendNotification reads the error properties file and mails a status alert at most
 * once until notifiedForStatus is reset.
 */
package com.zoho.za.dae.escluster.notifications;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.zoho.framework.utils.FileUtils;
import com.zoho.za.dae.elastic.ESErrorCodes;
import com.zoho.za.dae.elastic.Elasticsearch;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.escluster.schedule.ESHealthCheck;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.File;
import java.net.ConnectException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.json.JSONObject;

public class NodeConnectionHandler implements TransportClient.HostFailureListener {

    public static Logger logger = Logger.getLogger(NodeConnectionHandler.class.getName());

    /**
     * Latched true after a status mail is attempted; it stays true until
     * setNotifiedForStatus(false) is called.
     */
    public static AtomicBoolean notifiedForStatus = new AtomicBoolean(false);
    /**
     * Single-flight guard, true from the moment a disconnect is accepted until the worker finishes
     * or the request is dropped.
     */
    public static AtomicBoolean processingNodeDisconnectRequest = new AtomicBoolean(false);
    /**
     * Has one worker thread, so queued reconnect jobs run one after another.
     */
    public static ExecutorService restartExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void onNodeDisconnected(DiscoveryNode discoveryNode, Exception e) {
        handleConnection(discoveryNode.getName(), e);
    }

    public static void handleConnection(String nodeName, Exception e) {
        // Only the caller that flips false to true proceeds; concurrent disconnects are logged and
        // ignored.
        if (processingNodeDisconnectRequest.compareAndSet(false, true)) {
            logger.severe("Node Disconnected .Node name: " + nodeName + " :: " + e.getMessage());
            boolean knownException = e instanceof ConnectException;
            if (!knownException) { // no stack trace for plain connection failures
                logger.log(Level.SEVERE, "Printing Stacktrace: ", e);
            }
            // A restart or kill already in progress explains the disconnect, so no job is queued
            // and the guard is released here rather than in the worker.
            if (!Elasticsearch.restartingES.get() && !Elasticsearch.isKillingES()) {
                NodeConnectionHandler.restartExecutor.execute(new ConnectionHandler());
            } else {
                logger.severe("No action required. Restarting : " + Elasticsearch.restartingES.get() + " Killing ES: " + Elasticsearch.isKillingES());
                processingNodeDisconnectRequest.compareAndSet(true, false);
            }
        } else {
            logger.info("Already Processing Node Connection Failed request");
        }
    }

    public static class ConnectionHandler implements Runnable {

        @Override
        public void run() {
            logger.info("Started Processing Node Connection Failed request");
            NodeConnectionHandler.handleConnection();
            logger.info("Processing Node Connection Failed request Done");
        }
    }

    private static void handleConnection() {
        try {
            // Marks a restart as running, so disconnects arriving meanwhile are turned away at the
            // check in the public handleConnection.
            Elasticsearch.restartingES.compareAndSet(false, true);
            // Cleared here; sendNotification sets it again if the error file still reports the
            // data-path code.
            ElasticUtils.isEsDataFolderNonAccessible.set(false);
            // A missing node.type makes equalsIgnoreCase throw, which lands in the outer catch and
            // its restart attempt.
            String nodeType = Node.getDaeProperties().getProperty("node.type");
            if (nodeType.equalsIgnoreCase("esprocess")) {
                if (!Elasticsearch.isESRunnig()) {
                    long startTime = System.currentTimeMillis();
                    AtomicBoolean isESRunnig = new AtomicBoolean(false);
                    LogIndexer.destroy();
                    /* Wait for ES to come up while the anchor file exists, up to the service waiting time. */
                    do {
                        try{
                            Elasticsearch.closeClient();
                            // compareAndSet from false latches the first positive check, so a
                            // later failing check cannot clear it. Each pass also closes the
                            // client first.
                            isESRunnig.compareAndSet(false, Elasticsearch.isESRunnig());
                        } catch (Exception e) {
                            logger.info("Exception while checking ESstatus " + e.getMessage());
                        }
                    }
                    while (Elasticsearch.getConfiguration().anchorFileExists() && (System.currentTimeMillis() - startTime < DAEUtils.ELASTICSEARCH_SERVICE_WAITING) && !isESRunnig.get());
                    if (isESRunnig.get()) {
                        logger.info("ES Started. Connecting transport client");
                        Elasticsearch.init();
                    } else {
                        try {
                        	// Falls back to a restart. Any Status other than Success, or an
                        	// exception, triggers the not-connected mail, and the return still
                        	// runs the finally block.
                        	JSONObject response = Elasticsearch.restartWrapper(true,true);
                        	if(!response.getString("Status").equalsIgnoreCase("Success")) {
                        		sendNotification(true);
                        	}
                        } catch (Exception e1) {
                            logger.severe("Failed Restart Elasticsearch " + e1.getMessage());
                            sendNotification(true);
                            return;
                        }

                    }
                } else {
                    logger.info("Elasticsearch is already running. Proceeding with initialization.");
                    LogIndexer.destroy();
                    Elasticsearch.init();
                }
            } else {
                // Outside esprocess mode this process does not start ES itself, so it only
                // reconnects when ES is already up.
                if (Elasticsearch.isESRunnig()) {
                    logger.info("ES is Running. Connecting transport client");
                    Elasticsearch.closeClient();
                    LogIndexer.destroy();
                    Elasticsearch.init();
                } else {
                    logger.severe("ES Not running .Process type is not 'esprocess' so can't proceed");
                    // Indexing is halted before the client and indexer are torn down, and then the
                    // not-connected alert goes out.
                    LogIndexer.setIsReadyToIndex(false);
                    logger.severe("Not ready for indexing. Sending notification for es not connected");
                    Elasticsearch.closeClient();
                    LogIndexer.destroy();
                    sendNotification(true);
                }
            }
        } catch (Exception exp) {
            // Any failure above, including one in init, falls back to the same restart-or-notify
            // path.
            logger.log(Level.SEVERE, "exception occurred in handleConnection " + exp.getMessage(), exp);
            try {
            	JSONObject response = Elasticsearch.restartWrapper(true,true);
            	if(!response.getString("Status").equalsIgnoreCase("Success")) {
            		sendNotification(true);
            	}
            } catch (Exception e) {
                logger.severe("Failed Restart Elasticsearch " + e.getMessage());
                sendNotification(true);
            }
        } finally {
            // Runs on every exit, including the early return, so the next disconnect can be
            // accepted.
            logger.info("Removing lock from actions");
            Elasticsearch.restartingES.set(false);
            processingNodeDisconnectRequest.compareAndSet(true, false);
            logger.info("ConnectionHandling Done");
        }
    }

	public static void sendNotification() {
		// With false the mail branch below is never entered, so this call only applies the
		// error-file check, the data-path flag and logging.
		sendNotification(false);
	}

    public static void sendNotification(boolean esnotConnected) {
        // Null when the error file is absent or unreadable, which leaves code and comment empty.
        Properties errProperties = getErrorPropertiesIfExists();
        String errCode= "";
        String comment = "";
        if(errProperties != null) {
        	errCode = errProperties.getProperty("code", "").trim();
        	comment = errProperties.getProperty("comment", "").trim();
        }
        // The code is compared with the message text that ESErrorCodes returns for
        // DATA_PATH_NON_ACCESSIBLE.
        if (errCode.equalsIgnoreCase(ESErrorCodes.getErrorMessage(ESErrorCodes.ErrorCode.DATA_PATH_NON_ACCESSIBLE))) {
            ElasticUtils.isEsDataFolderNonAccessible.set(true);
        }
        try {
            if(!MailHandler.isMailConfigured()){
            	logger.severe("Mail server is not configured");
				return;
            }
        } catch (Exception e) {
            // A failure while checking the mail configuration is only printed, and processing
            // continues.
            e.printStackTrace();
        }
        // A non-status call is dropped when the product is not integrated with the parent and no
        // error code is present.
        if (!esnotConnected && !DAEUtils.isIsIntegratedWithParent() && errCode.equals("")) {
            logger.info("Not integrated with parent product");
            return;
        }
        if (esnotConnected && !notifiedForStatus.get()) {
            try {
                logger.severe("Sending  notifications ");
                ADSResourceBundle rb = I18N.getInstance().getBundle();
                JSONObject mailprops = new JSONObject();
                String localHostName = ESClusterUtil.getlocalHostName();
                if (esnotConnected) {
                    // The data-path case mails the comment from the error file; every other cause
                    // sends the generic not-connected text.
                    if (errCode.equalsIgnoreCase(ESErrorCodes.getErrorMessage(ESErrorCodes.ErrorCode.DATA_PATH_NON_ACCESSIBLE))) {
                        ESHealthCheck.setESNotification(new JSONObject());
                        mailprops.put("SUBJECT", MessageFormat.format(rb.getString("ads.admin.serchenginemgmt.display.esdatanonaccessible.subject"), localHostName));
                        mailprops.put("MESSAGE", MessageFormat.format(rb.getString("ads.admin.serchenginemgmt.display.esdatanonaccessible.body"), comment));
                    } else {
                        ESHealthCheck.setESNotification("ES_NOT_CONNECTED");
                        mailprops.put("SUBJECT", MessageFormat.format(rb.getString("ads.admin.serchenginemgmt.display.esnotconnected.subject"), localHostName));
                        mailprops.put("MESSAGE", rb.getString("ads.admin.serchenginemgmt.display.esnotconnected.body"));
                    }
                    // Set before the mail is sent, so the flag stays true even if sendMail throws.
                    notifiedForStatus.set(true);
                }
                MailAction.sendMail(mailprops);
            } catch (Exception e) {
                logger.severe("Failed to send notification " + e.getMessage());
            }
        } else {
        	logger.severe("Already notified");
        }
    }

    /**
     * Reset hook; passing false lets the next status alert be mailed.
     */
    public static synchronized void setNotifiedForStatus(boolean value) {
        notifiedForStatus.set(value);
    }

    public static Properties getErrorPropertiesIfExists() {
        Properties errProperties = null;
        File errFile = new File(DAEUtils.esErrorFilePath);
        if (!errFile.exists()) {
            logger.fine("No err.txt file present");
        } else {
            try {
                errProperties = FileUtils.readPropertyFile(errFile);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Can't read error properties file", e);
            }
        }
        return errProperties;
    }
}
