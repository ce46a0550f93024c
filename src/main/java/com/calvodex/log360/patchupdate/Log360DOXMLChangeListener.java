/*
 * Hooks into XML data migration for product metadata. skipXML drops any file whose name contains
 * ADProductDetails.xml and defers the rest to CommonDOXMLChangeListener. When the product lead
 * name is Cloud Security Plus in any letter case, preInvoke walks the update actions of the XML
 * diff for ADSProducts, ADSProductInfos, ADSLayoutLHS and ADSCentralizedSettings. For each updated
 * row it copies chosen columns from the matching existing row, stores the diff back, and then lets
 * the parent run. postInvoke only delegates.
 */
package com.calvodex.log360.patchupdate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.migration.XmlChangeNotifyObject;
import com.calvodex.log360.patchupdate.util.ProductDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * For Cloud Security Plus, keeps the existing values of selected columns when XML diff updates are applied.
 */
public class Log360DOXMLChangeListener extends CommonDOXMLChangeListener
{

	private static final Logger LOGGER = Logger.getLogger(Log360DOXMLChangeListener.class.getName());
	
	/**
	 * Filled from ProductDetails by the instance initializer, which runs before the constructor
	 * body.
	 */
	private int buildNumber;
	{
		buildNumber = ProductDetails.getInstance().getBuildNumber();
	}

	public Log360DOXMLChangeListener() {
		LOGGER.info("EventlogDOXMLChangeListener "+"Object Initialized");//NO I18N
	}
	
	@Override
	public boolean skipXML(String xmlFileName) throws Exception{
		// A substring test, so any path or name containing ADProductDetails.xml is skipped.
		if(xmlFileName.contains("ADProductDetails.xml")){
			return true;
		}
		return super.skipXML(xmlFileName);
	}
	
	@Override
	public  void postInvoke(String xmlFileName, DataObject commitedDO) throws Exception {
        super.postInvoke(xmlFileName,commitedDO);
	}

