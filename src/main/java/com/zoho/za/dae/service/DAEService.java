/*
 * Hooks this engine into the service lifecycle. create loads product details and variables, reads
 * the "indexPath" row from IndexConfigurations as the old indices path, and on a cold start of the
 * parent product rewrites master node rows stored with host "localhost" to the real host name.
 * start refreshes the master node's host and node names, brings up StandaloneService, builds the
 * event tree, scans for unmapped indices on a separate thread, loads the REST API settings and
 * restarts failed searches. destroy hands off to StandaloneService.destroy, and stop does nothing.
 */
package com.zoho.za.dae.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.zoho.za.dae.elastic.retriever.EventTreeManager;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.migration.ReIndexingUtil;
import com.zoho.za.dae.rest.commons.CommonUtils;
import com.zoho.za.dae.rest.search.ESSearchServiceAPI;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;
import com.zoho.za.dae.utils.UniqueIdentifierGenerator;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DAEService implements Service {
    private static final Logger LOGGER = Logger.getLogger(DAEService.class.getName());
    
    @Override
    public void create(DataObject dataObject) throws Exception {
        // A failure here is only printed, so create goes on to the configuration lookup even when
        // the product details did not load.
        try {
            DAEUtils.loadBundledProductDetails();
            DAEUtils.reloadVariables();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("IndexConfigurations"));
            sql.addSelectColumn(Column.getColumn("IndexConfigurations", "*"));
            sql.setCriteria(new Criteria(Column.getColumn("IndexConfigurations", "CONF_NAME"), "indexPath", QueryConstants.EQUAL));
            DataObject configObject = DataAccess.get(sql);
            // Any failure, such as a missing indexPath row, is caught and printed. In that case
            // setOldIndicesPath is not called.
            Row row = configObject.getFirstRow("IndexConfigurations");
            String oldIndicesPath = (String) row.get("CONF_VALUE");
            DAEUtils.setOldIndicesPath(oldIndicesPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The localhost rewrite happens only on a cold start and only for the parent product.
        if (PersistenceInitializer.isColdStart()) {
            if(CommonUtil.isParentProduct()) {
                initESNodesDetails();
            }
        }
        UniqueIdentifierGenerator.populateUniqueIdentifier();
    }

    /**
     * Sets HOST_NAME and NODE_NAME on the master rows of productName whose HOST_NAME compares to
     * hostName under the operator given as queryConstant. Errors are logged and not rethrown, so
     * callers cannot tell whether any row changed.
     */
    public static void updateHostDetailsInESTable(String productName, String hostName, String nodeName, int queryConstant){
        try{
			Criteria criteria = new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), "PRODUCTNAME"), productName, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), "ISMASTER"), Boolean.TRUE, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), "HOST_NAME"), hostName, queryConstant));
            UpdateQuery updateQuery = new UpdateQueryImpl(ESConstants.getEsnodeDetailsTable());
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("HOST_NAME", hostName);
            updateQuery.setUpdateColumn("NODE_NAME", nodeName);
            LOGGER.log(Level.INFO, "Updating hostname & nodename to {0} & {1}",new Object[]{hostName, nodeName});
			Persistence persistence = CommonUtil.getPersistence(true);
			persistence.update(updateQuery);
		}
        catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception while updating host details in ES Table ", e);
		}
    }
     
    @Override
    public void destroy() {
        StandaloneService.destroy();
    }
    
    @Override
    public void start() throws Exception {
    	if(CommonUtil.isParentProduct()) {
        	// The host name is lowercased, as in initESNodesDetails, so it matches the values
        	// stored at cold start.
        	String hostName   = ESClusterUtil.getlocalHostName().toLowerCase();
            updateHostDetailsInESTable("CalvoDex Log360", hostName, ESClusterUtil.getRemoteNodeName("CalvoDex Log360", hostName), 1);
        }
        // Exceptions from StandaloneService.init that it does not catch itself propagate out of
        // start, and the later steps are then skipped.
        StandaloneService.init();
        EventTreeManager.frameEventTree();
        
        // The unmapped-index scan runs alongside the rest of start, and start does not wait for
        // it.
        new Thread() {
            @Override
            public void run() {
                ReIndexingUtil.findUnmappedIndices();
            }
        }.start();
        
        CommonUtils.fetchRestAPIConfigurations();
        // Catching Throwable keeps a failed search restart from failing start. Only a warning is
        // logged, without the cause.
        try {
            ESSearchServiceAPI.restartFailedSearches();
        } catch (Throwable throwble) {
            LOGGER.warning("Failed to initialize rest search service");
        }
    }

    @Override
    public void stop() throws Exception {
    }

    /**
     * Replaces "localhost" with the lowercased local host name in matching master rows. For
     * example, with host "server01", a NODE_NAME of "localhost-1" becomes "server01-1", and every
     * occurrence in the string is replaced.
     */
    private static void initESNodesDetails() {
        try{
            String hostName   = ESClusterUtil.getlocalHostName().toLowerCase();
            Criteria criteria = new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), "ISMASTER"), Boolean.TRUE, QueryConstants.EQUAL);
            criteria          = criteria.and(new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), "HOST_NAME"), "localhost", QueryConstants.EQUAL));
            Persistence persistence = CommonUtil.getPersistence(true);
            DataObject dO     = persistence.get(ESConstants.getEsnodeDetailsTable(), criteria);
            // When no row matches, nothing is written and nothing is logged.
            if(!dO.isEmpty()) {
                Iterator itr = dO.getRows(ESConstants.getEsnodeDetailsTable());
                Row row;
                while(itr.hasNext()) {
                    row = (Row)itr.next();
                    row.set("HOST_NAME", hostName);
                    row.set("NODE_NAME",row.get("NODE_NAME").toString().replace("localhost", hostName));
                    dO.updateRow(row);
                }
                // All changed rows are saved in a single update of the data object after the loop.
                persistence.update(dO);
                LOGGER.log(Level.INFO, "Updated ESNodesDetails at cold start ");
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Failed to update ESNodesDetails at cold start ", e);
        }
    }
}
