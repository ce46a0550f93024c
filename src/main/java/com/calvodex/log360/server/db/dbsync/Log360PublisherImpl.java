/*
 * Decides which DB sync modules Log360 publishes and builds their outgoing rows. canPublish
 * rejects MSSP-only modules when no MSSP integration exists, and also rejects a fixed list of
 * local modules; otherwise it defers to the parent. Both addRow overloads pass most tables to the
 * parent. ADSDomainConfiguration rows are built here in a set order: createRow, addColumn for each
 * synced column, DCList, credential columns, then addRowtoEvent. Log360Devices rows gain
 * DEVICE_NAME, and ADSProductDetails rows are serialized on this instance.
 */
package com.calvodex.log360.server.db.dbsync;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.onpremise.mssp.dbsync.MSSPPublisherImpl;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.util.OnPremMSSPClientUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Publisher Implementation of log360.
 * @see com.calvodex.ads.fw.onpremise.mssp.dbsync.MSSPPublisherImpl MSSPPublisherImpl
 */
public class Log360PublisherImpl extends MSSPPublisherImpl {

	private static Logger out = Logger.getLogger(Log360PublisherImpl.class.getName());
	private static Map<String, String> tableModuleMap = DBSyncModulesContainer.getTableModuleMap();
	
	/**
	 * Module names that only sync when MSSP is involved; the distributor reads this same list to
	 * strip such rows for non-MSSP products.
	 */
	public static final List<String> msspModules = Collections.unmodifiableList(Arrays.asList("MSSPTechnicianSync", "MSSPTechnicianStatusSync", "MSSPTechnicianRoleSync", "MSSPTechnicianChildSync", 
			"MSSPTechnicianChildRoleSync", "ReverseProxyConfig", "ReverseProxyConfigVsProduct"));
	
	/**
	 * Modules listed here are never published, whatever the parent would decide.
	 */
	private boolean skipModule(String moduleName) {
		switch (moduleName) {
		case "DomainComputerDetails":
		case "OuContainerGeneralDetails":
		case "WorkgroupComputerConfiguration":
		case "WorkgroupComputerDetails":
		case "LOG360DeviceStatus":
			return true;
		}
		return false;
	}
	
	@Override
	protected boolean canPublish(String moduleName) {
		if((!OnPremMSSPClientUtil.isMSSPIntegrated() && msspModules.contains(moduleName))|| skipModule(moduleName)) {
			return false;
		}
		return super.canPublish(moduleName);
	}
	
