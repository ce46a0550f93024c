/*
 * Holds the connection, placement and status settings for one cluster node on a remote host, and
 * stores them as rows of the node-details table. Lookups build a Criteria, run it through
 * getNodeDetailsDO, and turn each matching row into an instance with getNodePropertiesFromRow.
 * Status and column writes are keyed on the node name, while inserts, deletes and credential
 * updates are keyed on the host name. Reachability is tested with InetAddress.isReachable and then
 * with an OS ping whose output is searched for "ttl". getChangedProperties and checkTCPport build
 * the JSON answers used when a node's settings are edited.
 */
package com.zoho.za.dae.escluster.nodehandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.zoho.za.dae.database.DBManager;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;
import com.zoho.za.dae.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class NodeConfiguration
{
    public static Logger logger = Logger.getLogger(NodeConfiguration.class.getName());

    private String clusterName = "";
    private String userName = "";
    private String password = "";
    private String domain = "";
    private String directory = "";
    private String hostName = "";
    private String os = "";

    /**
     * Starts false, and the insert, delete and single-node lookups used here all match or write
     * ISMASTER as false.
     */
    private Boolean isMaster = false;
    private Boolean isData = true;
    private Boolean isIngest = false;
    private Boolean requireJre = false;
    private String tcpport="";
    private String productName = "";
    private String remoteProductIP = ""; //NO I18N
    private String remoteProductTcpPort = ""; //NO I18N
    private String nodeName = "";
    private String component = "";
    private String heapSize = "";
    /**
     * When false, updateStatus(String) skips the database write and still reports true.
     */
    private boolean updateStatus = true;
    /**
     * Set only from a stored IS_SUCCESSFUL value or by setSuccessfulStart; the constructor leaves
     * it false.
     */
    private boolean successfulStart = false;

    private boolean forcedelete = false;
    /**
     * The node name and component come from the product's tag name, with commas in the node name
     * turned into dashes. For example, tag "a,b" and host "h1" give node name "a-b-h1" and
     * component "a,b". os and destination must be non-null, because both are read in the Linux
     * check.
     */
    public NodeConfiguration(String hostName, String username, String password, String os, String domain,String destination, String port, String productName, String remoteProductIP, String remoteProductTcpPort,String heapsize) throws UnknownHostException
    {

        this.userName = username;
        this.hostName = hostName;
        this.password = password;
        this.os = os;
        this.domain = domain;
        this.directory = destination;
        this.tcpport=port;
        // On Linux, a destination that does not contain "home" anywhere is placed under the user's
        // home. For example, user "es" and "/data" give "/home/es/data". This is a substring test,
        // so any path that contains "home" is kept as given.
        if ((os.equalsIgnoreCase("Linux")) && !directory.contains("home"))
        {
            this.directory = "/home/" + username + directory;
        }
        this.productName = productName;
        this.remoteProductIP = remoteProductIP;//NO I18N
        this.remoteProductTcpPort = remoteProductTcpPort;
        this.nodeName = ESClusterUtil.getTagName(productName).replace(",","-")+"-"+hostName;
        this.component = ESClusterUtil.getTagName(productName);
        this.heapSize = heapsize;
    }

    /**
     * Leaves every string empty, isData true and the other flags false, so the setters must fill
     * whatever the caller needs.
     */
    public NodeConfiguration()
    {
    }

    /**
     * Returns 0 when the output of a single ping contains "ttl" in any case, and 1 when it does
     * not or when any exception occurs.
     */
    public static int ping(String machine) throws Exception
    {
        ArrayList<String> list = new ArrayList();
        // Windows runs ping through cmd /c with -n for the count; other systems pass -c.
        if (DAEUtils.getIsWindows())
        {
            list.add("cmd");
            list.add("/c");
            list.add("ping");
            list.add("-n");
            list.add("1");
            list.add(machine);
        }
        else
        {
            list.add("ping");
            list.add("-c");
            list.add("1");
            list.add(machine);
        }
        Process p = null;
        try
        {
            p = Utils.executeCmd(list);
            p.waitFor();
            InputStream i = p.getInputStream();
            byte[] b = new byte[65535];
            // Only the bytes already available after the process exits are read, at most 65535.
            // The unused zero bytes at the end of the buffer are removed by trim, which strips
            // characters up to U+0020.
            if (i.available() > 0)
            {
                i.read(b);
            }
            String r = new String(b).toLowerCase().trim();
            if (r.indexOf("ttl") == -1)
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }
        catch (Exception ex)
        {
            return 1;
        }
        finally
        {
            // Runs on every path, including both early returns, so the process streams are closed
            // and the process is destroyed each time.
            if (p != null)
            {
                try
                {
                    p.getInputStream().close();
                    p.getErrorStream().close();
                    p.getOutputStream().close();
                }
                catch (IOException ignored)
                {
                }
                p.destroy();
            }
        }
    }

    public static NodeConfiguration getNodeProperties(String hostName)
    {
        // Matches only rows that are not master-eligible.
        return getNodeProperties("HOST_NAME", hostName, false);
    }

    public static NodeConfiguration getNodePropertiesByNodeName(String nodeName, boolean isMaster)
    {
        return getNodeProperties("NODE_NAME", nodeName, isMaster);
    }

    /**
     * Returns the first row where ISMASTER equals isMaster and the named column equals the value.
     * It returns null when no row matches or the query throws; errors are logged and never passed
     * on. If several rows match, only the first one from the iterator is used.
     */
    public static NodeConfiguration getNodeProperties(String columnName, String columnValue, boolean isMaster)
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), "ISMASTER"), isMaster, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), columnName), columnValue, QueryConstants.EQUAL));
            DataObject DO = getNodeDetailsDO(criteria);
            java.util.Iterator itr = DO.getRows(ESConstants.getEsnodeDetailsTable());
            if (itr.hasNext())
            {
                Row row = (Row) itr.next();
                return getNodePropertiesFromRow(row);
            }
            logger.log(Level.SEVERE, " No entry for  with " + columnName + "=" + columnValue + " . Master eligible " + isMaster);    //NO I18N
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while Getting values from database. No entry for  with " + columnName + "=" + columnValue + " . Master eligible " + isMaster);    //NO I18N
        }
        return null;
    }
    
    /**
     * Returns the non-master nodes whose column value is less than columnValue and whose STATUS is
     * not the upgrade-error message. For example, with 5 the nodes at versions 3 and 4 are
     * returned, but not the one at 5 or any node already marked as failed. If an exception occurs,
     * the list keeps the rows added before it.
     */
    public static ArrayList<NodeConfiguration> getRemoteNodesToUpdate(String columnName, Object columnValue)
    {
        ArrayList<NodeConfiguration> props = new ArrayList<>();
        try
        {
            Criteria criteria = new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), "ISMASTER"), Boolean.FALSE, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), columnName), columnValue, QueryConstants.LESS_THAN));
            criteria = criteria.and(new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), "STATUS"), ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_UPGRADING_SERVICE), QueryConstants.NOT_EQUAL));
            DataObject DO = getNodeDetailsDO(criteria);
            java.util.Iterator itr = DO.getRows(ESConstants.getEsnodeDetailsTable());
            while (itr.hasNext())
            {
                Row row = (Row) itr.next();
                NodeConfiguration prop = getNodePropertiesFromRow(row);
                props.add(prop);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while Getting values from database.", e);    //NO I18N
        }
        return props;
    }


    /**
     * Selects every column of the node-details table, filtered by the criteria, through the
     * Persistence bean found by name.
     */
    public static DataObject getNodeDetailsDO(Criteria criteria) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(ESConstants.getEsnodeDetailsTable()));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        sq.setCriteria(criteria);
        Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
        return persistence.get(sq);
    }

    /**
     * HOST_NAME, PRODUCTNAME and IS_SUCCESSFUL must be non-null, because toString is called on
     * them. Other null columns become empty strings. The remote product IP and port are always
     * empty, and the heap size is always "700m".
     */
    public static NodeConfiguration getNodePropertiesFromRow(com.adventnet.persistence.Row row) throws UnknownHostException
    {
        NodeConfiguration prop = new NodeConfiguration(row.get("HOST_NAME").toString(), row.get("USER_NAME") != null ? row.get("USER_NAME").toString() : "", row.get("PASSWORD") != null ? row.get("PASSWORD").toString() : "", row.get("OS") != null ? row.get("OS").toString() : "", row.get("DOMAIN_NAME") != null ? row.get("DOMAIN_NAME").toString() : "", row.get("DIRECTORY") != null ? row.get("DIRECTORY").toString() : "", row.get("TCP_PORT") != null ? row.get("TCP_PORT").toString() : "", row.get("PRODUCTNAME").toString(), "", "", "700m");
        // Replaces the name that the constructor built from the product tag, so the stored
        // NODE_NAME is the one used for later updates.
        prop.setNodeName((String) row.get("NODE_NAME"));
        // Parses the text form, so only "true" in any case sets the flag.
        if(Boolean.parseBoolean(row.get("IS_SUCCESSFUL").toString())){
            prop.setSuccessfulStart(true);
        }
        return prop;
    }

    public Boolean updateStatus(String status)
    {
        return updateStatus ? updateStatusByNodename(nodeName, status) : true;
    }

    public Boolean updateDB(String coloumn, String value)
    {
        return updateColoumnByNodeName(nodeName, coloumn, value);
    }

    /**
     * Sets columnToUpdate on every row whose columnName equals the value. It returns true whenever
     * no exception occurs, even if no row matched, and logs the error and returns false otherwise.
     */
    public static Boolean updateDB(String tableName, String columnName, String coloumnValue, String columnToUpdate, Object valueToUpdate)
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), coloumnValue, QueryConstants.EQUAL);
            DBManager.executeUpdateQuery(tableName, criteria, columnToUpdate, valueToUpdate, false);
            return true;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while updating value in database", e);    //NO I18N
            return false;
        }
    }

    public static Boolean updateStatusByNodename(String nodeName, String status)
    {
        return updateDB(ESConstants.getEsnodeDetailsTable(), "NODE_NAME", nodeName, "STATUS", status);
    }

    public static Boolean updateColoumnByNodeName(String nodeName, String coloumnName, Object value)
    {
        return updateDB(ESConstants.getEsnodeDetailsTable(), "NODE_NAME", nodeName, coloumnName, value);
    }



    /**
     * Gives isReachable 10 seconds. It can fall back to a TCP echo probe that many hosts refuse,
     * so an OS ping is tried next, and the result is true only when one of them succeeds. Any
     * exception is logged and gives false.
     */
    public Boolean isHostReachable()
    {
        try
        {
            InetAddress inet = InetAddress.getByName(hostName);
            int status = inet.isReachable(10000) ? 0 : 1;
            if (status == 1)
            {
                status = ping(hostName);
            }
            return status == 0;
        }
        catch (UnknownHostException ex)
        {
            Logger.getLogger(NodeConfiguration.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (IOException ex)
        {
            Logger.getLogger(NodeConfiguration.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (Exception ex)
        {
            Logger.getLogger(NodeConfiguration.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Inserts a new non-master row for this node, using the host name for both HOST_NAME and IP.
     * Every notification and success flag starts false. It returns false after logging if
     * persistence throws.
     */
    public Boolean addToDatabase()
    {
        try
        {
            logger.info("Adding Node in EsnodeDetailsTable");    //NO I18N
            DataObject DO = new WritableDataObject();
            Row newrow = new Row(ESConstants.getEsnodeDetailsTable());
            newrow.set("HOST_NAME", gethostName());
            newrow.set("DOMAIN_NAME", getDomain());
            newrow.set("USER_NAME", getUserName());
            newrow.set("PASSWORD", getPassword());
            newrow.set("OS", getOS());
            newrow.set("IP", gethostName());
            newrow.set("DIRECTORY", getDirectory());
            // New nodes start with this status key until later updateStatus calls replace it.
            newrow.set("STATUS", "ads.admin.serchenginemgmt.display.loading_initiated");
            newrow.set("TCP_PORT", getTcpPort());
            newrow.set("NODE_NAME", getNodeName());
            newrow.set("PRODUCTNAME", getProductName());
            newrow.set("ISMASTER", false);
            newrow.set("NOTIFIED_FOR_STATUS", false);
            newrow.set("NOTIFIED_FOR_STORAGE", false);  //No I18N
            newrow.set("IS_SUCCESSFUL",false); //No I18N
            DO.addRow(newrow);
            Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
            persistence.update(DO);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while updating the values in database" + e.getMessage());    //NO I18N
        }
        return false;
    }

    /**
     * Removes only the non-master rows for this host name; a master row for the same host stays.
     * It returns true even if no row was deleted.
     */
    public Boolean deleteFromDatabase()
    {
        try
        {
            logger.info("Deleting host:" + hostName + " from getEsnodeDetailsTable() ");    //NO I18N
            DeleteQuery DQ = new DeleteQueryImpl(ESConstants.getEsnodeDetailsTable());
            Criteria c1 = new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), "HOST_NAME"), hostName, QueryConstants.EQUAL);
            c1 = c1.and(new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), "ISMASTER"), false, QueryConstants.EQUAL));
            DQ.setCriteria(c1);
            CommonUtil.getPersistence().delete(DQ);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while Deleting host from database" + hostName + e.getMessage());    //NO I18N
        }
        return false;
    }

    public JSONObject getChangedProperties(NodeConfiguration oldProp) throws JSONException
    {
        JSONObject changedProps = new JSONObject();
        // The username is compared ignoring case, so a change in its case alone is not
        // reported. The password and directory are compared exactly. All these getters must be non-null on both
        // objects.
        changedProps.put("credentialsChanged", (!getUserName().toString().equalsIgnoreCase(oldProp.getUserName().toString())) || (!getPassword().toString().equals(oldProp.getPassword().toString())));
        // The port is compared ignoring case, so "DEFAULT" against "default" is reported as
        // unchanged.
        changedProps.put("tcpPortChanged", !getTcpPort().toString().equalsIgnoreCase(oldProp.getTcpPort().toString()));
        changedProps.put("destinationChanged", !getDirectory().toString().equals(oldProp.getDirectory().toString()));
        return changedProps;
    }

    /**
     * Writes this object's password and user name to every row with this host name, whatever its
     * ISMASTER value. It uses the lightweight persistence. A failure becomes a "Failed" response
     * that carries the exception message, not an exception.
     */
    public JSONObject updateCredentialsInDB() throws JSONException
    {
        try
        {
            Persistence persistence = CommonUtil.getPersistenceLite();
            UpdateQuery updateQuery = new UpdateQueryImpl(ESConstants.getEsnodeDetailsTable());
            Criteria crit = new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(),"HOST_NAME"),gethostName(),QueryConstants.EQUAL);
            updateQuery.setCriteria(crit);
            updateQuery.setUpdateColumn("PASSWORD", this.getPassword());
            updateQuery.setUpdateColumn("USER_NAME", this.getUserName());
            persistence.update(updateQuery);
            return ESClusterUtil.responseBuilder("Success");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while updating the credentials in database" + e.getMessage());    //NO I18N
            return ESClusterUtil.responseBuilder("Failed", e.getMessage());
        }
    }

    /**
     * The value "default", in any case, is accepted without a probe. Any other port is accepted
     * only if ESClusterUtil.isRemotePortAvailable reports it free for this node. Success returns
     * Status and Port, and failure returns the port-not-available message.
     */
    public JSONObject checkTCPport() throws JSONException
    {
        if (this.getTcpPort().equalsIgnoreCase("default"))
        {
            JSONObject obj = new JSONObject();
            obj.put("Status", "Success");
            obj.put("Port", this.getTcpPort());
            return obj;
        }

        else if (ESClusterUtil.isRemotePortAvailable(this))
        {
            JSONObject obj = new JSONObject();
            obj.put("Status", "Success");
            obj.put("Port", this.getTcpPort());
            return obj;
        }

        return  ESClusterUtil.responseBuilder("Failed",ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.PORT_NOT_AVAILABLE));
    }

    public String getPassword()
    {
        return password;
    }
    public void setPassword(String value)
    {
        password = value;
    }

    public Boolean getIsMaster()
    {
        return isMaster;
    }

    public String getDirectory()
    {
        return directory;
    }
    /**
     * Sets the directory directly, so the Linux home prefix that the constructor adds is not
     * applied.
     */
    public void setDestination(String value)
    {
        directory = value;
    }

    public Boolean getIsData()
    {
        return isData;
    }

    /**
     * The same constant path is returned for every node.
     */
    public String getConfigFilePath()
    {
        return ESConstants.CONFIGFILEPATH;
    }

    public Boolean getIsIngest()
    {
        return isIngest;
    }

    public String getUserName()
    {
        return userName;
    }
    public void setUserName(String name)
    {
        userName = name;
    }

    public String getTcpPort()
    {
        return tcpport;
    }
    public void setTcpPort(String value)
    {
        tcpport = value;
    }

    public String getProductName()
    {
        return productName;
    }

    public String gethostName()
    {
        return hostName;
    }

    /**
     * Returns the same folder as getWinCopySource; the OS does not change the source.
     */
    public String getLinuxCopySource()
    {
        return DAEUtils.daEfolderPath;
    }

    public String getOS()
    {
        return os;
    }

    public String getWinCopySource()
    {
        return DAEUtils.daEfolderPath;
    }

    public Boolean getRequireJre()
    {
        return requireJre;
    }
    public void setRequireJre(Boolean value)
    {
        requireJre = value;
    }

    public String getDomain()
    {
        return domain;
    }
    public void setDomain(String value)
    {
        domain = value;
    }
    public String getRemoteProductIP()
    {
        return remoteProductIP;
    }

    public String getRemoteProductTcpPort()
    {
        return remoteProductTcpPort;
    }

    public String getNodeName()
    {
        return nodeName;
    }

    public String getComponent()
    {
        return component;
    }

    public String getHeapSize()
    {
        return heapSize;
    }

    public void setHeapSize(String heapSize)
    {
        this.heapSize = heapSize;
    }

    public boolean getUpdateStatus()
    {
        return updateStatus;
    }

    public void setUpdateStatus(boolean updateStatus)
    {
        this.updateStatus = updateStatus;
    }

    public boolean isSuccessfulStart()
    {
        return successfulStart;
    }

    public void setSuccessfulStart(boolean successfulStart)
    {
        this.successfulStart = successfulStart;
    }

    /**
     * Looks up the non-master node by host name, but writes IS_SUCCESSFUL by the given node name.
     * The write happens only when that lookup finds a row not yet marked successful. Nothing
     * happens when no non-master row exists for the host. Exceptions are printed and swallowed.
     */
    public static void updatesuccessfulStartStatus(String hostName,String nodeName){
        try{
            NodeConfiguration prop=getNodeProperties(hostName);
            if (prop != null && !prop.isSuccessfulStart()){
                updateColoumnByNodeName(nodeName,"IS_SUCCESSFUL","true");
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean isForcedelete()
    {
        return forcedelete;
    }

    public void setForcedelete(boolean forcedelete)
    {
        this.forcedelete = forcedelete;
    }

    /**
     * Changing the host name does not rebuild nodeName, so the two can disagree until setNodeName
     * is called.
     */
    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }

    public void setNodeName(String nodeName)
    {
        this.nodeName = nodeName;
    }

    public void setProductName(String productName)
    {
        this.productName = productName;
    }

    public void setIsMaster(boolean isMaster)
    {
        this.isMaster = isMaster;
    }


    /**
     * Returns the shared repository path, or null after printing the stack trace if it cannot be
     * obtained.
     */
    public String getSnapShotPath(){
        try
        {
            return DAEUtils.getSharedRepoPath();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