	@Override
	public boolean preInvoke(String xmlFileName , XmlChangeNotifyObject doXmlChangeNotifyObject) throws Exception{
		// The diff must be a WritableDataObject, since its rows are rewritten; any other type
		// throws ClassCastException here.
		WritableDataObject dataObjDiff = (WritableDataObject) doXmlChangeNotifyObject.getXMLDiffDO();
		if("Cloud Security Plus".equalsIgnoreCase(ProductDetails.getInstance().getProductLeadName()))
        {
            // The four table blocks below follow one pattern and run independently. Each re-reads
            // the update actions from the diff and changes only updates, leaving inserts and
            // deletes alone.
            if (dataObjDiff.containsTable("ADSProducts")) {
				LOGGER.log(Level.INFO, "preInvoke alter called for ADSProducts table");
				DataObject existingValues =  doXmlChangeNotifyObject.getExistingXMLDO();
				HashMap tableVsUpdateActions = dataObjDiff.getActionsFor("update");
				// Update actions are grouped by table name; with none for ADSProducts the diff is
				// left as it is.
				if (tableVsUpdateActions != null && tableVsUpdateActions.get("ADSProducts")!=null) {
					ArrayList<ActionInfo> updateActionInfo = (ArrayList<ActionInfo>) tableVsUpdateActions.get("ADSProducts");
					for (ActionInfo info : updateActionInfo) {
						Row currentRow = info.getValue();
						// Each updated row is matched to the existing row with the same
						// PRODUCT_ID, held as a Long; the existing data must contain that row,
						// since its columns are read directly.
						Long productId = (Long) currentRow.get("PRODUCT_ID");//NO I18N
						Criteria cri = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL);//NO I18N
						Row existingRow = existingValues.getRow("ADSProducts", cri);//NO I18N
						LOGGER.log(Level.INFO, " existingRow : " + existingRow);

						// Existing values win: a diff row for PRODUCT_ID 7 with PRIORITY_ID 2,
						// whose existing row has 5, is written back with 5. IS_PRIMARY_PRODUCT is
						// kept the same way, and other columns keep the diff's values.
						currentRow.set("IS_PRIMARY_PRODUCT",
								existingRow.get("IS_PRIMARY_PRODUCT"));
						currentRow.set("PRIORITY_ID",
								existingRow.get("PRIORITY_ID"));
						LOGGER.log(Level.INFO, "DOXMLChangeListener preInvoke udpated ADSProducts row : " + currentRow);
						dataObjDiff.updateRow(currentRow);
					}
					// Stored back on the notify object after all rows are changed, so later steps
					// use the altered diff.
					doXmlChangeNotifyObject.setXMLDiffDO(dataObjDiff);
				}
            }
			if (dataObjDiff.containsTable("ADSProductInfos")) {
				LOGGER.log(Level.INFO, "preInvoke alter called for ADSProductInfos table");
				DataObject existingValues =  doXmlChangeNotifyObject.getExistingXMLDO();
				HashMap tableVsUpdateActions = dataObjDiff.getActionsFor("update");
				if (tableVsUpdateActions != null && tableVsUpdateActions.get("ADSProductInfos")!=null) {
					ArrayList<ActionInfo> updateActionInfo = (ArrayList<ActionInfo>) tableVsUpdateActions.get("ADSProductInfos");
					for (ActionInfo info : updateActionInfo) {
						Row currentRow = info.getValue();
						Long productId = (Long) currentRow.get("PRODUCT_ID");//NO I18N
						Criteria cri = new Criteria(Column.getColumn("ADSProductInfos", "PRODUCT_ID"), productId, QueryConstants.EQUAL);//NO I18N
						Row existingRow = existingValues.getRow("ADSProductInfos", cri);//NO I18N
						LOGGER.log(Level.INFO, " existingRow : " + existingRow);
						// Only the activation flag is preserved for product infos; the rest of
						// each row comes from the new XML.
						currentRow.set("IS_ACTIVATED",
								existingRow.get("IS_ACTIVATED"));
						LOGGER.log(Level.INFO, "DOXMLChangeListener preInvoke udpated ADSProductInfos row : " + currentRow);
						dataObjDiff.updateRow(currentRow);
					}
					doXmlChangeNotifyObject.setXMLDiffDO(dataObjDiff);
				}
			}
			if (dataObjDiff.containsTable("ADSLayoutLHS")) {
				LOGGER.log(Level.INFO, "preInvoke alter called for ADSLayoutLHS table");
				DataObject existingValues =  doXmlChangeNotifyObject.getExistingXMLDO();
				HashMap tableVsUpdateActions = dataObjDiff.getActionsFor("update");
				if (tableVsUpdateActions != null && tableVsUpdateActions.get("ADSLayoutLHS")!=null) {
					ArrayList<ActionInfo> updateActionInfo = (ArrayList<ActionInfo>) tableVsUpdateActions.get("ADSLayoutLHS");
					for (ActionInfo info : updateActionInfo) {
						Row currentRow = info.getValue();
						// Layout rows are matched by TAB_ID rather than PRODUCT_ID, and only their
						// PRIORITY_ID is kept.
						Long tabIdID = (Long) currentRow.get("TAB_ID");//NO I18N
						Criteria cri = new Criteria(Column.getColumn("ADSLayoutLHS", "TAB_ID"), tabIdID, QueryConstants.EQUAL);//NO I18N
						Row existingRow = existingValues.getRow("ADSLayoutLHS", cri);//NO I18N
						LOGGER.log(Level.INFO, " existingRow : " + existingRow);
						currentRow.set("PRIORITY_ID",
								existingRow.get("PRIORITY_ID"));
						LOGGER.log(Level.INFO, "DOXMLChangeListener preInvoke updated ADSLayoutLHS row : " + currentRow);
						dataObjDiff.updateRow(currentRow);
					}
					doXmlChangeNotifyObject.setXMLDiffDO(dataObjDiff);
				}
			}
			if (dataObjDiff.containsTable("ADSCentralizedSettings")) {
				LOGGER.log(Level.INFO, "preInvoke alter called for ADSCentralizedSettings table");
				DataObject existingValues =  doXmlChangeNotifyObject.getExistingXMLDO();
				HashMap tableVsUpdateActions = dataObjDiff.getActionsFor("update");
				if (tableVsUpdateActions != null && tableVsUpdateActions.get("ADSCentralizedSettings")!=null) {
					ArrayList<ActionInfo> updateActionInfo = (ArrayList<ActionInfo>) tableVsUpdateActions.get("ADSCentralizedSettings");
					for (ActionInfo info : updateActionInfo) {
						Row currentRow = info.getValue();
						// Centralized settings are matched by UNIQUE_ID and keep the existing
						// SINGLE_CONSOLE value.
						Long uniqueId = (Long) currentRow.get("UNIQUE_ID");//NO I18N
						Criteria cri = new Criteria(Column.getColumn("ADSCentralizedSettings", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);//NO I18N
						Row existingRow = existingValues.getRow("ADSCentralizedSettings", cri);//NO I18N
						LOGGER.log(Level.INFO, " existingRow : " + existingRow);
						currentRow.set("SINGLE_CONSOLE",
								existingRow.get("SINGLE_CONSOLE"));
						LOGGER.log(Level.INFO, "DOXMLChangeListener preInvoke updated ADSCentralizedSettings row : " + currentRow);
						dataObjDiff.updateRow(currentRow);
					}
					doXmlChangeNotifyObject.setXMLDiffDO(dataObjDiff);
				}
			}
		}
        // Runs for every product, after any Cloud Security Plus changes, so the parent sees the
        // altered diff.
        return super.preInvoke(xmlFileName,doXmlChangeNotifyObject);
	}

}
