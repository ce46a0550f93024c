/*
 * Writes UVHValues rows, each keyed by PATTERN, that link a table column's placeholder pattern to
 * a value stored in the database. The file-based entry points find a ConfFile row whose URL
 * contains the given name and resolve the XML path under server.dir. They then parse the XML into
 * a DataObject, and startUVHCorrection pairs each table's UVHValues rows with its content rows.
 * Each pair is matched against the database by the row's other column values. The table-map entry
 * point instead pages through live tables 500 rows at a time and builds patterns of the form
 * table:column:offset. Both paths end in checkAndUpdateUVHtable, which adds or updates a row by
 * PATTERN. Only getInstance sets excludeList, which the matching criteria rely on.
 */
package com.calvodex.log360.patchupdate.handlers;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.log360.patchupdate.util.CommonUtil;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UVHvalueHandler {

    private static final Logger LOGGER = Logger.getLogger(UVHvalueHandler.class.getName());

    /**
     * Page size for the table-map path and the offset step between pages.
     */
    private final static int MAXROWS = 500;

    private static UVHvalueHandler uvhHandlerObj = null;

    /**
     * Column names left out of the equality criteria built from XML rows. It stays null until
     * getInstance first runs.
     */
    private static List<String> excludeList = null;
    

    private UVHvalueHandler() {

    }

    /**
     * The four excluded names are added by the anonymous list's initializer block. This happens
     * only on the first call, when the instance is created.
     */
    public static UVHvalueHandler getInstance() {
        if (uvhHandlerObj == null) {
            excludeList = new ArrayList<String>() {

                {
                    this.add("STATUS");
                    this.add("UPDATEDTIME");
                    this.add("CREATEDTIME");
                    this.add("EXPIREAT");
                }
            };
            uvhHandlerObj = new UVHvalueHandler();
        }
        return uvhHandlerObj;
    }

    /**
     * Each name goes through doUVHCorrection(String, Properties). A failure is logged with its
     * message only, and the next file still runs.
     */
    public void doMultipleUVHCorrection(List<String> xmlFile, Properties patchArgs) {

        for (String file : xmlFile) {
            try {
                doUVHCorrection(file, patchArgs);
            } catch (Exception exp) {
                LOGGER.info("Problem While performing UVHCorrection for XML : " + file + "  cause : " + exp.getMessage());
            }
        }
    }

    /**
     * Unlike doUVHCorrection, this handles every ConfFile row whose URL contains the name. It
     * throws only when no row matches at all. A failure in one row is printed, and the next row is
     * still handled.
     */
    public void doMultipleUVHCorrection(String xmlFile, Properties patchArgs) throws Exception {
        Iterator rows = getConffileRows(xmlFile);
        while (rows.hasNext()) {
            try {
                Row row = (Row) rows.next();
                File requiredXmlFile = checkAndgetFileObject(row, patchArgs);
                DataObject xmlObj = Xml2DoConverter.transform(xmlFiletoURL(requiredXmlFile), true, null);
                List tableList = PersistenceUtil.sortTables(xmlObj.getTableNames());
                startUVHCorrection(xmlObj, tableList, patchArgs);
            } catch (Exception exp) {
                LOGGER.info("Unable to Process UVHCorrections for : " + xmlFile);
                exp.printStackTrace();
            }
        }
    }

    public void doUVHCorrection(String xmlFile, Properties patchArgs) throws Exception {
        long startTime = System.currentTimeMillis();
        // handleMandatoryFieldErr always throws, so null arguments stop the method here after the
        // details are printed.
        if (!validateObjectStatus(xmlFile) || !validateObjectStatus(patchArgs)) {
            CommonUtil.printDetails(new String[]{"XMLFile", "PatchProperties"}, new Object[]{xmlFile, patchArgs});
            handleMandatoryFieldErr("XMLFileNAme and patchProperties cannot be NULL");
        }
        Row row = getConffileRow(xmlFile);
        DataObject xmlObj = getDoFromXmlFile(row, patchArgs);
        // PersistenceUtil.sortTables orders the table names before the pairing runs.
        List tableList = PersistenceUtil.sortTables(xmlObj.getTableNames());
        startUVHCorrection(xmlObj, tableList, patchArgs);
        LOGGER.info("Total Time taken in doUVHCorrection for xmlFile " + xmlFile + "  is : " + (System.currentTimeMillis() - startTime));
    }

    /**
     * Same as the two-argument form, but the caller's table list is used as given, with no
     * sorting.
     */
    public void doUVHCorrection(String xmlFile, List<Object> tableList, Properties patchArgs) throws Exception {
        long startTime = System.currentTimeMillis();
        if (!validateObjectStatus(xmlFile) || !validateObjectStatus(patchArgs)) {
            CommonUtil.printDetails(new String[]{"XMLFile", "PatchProperties"}, new Object[]{xmlFile, patchArgs});
            handleMandatoryFieldErr("XMLFileNAme and patchProperties cannot be NULL");
        }
        Row row = getConffileRow(xmlFile);
        DataObject xmlObj = getDoFromXmlFile(row, patchArgs);
        startUVHCorrection(xmlObj, tableList, patchArgs);
        LOGGER.info("Total Time taken in doUVHCorrection for xmlFile " + xmlFile + "  is : " + (System.currentTimeMillis() - startTime));
    }

    public void doUVHCorrection(LinkedHashMap<String, String> tableDetails, Long fileID, Properties patchArgs) throws Exception {
        long startTime = System.currentTimeMillis();
        if (!validateObjectStatus(tableDetails) || !validateObjectStatus(fileID)) {
            CommonUtil.printDetails(new String[]{"TableDetails", "FILEID"}, new Object[]{tableDetails, fileID});
            handleMandatoryFieldErr("TableList cannot be NULL");
        }
        // Each table is read in pages at offsets 0, 500, 1000 and so on. For 1200 rows, the pages
        // hold 500, 500 and 200 rows, and the 200-row page ends the loop. For exactly 1000 rows, a
        // third query returns fewer than 500 rows and ends it.
        for (Map.Entry<String, String> entrySet : tableDetails.entrySet()) {
            String tableName = entrySet.getKey();
            String columnName = entrySet.getValue();
            long index = 0;
            while (true) {
                SelectQueryImpl query = createSelectQuery(tableName, columnName, index, MAXROWS);
                DataObject dObj = DataAccess.get(query);
                // The page's start offset, not the row's own position, is passed as the index that
                // goes into each pattern. Rows on the second page therefore get patterns ending in
                // ":500".
                checkAndCreateUVHRow(dObj, tableName, columnName, index, fileID);
                if (dObj.size(tableName) < MAXROWS) {
                    break;
                }
                index += MAXROWS;
            }
        }
        LOGGER.info("Total Time taken in doUVHCorrection for tableDetails " + tableDetails + "  is : " + (System.currentTimeMillis() - startTime));
    }

    /**
     * Builds one UVHValues row per database row, with GENVALUES set to that row's column value,
     * and adds or updates it by its pattern.
     */
    private void checkAndCreateUVHRow(DataObject dObj, String table, String column, long index, Long fileID) throws Exception {
        Iterator itr = dObj.getRows(table);
        Row dbRow, uvhRowNew;
        while (itr.hasNext()) {
            dbRow = (Row) itr.next();
            uvhRowNew = returnNewUVHRow(table, column, (int) index, fileID);
            uvhRowNew.set("GENVALUES", dbRow.get(column));
            checkAndUpdateUVHtable(uvhRowNew);
        }
    }

    /**
     * Returns false only when the XML has no UVHValues rows. Otherwise it returns true, even when
     * individual tables fail, because those failures are printed and skipped. For each table, only
     * the UVHValues rows whose TABLE_NAME equals it are paired.
     */
    public boolean startUVHCorrection(DataObject xmlObj, List tableList, Properties patchArgs) {
        LOGGER.info("Entered IN startUVHCorrection for  : " + tableList);
        if (xmlObj.size("UVHValues") == 0) {
            LOGGER.info("NO UVHValues Rows found in XML File");
            return false;
        }
        Criteria crit;
        Iterator uvhItr, rowItrFromxml;
        for (Object table : tableList) {
            crit = new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), table, QueryConstants.EQUAL);
            try {
                uvhItr = xmlObj.getRows("UVHValues", crit);
                rowItrFromxml = xmlObj.getRows(table.toString());
                // Pairing needs at least one UVHValues row and at least one content row for the
                // table.
                if (uvhItr.hasNext() && rowItrFromxml.hasNext()) {
                    compareLocalDetailsWithDB(uvhItr, rowItrFromxml);
                } else {
                    LOGGER.info("NO Valid Rows found in XML File For table : " + table);
                }

            } catch (Exception exp) {
                LOGGER.info("Unable to Perform UVHCorrection for Table : " + table);
                exp.printStackTrace();
            }
        }
        LOGGER.info("Exiting from  startUVHCorrection,UVH Conversion Complted for  : " + tableList);
        return true;
    }

    /**
     * Pairs the nth UVHValues row with the nth content row and stops when either runs out. When a
     * database match is found, its value is stored and left out of the later rows' queries. When
     * there is no match, the XML UVHValues row is stored unchanged. A failure on one pair is
     * printed and the next pair continues.
     */
    private void compareLocalDetailsWithDB(Iterator uvhItr, Iterator rowItrFromxml) {
        LOGGER.info("Entering in checkAndUpdateUVHRows");
        Row rowFromXml, uvhRowfromXml;
        DataObject dbObj;
        SelectQueryImpl query;
        String uvhColumnName;
        Row existingRow;
        // Values already claimed by earlier pairs. The next query excludes them, so XML rows with
        // the same other column values map to distinct database rows. For example, if the first
        // pair claims 7, the second query adds NOT IN (7) and may get 9.
        List<Long> usedGenvalues = new ArrayList<Long>();
        while (uvhItr.hasNext() && rowItrFromxml.hasNext()) {
            try {
                rowFromXml = (Row) rowItrFromxml.next();
                uvhRowfromXml = (Row) uvhItr.next();
                LOGGER.info("Content Row value from xml : " + rowFromXml);
                LOGGER.info("UVHValues Row value from xml : " + uvhRowfromXml);
                uvhColumnName = getUVHColumFromRow(rowFromXml, uvhRowfromXml);
                // With nothing claimed yet, null is passed, and extendCriteriaForPreUvh then
                // builds a NOT_EQUAL null condition instead of NOT_IN.
                query = createSelectQueryFromRow(rowFromXml, uvhColumnName, usedGenvalues.isEmpty() ? null : usedGenvalues.toArray());
                LOGGER.info("Preparing to execute Query to find Existing Data : " + query);
                dbObj = null;
                try {
                    dbObj = DataAccess.get(query);
                } catch (DataAccessException exp) {
                    LOGGER.info("Unable to get Data From DataBase for query  : " + query);
                }
                if ((dbObj == null) || (dbObj.isEmpty()) || (dbObj.containsTable(rowFromXml.getTableName()) == false)) {
                    checkAndUpdateUVHtable(uvhRowfromXml);
                } else {
                    // The query sorts the UVH column in ascending order and keeps one row, so this
                    // is the smallest unclaimed matching value.
                    existingRow = dbObj.getFirstRow(rowFromXml.getTableName());
                    LOGGER.info("Existing row taken from DB : " + existingRow);
                    // The generated value must parse as a long. Otherwise the pair is skipped
                    // through the catch below, and no value is added to usedGenvalues.
                    usedGenvalues.add(Long.parseLong(existingRow.get(uvhColumnName).toString()));
                    uvhRowfromXml.set("GENVALUES", existingRow.get(uvhColumnName));
                    checkAndUpdateUVHtable(uvhRowfromXml);
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
        LOGGER.info("Exiting from checkAndUpdateUVHRows");
    }

    /**
     * Looks only at the first column in the row's column list, because the loop breaks after one
     * pass. That column's name is returned, in the row's own case, only if its value is a
     * UniqueValueHolder and its name equals COLUMN_NAME ignoring case. Otherwise it throws. A row
     * with no columns returns COLUMN_NAME unchanged.
     */
    private String getUVHColumFromRow(Row rowFromXml, Row uvhRowfromXml) throws Exception {
        String uvhColumn = (String) uvhRowfromXml.get("COLUMN_NAME");
        List columns = rowFromXml.getColumns();
        String columnName;
        Object holderObj;
        for (Iterator iterator = columns.iterator(); iterator.hasNext();) {
            columnName = iterator.next().toString();
            holderObj = rowFromXml.get(columnName);
            if ((holderObj instanceof UniqueValueHolder) && (columnName.equalsIgnoreCase(uvhColumn))) {
                uvhColumn = columnName;
            } else {
                throw new Exception("No UVHPattern Found in Given Row : " + rowFromXml);
            }
            break;
        }
        return uvhColumn;
    }

    /**
     * Selects only the UVH column, sorted in ascending order, with a range of one row from offset
     * 0. The criteria require the XML row's non-placeholder, non-excluded column values, and the
     * UVH column must not match any value passed in usedGenvalues.
     */
    private SelectQueryImpl createSelectQueryFromRow(Row rowFromXml, String uvhColumn, Object usedGenvalues) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table(rowFromXml.getTableName()));
        sql.addSelectColumn(Column.getColumn(rowFromXml.getTableName(), uvhColumn));
        sql.addSortColumn(new SortColumn(rowFromXml.getTableName(), uvhColumn, true));
        Criteria criteria = getCritariaFromrow(rowFromXml);
        criteria = extendCriteriaForPreUvh(criteria, rowFromXml.getTableName(), uvhColumn, usedGenvalues);
        sql.setCriteria(criteria);
        sql.setRange(new Range(0, 1));
        return sql;
    }

    private SelectQueryImpl createSelectQuery(String tableName, String columnName, long startIndex, int totalRows) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, columnName));
        sql.addSortColumn(new SortColumn(tableName, columnName, true));
        // Range takes an int start, so an offset that cannot fit an int throws.
        if (startIndex > Integer.MAX_VALUE) {
            throw new Exception("Start Index exceeded Integer Max value");
        }
        sql.setRange(new Range((int) startIndex, totalRows));
        return sql;
    }

    /**
     * The lookup is by PATTERN only. With no existing row, the given row is added. Otherwise the
     * given row is passed to updateRow. Failures are printed and never reach callers.
     */
    private void checkAndUpdateUVHtable(Row uvhRow) {
        Criteria uvhCrt = new Criteria(Column.getColumn("UVHValues", "PATTERN"), uvhRow.get("PATTERN"), QueryConstants.EQUAL);
        DataObject dobj;
        try {
            dobj = DataAccess.get("UVHValues", uvhCrt);
            if (dobj.isEmpty()) {
                LOGGER.info("Preparing to Add UVHValues Row : " + uvhRow);
                dobj.addRow(uvhRow);
            } else {
                LOGGER.info("Preparing to Update UVHValues Row : " + uvhRow);
                dobj.updateRow(uvhRow);
            }
            updateDataObject(dobj);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * A null value gives "column != null". Otherwise the value array gives NOT IN. When the row
     * produced no other conditions, this condition becomes the whole criteria.
     */
    private Criteria extendCriteriaForPreUvh(Criteria criteria, String tableName, String column, Object value) {
        int condn = (value == null) ? QueryConstants.NOT_EQUAL : QueryConstants.NOT_IN;
        if (criteria == null) {
            criteria = createCriteria(tableName, column, value, condn);
        } else {
            criteria = criteria.and(createCriteria(tableName, column, value, condn));
        }
        return criteria;
    }

    /**
     * Walks every column in the table definition, not only the ones set in the row. Each column
     * that holds no UniqueValueHolder and is not in excludeList adds an EQUAL condition on its
     * value, null included. The exclude check is case-sensitive. Returns null when no column
     * qualifies.
     */
    private Criteria getCritariaFromrow(Row row) {
        List columnList = row.getTableDefinition().getColumnList();
        Criteria criteria = null;
        Object holderObj;
        String columnName;
        ColumnDefinition columnDefinition;
        for (int index = 0; index < columnList.size(); index++) {
            columnDefinition = (ColumnDefinition) columnList.get(index);
            columnName = columnDefinition.getColumnName();
            holderObj = row.get(columnName);
            if ((!(holderObj instanceof UniqueValueHolder)) && (!excludeList.contains(columnName))) {
                if (criteria == null) {
                    criteria = createCriteria(row.getTableName(), columnName, holderObj, QueryConstants.EQUAL);
                } else {
                    criteria = criteria.and(createCriteria(row.getTableName(), columnName, holderObj, QueryConstants.EQUAL));
                }
            }
        }
        return criteria;
    }

    private Criteria createCriteria(String table, String column, Object value, int condn) {
        return new Criteria(Column.getColumn(table, column), value, condn);
    }

    /**
     * GENVALUES is left unset here. The caller fills it from the database row.
     */
    private Row returnNewUVHRow(String tableName, String columnName, int index, Long fileID) throws Exception {
        Row uvhRow = new Row("UVHValues");
        uvhRow.set("FILEID", fileID);
        uvhRow.set("PATTERN", findPattern(tableName, columnName, index));
        uvhRow.set("TABLE_NAME", tableName);
        uvhRow.set("COLUMN_NAME", columnName);
        return uvhRow;
    }

    /**
     * For example, table "Users", column "ID" and index 500 give "Users:ID:500". A null name
     * throws through handleMandatoryFieldErr.
     */
    private String findPattern(String tableName, String columnName, int index) throws Exception {

        StringBuilder builder = new StringBuilder();
        if (!validateObjectStatus(tableName) || !validateObjectStatus(columnName)) {
            CommonUtil.printDetails(new String[]{"Tablename", "Columnname"}, new Object[]{tableName, columnName});
            handleMandatoryFieldErr("Tablename and Columnname values Cannot be Null");

        }
        builder.append(tableName).append(":");
        builder.append(columnName).append(":").append(index);

        return builder.toString();

    }

    /**
     * Only an existing file is converted to a URL. Otherwise the details are printed and the
     * method throws with the absolute path.
     */
    private URL xmlFiletoURL(File xmlFile) throws Exception {

        if (xmlFile.exists()) {
            return xmlFile.toURI().toURL();
        }
        CommonUtil.printDetails(new String[]{"XMLFile"}, new Object[]{xmlFile});
        throw new Exception("Requsted XML File not Found : " + xmlFile.getAbsolutePath());
    }

    private File checkAndgetFileObject(Row confFilerow, Properties patchArgs) {
        File requiredXmlFile = null;
        // Only an ISLOCALFILE value equal to TRUE, ignoring case, selects the server.dir root.
        // Anything else, including a missing key, selects the patch directory.
        if (patchArgs.containsKey("ISLOCALFILE") && patchArgs.getProperty("ISLOCALFILE").equalsIgnoreCase("TRUE")) {
            requiredXmlFile = getLocalXmlFile(confFilerow, patchArgs);
        } else {
            requiredXmlFile = getPatchXmlFile(confFilerow, patchArgs);
        }
        return requiredXmlFile;
    }

    private File getPatchXmlFile(Row confFilerow, Properties patchArgs) {

        // The path is server.dir/Patch/<patchversion>/<context>. A missing property appears as
        // "null" through string concatenation.
        String serverHome = System.getProperty("server.dir");
        String patchLoc = serverHome + File.separator + "Patch" + File.separator
                + patchArgs.getProperty("patchversion") + File.separator + patchArgs.getProperty("context");
        return formSubFilePath(confFilerow, patchLoc);
    }

    private File getLocalXmlFile(Row confFilerow, Properties patchArgs) {
        String serverHome = System.getProperty("server.dir");
        return formSubFilePath(confFilerow, serverHome);
    }

    /**
     * Keeps the URL text after the ${server.home} marker and appends it to parentPath. For
     * example, "${server.home}/conf/a.xml" under "/opt/srv" gives "/opt/srv/conf/a.xml". Without
     * the marker, indexOf gives -1, and the first 13 characters are dropped.
     */
    private File formSubFilePath(Row confFilerow, String parentPath) {
        String serverHome = "${server.home}";
        String file = (String) confFilerow.get("URL");
        file = file.substring(file.indexOf(serverHome) + serverHome.length(), file.length());
        return new File(parentPath + file);
    }

    private Row getConffileRow(String xmlFileName) throws Exception {
        // The * wildcards on both sides match any URL that contains the name. When several rows
        // match, only the first one is used.
        Criteria crt = new Criteria(Column.getColumn("ConfFile", "URL"), "*" + xmlFileName + "*", QueryConstants.LIKE);
        DataObject result = DataAccess.get("ConfFile", crt);
        if (result.isEmpty()) {
            CommonUtil.printDetails(new String[]{"XMLFile"}, new Object[]{xmlFileName});
            throw new Exception("Unable to find FILE from ConfFile Table : " + xmlFileName);
        }

        return result.getFirstRow("ConfFile");
    }

    private DataObject getDoFromXmlFile(Row confFile, Properties patchArgs) throws Exception {
        File requiredXmlFile = checkAndgetFileObject(confFile, patchArgs);
        return Xml2DoConverter.transform(xmlFiletoURL(requiredXmlFile), true, null);
    }

    private Iterator getConffileRows(String xmlFileName) throws Exception {
        Criteria crt = new Criteria(Column.getColumn("ConfFile", "URL"), "*" + xmlFileName + "*", QueryConstants.LIKE);
        DataObject result = DataAccess.get("ConfFile", crt);
        if (result.isEmpty()) {
            CommonUtil.printDetails(new String[]{"XMLFile"}, new Object[]{xmlFileName});
            throw new Exception("Unable to find FILE from ConfFile Table : " + xmlFileName);
        }
        return result.getRows("ConfFile");
    }

    /**
     * Update failures are printed and swallowed, so callers cannot tell whether the write
     * succeeded.
     */
    private void updateDataObject(DataObject dataObject) {
        try {
            DataAccess.update(dataObject);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    private boolean validateObjectStatus(Object obj) {
        if (obj == null) {
            return false;
        }
        return true;
    }

    /**
     * Always throws. The validation checks depend on this to stop processing.
     */
    private void handleMandatoryFieldErr(String excpDecribtion) throws Exception {
        throw new Exception(excpDecribtion);
    }
    
    /**
     * Deletes every UVHValues row whose TABLE_NAME starts with the given pattern. deleteRows with
     * null criteria removes all UVHValues rows held in the fetched DataObject, which are only the
     * matched ones. The method is static, so it does not need getInstance. Errors are logged and
     * swallowed.
     */
    public static void dropUVHValues(final String pattern){
        LOGGER.log(Level.INFO, "Going to drop UVHValues for Pattern : {0}", new Object[]{pattern});
        try {
            final Criteria criteria = new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), pattern, QueryConstants.STARTS_WITH);
            final DataObject dataObject = DataAccess.get("UVHValues", criteria);
            if(!dataObject.isEmpty()){
                dataObject.deleteRows("UVHValues", null);
                DataAccess.update(dataObject);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred while dropping UVHValues");
            e.printStackTrace();
        }
    }
}