	@Override
	public void addRow(Row row) throws Exception {
		int operation = row.getOperationIndex();
		String tableName = row.getOriginalTableName();
		
		if (!tableName.equalsIgnoreCase("ADSDomainConfiguration")) {
			super.addRow(row);
		} else if (operation == 3) {	// delete operation
			super.addRow(row);
		} else {
			// Non-delete domain rows are rebuilt here. Only columns that have sync details are
			// sent, plus a computed DCList and the credential columns.
			String moduleName = tableModuleMap.get(tableName);
			List<Object> columnList = row.getColumns();
			this.createRow(moduleName, operation);
	
			for (Object columnName : columnList) {
				// Columns without sync details for this table are left out of the published row.
				JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName.toString());
				if (columnSyncDetails == null) {
					continue;
				}
				JSONObject column = this.constructColumn(row, columnSyncDetails);
				this.addColumn(column.optString("NAME"), column.optString("VALUE"), column.optString("ORIGINAL_VALUE")); //NO I18N
			}
	
			// DCList carries the domain's controllers joined by commas, or null when none are
			// found.
			this.addColumn("DCList", getDCList(row.get("DOMAIN_NAME").toString()), null);
	
			this.setCredentailDetails(row);
			this.addRowtoEvent();
		}
	}

	@Override
	public void addRow(Row row, List<String> columnList) throws Exception {
	    int operation = row.getOperationIndex();
        String tableName = row.getOriginalTableName();
        // Product detail rows go through the parent while holding a lock on this publisher, so
        // concurrent calls for this table run one at a time.
        if (tableName.equalsIgnoreCase("ADSProductDetails")) {
            synchronized (this) {
                super.addRow(row, columnList);
            }
            return;
        }
        
        if (!tableName.equalsIgnoreCase("ADSDomainConfiguration") && !tableName.equalsIgnoreCase("Log360Devices")) { 
            super.addRow(row, columnList);
        } else {
        		if(tableName.equalsIgnoreCase("ADSDomainConfiguration")) {
        			String moduleName = tableModuleMap.get(tableName);
        			// Every unique column of the module is appended to the caller's list, which is
        			// modified in place. This way the row is sent with its unique columns even
        			// when only other columns changed.
        			List<String> uniqueColumns = DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName);
        			for (String uniqueColumn : uniqueColumns) {
        			    if(!columnList.contains(uniqueColumn)) {
        			        columnList.add(uniqueColumn);
        			    }
        			}
        			
        			// addAuthColumns becomes true when any auth column is already in the list.
        			String[] authColumns =  {"IS_AUTHENTICATION_REQUIRED"};
        			boolean addAuthColumns = false;
        			for(String col : authColumns) {
        				if(columnList.contains(col)) {
        					addAuthColumns = true;
        					break;
        				}
        			}
        			
        			if(addAuthColumns) {
        				for (String uniqueColumn : authColumns) {
        					if(!columnList.contains(uniqueColumn)) {
        						columnList.add(uniqueColumn);
        					}
        				}
        			}

        			this.createRow(moduleName, operation);
        			for (String columnName : columnList) {
        				JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName);
        				if (columnSyncDetails == null) {
        					continue;
        				}
        				JSONObject column = this.constructColumn(row, columnSyncDetails);
        				this.addColumn(column.optString("NAME"), column.optString("VALUE"), column.optString("ORIGINAL_VALUE"));
        			}
        			// Same DCList and credential columns as the single-argument overload adds.
        			this.addColumn("DCList", getDCList(row.get("DOMAIN_NAME").toString()), null);	// No I18N
        			this.setCredentailDetails(row);
        			this.addRowtoEvent();
        			
        		}else {
	        		// Device rows always ask the parent for DEVICE_NAME; it is appended to the
	        		// caller's list before delegating.
	        		columnList.add("DEVICE_NAME");



	        		super.addRow(row, columnList);
        		}
        		
        }
    }
	
	/**
	 * Joins the controllers returned by ADSDomainHandler.getDCList with commas, so [dc1, dc2]
	 * gives "dc1,dc2". An empty list or an exception yields null.
	 */
	private static String getDCList(String domainName) {
		String dcList = null;
		try {
			List<String> adsDomainIPs = ADSDomainHandler.getDCList(domainName);
			for (String dc: adsDomainIPs) {
				if (dcList == null) {
					dcList = dc; //NO I18N
				} 
				else {
					dcList += "," + dc; //NO I18N
				}
			}
		}
		catch (Exception e) {
			out.log(Level.SEVERE," Exception :: ",e);
		}
		return dcList;
	}
	
	/**
	 * Adds UserName and Password columns from the stored credential. With no CREDENTIAL_ID both
	 * are empty strings; when the lookup returns null no credential columns are added. Exceptions
	 * are logged, not thrown.
	 */
	private void setCredentailDetails(Row row){
		try{
			Long credentialId = (Long) row.get("CREDENTIAL_ID");
			if(credentialId != null){
				JSONObject credentialJSON =  ADSDomainHandler.getCredential(credentialId);
				if(credentialJSON != null) {
					this.addColumn("UserName", credentialJSON.optString("USER_NAME"), null);
					this.addColumn("Password", credentialJSON.optString("PASSWORD"), null);
				}
			}
			else{
				this.addColumn("UserName", "", null);
				this.addColumn("Password", "", null);
			}
		}
		catch (Exception e) {
			out.log(Level.SEVERE, "Exception :: ", e);
		}
	}
}
