/*
 * Stores incoming DB sync events and hands them back in batches for execution. storeBatchEvents
 * drops deleted or filtered directory rows, then writes one ADSDBSyncEvents row per remaining
 * incoming row, holding its JSON, module and publisher product name. It also writes
 * ADSDBSyncRowUniqueColumns rows for the module's unique columns. getBatchEventsToExecute reads
 * the events back on PostgreSQL and regroups their rows by EVENT_ID. deleteBatchEvents clears the
 * event table and sets the integration type to INTEG.
 */
package com.calvodex.log360.server.db.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.onpremise.mssp.dbsync.MSSPSubscriberImpl;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.log360.server.util.Log360Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subscriber Implementation for Log360
 * @see com.calvodex.ads.fw.onpremise.mssp.dbsync.MSSPSubscriberImpl MSSPSubscriberImpl
 */
public class Log360SubscriberImpl extends MSSPSubscriberImpl {
    
    private static Logger out = Logger.getLogger(Log360SubscriberImpl.class.getName());
    
    /**
     * All rows from all events go into one DataObject and are persisted with a single add, and a
     * null array stores nothing. Any failure is logged and rethrown as IllegalStateException, so
     * the caller learns the batch was not stored.
     */
    public void storeBatchEvents(JSONArray events) {
        
        try {
            out.log(Level.INFO, "calling  Log360SubscriberImpl::storeBatchEvents ");  //NO I18N
            DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
            // Construct Rows
            if(events != null){
                for(int eventItr = 0; eventItr < events.length(); eventItr++){
                    JSONObject eventData = events.getJSONObject(eventItr);
                    JSONArray eventRows = eventData.getJSONArray("ROWS");
                    // Only the part of EVENT_ID before the first comma is kept, so "12,15" becomes
                    // 12. A missing or non-numeric value throws and fails the whole batch.
                    Long eventId = Long.parseLong(events.getJSONObject(eventItr).optString("EVENT_ID").split(",")[0]);

                    for(int rowItr =0 ; rowItr < eventRows.length(); rowItr++){
                        JSONObject row = eventRows.getJSONObject(rowItr);
                    	if(shouldSkipRow(row)){
                    		continue;
                    	}
                    	// The event row is added before addUniqueColumns runs, because the
                    	// unique-column rows copy its ROW_ID.
                    	Row adsdbSyncEventRow = constructEventRow(eventId, row);
                        dataobject.addRow(adsdbSyncEventRow);
                        addUniqueColumns(row, adsdbSyncEventRow, dataobject);
                    }
                }
                CommonUtil.getPersistence().add(dataobject);
            }

        }catch (Exception e){
            out.log(Level.SEVERE, "Exception in storeBatchEvents, batch not stored", e);  //NO I18N
            throw new IllegalStateException("Unable to store DB sync events", e);
        }
    }
    /**
     * Deletes every ADSDBSyncEvents row, since the query has no criteria, then sets the
     * integration type to INTEG. A failure is only logged, and the integration type is then left
     * unchanged.
     */
    public void deleteBatchEvents(){
        try{
           DeleteQuery deleteQuery = new DeleteQueryImpl("ADSDBSyncEvents");
           CommonUtil.getPersistenceLite().delete(deleteQuery);
           Log360Util.setIntegrationType("INTEG");
        }catch(Exception e){
        	out.log(Level.INFO, "Exception in deleteBatchEvents:" + e.getMessage());
        }
    }
    @Override
    public JSONArray getBatchEventsToExecute(int count,int snum) {
    	// Only PostgreSQL uses the query built here; other databases fall back to the parent
    	// implementation.
    	if(PersistenceInitializer.getConfigurationValue("DBName").equals("postgres")){
    	JSONArray batchEvents = new JSONArray();
        try{
        	String tableName = "ADSDBSyncEvents";
        	out.log(Level.INFO, "getBatchEventsToExecute started");
        	SelectQuery selectQuery = new SelectQueryImpl(new Table(tableName,tableName));
        	Column allColumns  = Column.getColumn(tableName, "*");
			selectQuery.addSelectColumn(allColumns);
			Column eventidColumn = Column.getColumn(tableName, "EVENT_ID");
            // The subquery picks a page of distinct EVENT_IDs, ordered by EVENT_ID and limited by
            // Range(count, snum). The outer query then fetches every row whose EVENT_ID is in that
            // page, so all rows of each selected event come back together.
            SelectQuery sq = new SelectQueryImpl(new Table(tableName,tableName));
            sq.setDistinct(true);
            Column c1 = Column.getColumn(tableName, "EVENT_ID");
            sq.addSelectColumn(c1);
            List<SortColumn> sortColumns = new ArrayList<>();
            SortColumn sortColumn =  new SortColumn(c1,true, false, null);
            sortColumns.add(sortColumn);
            sq.addSortColumns(sortColumns);
            Range range = new Range(count, snum);
			sq.setRange(range);
            DerivedColumn subSelect = new DerivedColumn("DerivedColumnAlias", sq);
            Criteria criteria = new Criteria(eventidColumn, subSelect, QueryConstants.IN);
            selectQuery.setCriteria(criteria);
            
            // Ordering the outer result by EVENT_ID keeps each event's rows adjacent, which the
            // grouping loop below relies on.
            List<SortColumn> ordeBycolumnsList = new ArrayList<>();
            Column eventColumn = Column.getColumn(tableName, "EVENT_ID");
            SortColumn sortColumn1 =  new SortColumn(eventColumn, true, false, null);
            ordeBycolumnsList.add(sortColumn1);
            selectQuery.addSortColumns(ordeBycolumnsList);
            out.log(Level.INFO, "getBatchEventsToExecute -- getting batch events -- started");
            DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
            out.log(Level.INFO, "getBatchEventsToExecute -- getting batch events -- ended");			
			Iterator<Row> dRows = dObj.getRows(tableName);
            JSONObject batchEvent = null;
            JSONArray eventData = null;
			Long prevEventId = null;
            while(dRows.hasNext()){
            	Row dRow = dRows.next();
                Long eventId = (Long) dRow.get("EVENT_ID");
                // A new EVENT_ID closes the previous event and starts another. For example, rows
                // with ids 5, 5, 7 give two events: 5 with two ROWS and 7 with one.
                if(!eventId.equals(prevEventId)){
					if(batchEvent != null){
						batchEvents.put(batchEvent.put("ROWS", eventData));
					}
                    batchEvent = new JSONObject().put("EVENT_ID", eventId);
                    eventData = new JSONArray();
                	prevEventId = eventId;
                }
                eventData.put(new JSONObject((String)dRow.get("ROW")));
                // PRODUCT_ID comes from the PRODUCT_NAME of the first row of each event.
                if(!batchEvent.has("PRODUCT_ID")){
					batchEvent.put("PRODUCT_ID", CommonUtil.getProductId((String)dRow.get("PRODUCT_NAME")));
				}
            }
			// The last event is never closed inside the loop, so it is appended here.
			if(batchEvent != null){
				batchEvents.put(batchEvent.put("ROWS", eventData));
			}
			out.log(Level.INFO, "getBatchEventsToExecute ended");
        }catch (Exception e){
        	// On failure, the events already closed before the error are still returned.
        	out.log(Level.INFO, "Exception in getBatchEventsToExecute: "+e.getMessage());
        }
        return batchEvents;
    }else{
    	return super.getBatchEventsToExecute(count,snum);
    }
    }
    /**
     * Drops DomainComputerDetails and OuContainerGeneralDetails rows whose OBJECTROOT_DN starts
     * with "CN=Deleted", or whose OS_TYPE is "2815" or "-". Rows of all other modules are kept.
     */
    private boolean shouldSkipRow(JSONObject row){
    	String moduleName = row.optString("MODULE_NAME","").toString();
    	if(moduleName.equalsIgnoreCase("DomainComputerDetails") || moduleName.equalsIgnoreCase("OuContainerGeneralDetails")){
    		JSONArray jsCols = row.optJSONArray("COLUMNS");
    		if(jsCols != null){
    			for(int k=0; k<jsCols.length(); k++){
    				JSONObject column = jsCols.optJSONObject(k);
    				String colname = column.optString("NAME","");
    				String value = column.optString("VALUE","");
    				
    				if(colname.equalsIgnoreCase("OBJECTROOT_DN") && value.startsWith("CN=Deleted")){	// No I18N
    					return true;
    				}

    				else if(colname.equalsIgnoreCase("OS_TYPE")) { // No I18N
    					if(value.equals("2815") || value.equals("-")) {
    						return true;
    					}
    				}
    			}
    		}
    	
    	}
		return false;
    }
    /**
     * PRODUCT_NAME is resolved from the publisher's product tag name by way of its product id.
     */
    private Row constructEventRow(Long eventId, JSONObject row) {
        Row r = new Row("ADSDBSyncEvents");
        r.set("EVENT_ID", eventId);
        r.set("ROW", row.toString());
        r.set("MODULE_NAME", row.optString("MODULE_NAME"));
        String productTagName = row.optString("PUBLISHER_PRODUCT_TAG_NAME");
        Long productId = CommonUtil.getProductIdByTagName(productTagName);
        String productName = CommonUtil.getProductName(productId);
        r.set("PRODUCT_NAME", productName);
        return r;
    }
    
    /**
     * Adds one ADSDBSyncRowUniqueColumns row for each column of this row that the module lists as
     * unique. Each added row is keyed by the event row's ROW_ID and holds the column name and
     * value.
     */
    private void addUniqueColumns(JSONObject row, Row adsdbSyncEventRow, DataObject dataObject) throws DataAccessException {
        String moduleName = row.optString("MODULE_NAME", "");

        List<String> uniqueColumnsList = DBSyncModulesContainer.getUniqueModuleColumnsForModule(moduleName);
        JSONArray jsCols = row.optJSONArray("COLUMNS");
        if(jsCols != null){
            for(int j=0; j<jsCols.length(); j++){
                JSONObject column = jsCols.optJSONObject(j);
                String columnName = column.optString("NAME", null);
                String value = column.optString("VALUE", null);
                if (uniqueColumnsList.contains(columnName)) {
                    Row uRow = new Row("ADSDBSyncRowUniqueColumns");
                    uRow.set("ROW_ID", adsdbSyncEventRow.get("ROW_ID"));
                    uRow.set("PARAM_NAME", columnName);
                    uRow.set("PARAM_VALUE", value);
                    dataObject.addRow(uRow);
                }
            }
        }
    }
}
