/*
 * Utility methods for the update and install process, grouped by task and sharing no state except
 * the logger. The XML path runs from replaceDomXmlElements through getDocumentRootElement and
 * processReplaceMent to writeToFile, copying one attribute between same-named elements of two
 * files. Other helpers copy files and directories, close streams, show Swing dialogs that may end
 * the JVM, and run a command with a timeout. The database helpers query and update product, UVH
 * and configuration-file tables through the persistence layer. handleStaleTableDeletion chains the
 * private delete methods to remove TableDetails rows by table-name prefix using raw SQL.
 */
package com.calvodex.log360.patchupdate.util;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.installer.UpdateManager;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This classes holds common methods used during update/install implementation
 *
 */
public class CommonUtil
{

    /**
     * Shared by every method here; all diagnostics go to it at INFO or SEVERE rather than being
     * thrown, so many failures show only in the log.
     */
    private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());

    /**
     * API used to replace DOM element in destination XML file with element from source XML file 
     * describe details of source, destination file, Tag name and colum name in parameter
     * @param source
     * @param dest
     * @param tagName
     * @param column
     * @return
     * @throws Exception 
     */
    public static boolean replaceDomXmlElements ( String source , String dest , String tagName , String column ) throws Exception
    {
        File sourceFile                 = new File ( source );
        File destFile                   = new File ( dest );
        // Both files must exist before any parsing is done; otherwise the paths are logged through
        // printDetails and nothing is written.
        if( sourceFile.exists() && destFile.exists() ) {
            LOGGER.info("DOM Element Replace Started for "   + sourceFile.getAbsolutePath() +" and " + destFile.getAbsolutePath());
            Element sourceRoot              = getDocumentRootElement(sourceFile);
            Element destRoot                = getDocumentRootElement(destFile);
            // The destination is rewritten only if at least one attribute was actually copied, so
            // a run that matched nothing leaves the file's bytes and formatting untouched.
            if(processReplaceMent(sourceRoot, destRoot, tagName, column ))
            {
                CommonUtil.writeToFile ( destRoot, destFile);
            }
            LOGGER.info("DOM Element Replace Completed for " +  sourceFile.getAbsolutePath() +" and " + destFile.getAbsolutePath());
            return false;
        } else {
            LOGGER.info("Selected Files are not found");
            printDetails(new String[]{"Source","Destination"}, new Object[]{source,dest});
        }
        return true;
    }

    /**
     * Get DOM Element for Given XML file
     * @param newFile
     * @return DOM Element
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException 
     */
    public static Element getDocumentRootElement ( File newFile ) throws SAXException, IOException, ParserConfigurationException
    {
        DocumentBuilderFactory dbFactory    = DocumentBuilderFactory.newInstance();
        // external entities are not resolved
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder dBuilder    = dbFactory.newDocumentBuilder();
        Document doc                = dBuilder.parse( newFile );
        return doc.getDocumentElement();
    }

    /**
     * Modify Given Column Value in DOM Element
     * @param sourceRoot
     * @param destRoot
     * @param tagName
     * @param column
     * @return true | false
     */
    private static boolean processReplaceMent ( Element sourceRoot , Element destRoot , String tagName ,  String column)
    {
        LOGGER.info(" Entering into processReplaceMent ");
        boolean changeflag      = false;
        // getElementsByTagName searches all descendants in document order, so elements are paired
        // purely by position, not by any key.
        NodeList sourcelist     = sourceRoot.getElementsByTagName( tagName );
        NodeList destlist       = destRoot.getElementsByTagName ( tagName );
        int sourcelength        = sourcelist.getLength();
        int destlength          = destlist.getLength();
        // Stops at the shorter list: with 3 source and 5 destination elements, only the first 3
        // destination elements can change and the last 2 are left as they were.
        for ( int index = 0; index < sourcelength && index < destlength; index++ ) {
            Element source      = (Element)sourcelist.item(index);
            Element dest        = (Element)destlist.item(index);
            // A source element without the attribute leaves its paired destination element
            // unchanged; the destination attribute is not removed.
            if ( source.hasAttribute ( column ) ) {
                LOGGER.info("Column "  + column + "  existing value  " + dest.getAttribute(column));
                // setAttribute adds the attribute when the destination element lacks it and
                // overwrites it otherwise.
                dest.setAttribute(column, source.getAttribute ( column ));
                changeflag   = true;
                LOGGER.info("Column "  + column + "  value changed to " + source.getAttribute(column));
            } else {
                LOGGER.info("Invalid Source Element :   " + source);
            }
        }
        LOGGER.info(" Exiting from processReplaceMent ");
        return changeflag;
    }

    /**
     * Write DOM Element into given file
     * @param root
     * @param file
     * @throws Exception 
     */
    private static void writeToFile ( Element root , File file ) throws Exception
    {
        // Serializes the root element's subtree over the whole file, replacing earlier content;
        // FileWriter uses the platform default character encoding.
        TransformerFactory fac  = TransformerFactory.newInstance();
        Transformer trans       = fac.newTransformer();
        // Indentation only affects layout; attribute values written by processReplaceMent are
        // unchanged.
        trans.setOutputProperty( OutputKeys.INDENT, "yes");
        DOMSource domSource     = new DOMSource(root);
        // Opening the writer truncates the file at once, so a failing transform can leave the file
        // empty or partial.
        FileWriter writer       = new FileWriter(file);
        try {
            StreamResult streamResult   = new StreamResult(writer);
            trans.transform(domSource, streamResult);
            // The writer is flushed only when transform succeeds, and closed in every case.
            writer.flush();
        } finally {
            writer.close();
        }        
    }
    
    /**
     * API used to print input argument details and class details
     * @param list
     * @param values 
     */
    public static void printDetails (String[] list , Object[] values) {
        // Index 0 of the stack is getStackTrace itself and index 1 is printDetails, so index 2 is
        // the direct caller; called from replaceDomXmlElements it logs that method and CommonUtil.
        String callingMethod                = Thread.currentThread().getStackTrace()[2].getMethodName(); 
        String callingClass                 = Thread.currentThread().getStackTrace()[2].getClassName();
        LOGGER.info("Input Argument Details From Class  " + callingClass + " and Method : " + callingMethod);
        // Pairs names with values by position and stops at the shorter array, so extra names or
        // values are silently skipped.
        for ( int index = 0; index < list.length && index < values.length; index++ ) {
            LOGGER.info(list[index]+" : "+values[index]);
        }
        LOGGER.info("Exiting From printDetails");
    }

    /**
     * API used to show alert and force application exit
     * @param message 
     */
    public static void quitUpdateProcessWithAlert ( String message ) {
        // showAlert returns only after the modal dialog is dismissed, or at once if it could not
        // be shown, so the exit always follows.
        CommonUtil.showAlert(message);
        // Ends the whole JVM with status 1; no code after a call to this method runs.
        System.exit(1);
    }

    /**
     * API used to show alert message
     * @param message 
     */
    public static void showAlert ( String message ) {
        try {
            LOGGER.info ( message );
            // A null parent centres the dialog on screen; the call blocks until the user closes
            // it.
            JOptionPane.showMessageDialog ( null, message, "Update Manager Information", JOptionPane.WARNING_MESSAGE);
        } catch ( Exception exp ) {
            // Covers environments without a display, where creating the dialog throws; the message
            // has already been logged above.
            LOGGER.info("Problem While Initializing GraphicsEnvironment : " + exp.getMessage());
        }
    }

    /**
     * Execute Provided Command
     * @param command
     * @return true | false
     */
    public static boolean executeCommand ( String command )
    {
       // Uses a default timeout of 60 seconds.
       return executeCommand ( command , 60 );
    }

    /**
     * Execute Provided Command, waiting at most the given seconds
     * @param command
     * @param secs
     * @return true | false
     */
    public static boolean executeCommand ( String command, long secs )
    {
       boolean status                   = false;
       StringBuffer ebuffer             = new StringBuffer ();
       StringBuffer sbuffer             = new StringBuffer ();
       // A fresh single-thread executor per call, so the timeout applies to this command alone.
       ExecutorService executor         = Executors.newSingleThreadExecutor();
       // The task gets the command and two buffers it fills with the command's output, which are
       // logged only after it completes.
       Future<Boolean> future           = executor.submit( new ExecuteCommand(null,command,sbuffer,ebuffer)); 
       try {
           // A timeout, interruption or failure inside the task throws here, leaving status false;
           // for example, with secs 60, a command still running after 60 seconds returns false.
           status                       = future.get(secs, TimeUnit.SECONDS);
           LOGGER.info("ComandlIne output details Error buffer : "+ebuffer+"  Success Buffer : "+sbuffer);
       } catch (Exception exp) {
           LOGGER.info("Unable to Execute Command : " + command +"   cause : " + exp.getMessage());
       } finally {
           // shutdownNow interrupts the worker, so a timed-out task is not left running in this
           // executor.
           executor.shutdownNow();
       }
       return status;
    }

    /**
     * Method used to close input and output stream
     * @param is
     * @param os
     * @return true | false
     */
    public static boolean closeInputOutputStream ( InputStream is , OutputStream os ) {
        // Each stream is closed independently, so a failing input close still lets the output
        // close; the result is false if either close failed, and null arguments are skipped.
        boolean result      = true;
        if ( is != null ) {
            try {
                is.close();
            } catch ( Exception exp) {
                result = false;
                LOGGER.info("Problem while closing inputStraem details : " + exp.getMessage());
            }
        }
        if ( os != null ) {
            try {
                os.close();
            } catch ( Exception exp) {
                result = false;
                LOGGER.info("Problem while closing outputStraem details : " + exp.getMessage());
            }
        }
        return result;
    }

    /**
     * Intialize mickey for provided properties
     * @param prop
     * @return true | false
     */
    public static boolean initializeMickyLiteServer (Properties prop)
    {
       // Returns false on any exception from either initialization; the stack trace goes to
       // standard error, not to the logger.
       boolean flag = true;
       try
       {
           // With properties the install-time initialization is used, and without them the plain
           // initializeMicKey path.
           if ( prop != null)
           {
               UpdateManagerUtil.initializeForInstall(prop);
           } else {
               UpdateManagerUtil.initializeMicKey();
           }
       }
       catch (Exception e)
       {
           flag = false;
           e.printStackTrace();
       }
       return flag;
    }

    /**
     * Close Input / Output stream Reader 
     * @param reader InputStreamReader
     * @param writer OutputStreamWriter
     * @return true | false
     */
    public static boolean closeInputOutputReader ( Reader reader , Writer writer ) {
        // Same pattern as closeInputOutputStream: both closes are attempted, nulls are skipped,
        // and false means at least one close threw.
        boolean result      = true;
        if ( reader != null ) {
            try {
                reader.close();
            } catch ( Exception exp) {
                result = false;
                LOGGER.info("Problem while closing InputStreamReader, Exception details : " + exp.getMessage());
            }
        }
        if ( writer != null ) {
            try {
                writer.close();
            } catch ( Exception exp) {
                result = false;
                LOGGER.info("Problem while closing OutputStreamWriter, Exception details : " + exp.getMessage());
            }
        }
        return result;
    }

    /**
     * copy source file to target file
     * @param source
     * @param dest
     * @return true | false
     */
    public static boolean copyFile (File source , File dest)
    {
        // Any failure to open, read or write returns false and is logged; a partly written
        // destination file is not removed.
        boolean result      = true;
        InputStream is      = null;
        OutputStream os     = null;
        try {
            is          = new FileInputStream ( source );
            os          = new FileOutputStream ( dest );
            // Copies in 1024-byte chunks; an empty source produces an empty destination file.
            byte[] buffer   = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop.
            while ( ( length = is.read ( buffer ) ) > 0 ) {
                os.write ( buffer, 0, length );
            }
        } catch ( Exception exp ){
            result      = false;
            LOGGER.info("Exception in copy file, Details : " + exp.getMessage());
        } finally {
            // Runs on success and failure, so both streams are always released whichever step
            // failed.
            closeInputOutputStream(is, os);
        }
        return result;
    }

    /**
     * Copy content/files from source dir to destination dir
     * @param source
     * @param dest
     * @throws IOException 
     */
    public static void copyDirectory ( File source , File dest ) throws IOException
    {
        // Recurses into directories and hands anything else to copyFile, whose false result is
        // ignored here, so copy failures inside a tree show only in the log.
        if ( source.isDirectory() && source.exists()) {
            if (!dest.exists()) {
               dest.mkdir();
            }
            // Each child is copied under the same name into the matching destination path,
            // creating destination directories level by level as the recursion descends.
            String[] files  = source.list();
            for ( String file: files) {
               copyDirectory( new File(source,file) , new File(dest,file) );
            }
        } else {
            CommonUtil.copyFile(source, dest);
        }    
    }
        
    /**
     * Used to update table entry provided criteria for given column
     * @param tableName
     * @param column
     * @param value
     * @throws DataAccessException 
     */
    public static void updateTableEntry ( String tableName , String column , Object value  , Criteria criteria ) throws DataAccessException {
        // Sets the one column to the same value in every row matching the criteria, through the
        // persistence layer rather than raw SQL.
        UpdateQuery updateQuery     = new UpdateQueryImpl ( tableName );
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn( column, value );
        DataAccess.update( updateQuery );
    }

    /**
     * Show Input dialog box with Yes / No option 
     * @param guiMessage
     * @return true | false
     */
    public static boolean showConfirmBox ( String guiMessage ) {
        // Without a GUI no question can be asked, so the method returns true as if the user had
        // agreed.
        if ( UpdateManager.isGUI() ) {    
            // The message is rendered as HTML, so tags in guiMessage format the text instead of
            // showing literally.
            JEditorPane jEditorPane = new JEditorPane("text/html",guiMessage);
            jEditorPane.setEditable(false);//so its not editable
            jEditorPane.setBackground(new Color(238,238,238));  
            int returnedOption  = JOptionPane.showConfirmDialog(  
                                                    null,  
                                                    jEditorPane ,  
                                                    "Update Manager Information",  
                                                    JOptionPane.YES_NO_OPTION);   
            // Closing the dialog or choosing No both give false; only Yes gives true.
            return returnedOption == JOptionPane.YES_OPTION; 
        }
        return true;
    }

    /**
     * check if given product is integrated with given component
     * @param productName
     * @return true | false
     */
    public static boolean isProductIntegrated(String productName) {
        try {
            // Matches the product by exact name in ADSProducts.
            Criteria criteria   = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName , QueryConstants.EQUAL);
            List<String> tableList = new ArrayList<>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            // Builds one select over both tables joined as the persistence metadata defines,
            // filtered by the product name.
            SelectQuery selectQuery = QueryConstructor.get(tableList, criteria);
            DataObject dO   = DataAccess.get(selectQuery);
            // True only when at least one ADSProductDetails row came back for the product; a
            // product with no details rows gives false.
            return dO.containsTable("ADSProductDetails");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in checking component integrated with product : {0} --> {1}", new Object[]{productName, e});
        }
        // Reached only after an exception, which is logged with the product name; callers cannot
        // tell a failure from a product that is not integrated.
        return false;
    }

    /**
     * @param tableName
     * @param uvhPattern
     * @return get generated uvh value for give pattern
     * @throws DataAccessException 
     */
    public static Long getUVHValues(String tableName, String uvhPattern) throws DataAccessException {
        Long uvh                  = null;
        // Both pattern and table name must match exactly.
        Criteria criteria         = new Criteria(Column.getColumn("UVHValues", "PATTERN"), uvhPattern, QueryConstants.EQUAL);
        criteria                   = criteria.and(new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), tableName, QueryConstants.EQUAL));
        // Loads the matching UVHValues rows; an empty result leaves uvh null.
        DataObject dataObject       = DataAccess.get("UVHValues", criteria);
        if (!dataObject.isEmpty()) {
            // If several rows match, getRow returns one of them and the rest are ignored.
            Row row     = dataObject.getRow("UVHValues");
            uvh         = (Long) row.get("GENVALUES");
        }
        return uvh;
    }

    /**
     * compare xmls and update in model DO
     * @param persistence
     * @param oldFileUrl xml from old version
     * @param newFileUrl xml from new version
     * @param relativeFileName xml file name (without path)
     * @throws DataAccessException
     * @throws IOException 
     */
    public static void handleXmlModification(Persistence persistence, String oldFileUrl, String newFileUrl, String relativeFileName) throws DataAccessException, IOException, SAXException, MetaDataException {
        // LIKE with a leading wildcard matches any stored URL ending in the relative file name;
        // getRow returns null when no ConfFile row matches.
        Row confRow = persistence.get("ConfFile", new Criteria(Column.getColumn("ConfFile", "URL"), "*" + relativeFileName, QueryConstants.LIKE)).getRow("ConfFile");
        if (confRow != null) {
            LOGGER.log(Level.INFO, "Comparing XMLs and updating DO oldUrl: {0}, newUrl: {1}", new Object[]{oldFileUrl, newFileUrl});
            Long fieldId                        = (Long) confRow.get("FILEID");
            // The file's existing pattern-to-value map is passed to both transforms so the old and
            // new XML resolve their patterns to the same generated values and rows can be
            // compared.
            Map uvhMap              = Xml2DoConverter.getPatternVsValue(fieldId);
            DataObject oldDataObject    = Xml2DoConverter.transform(new File(oldFileUrl).toURI().toURL(), false, uvhMap);
            DataObject newDataObject    = Xml2DoConverter.transform(new File(newFileUrl).toURI().toURL(), true, uvhMap);
            // The diff turns the old file's rows into the new file's rows as a list of insert,
            // update and delete operations.
            DataObject diffDO           = oldDataObject.diff(newDataObject);
            LOGGER.log(Level.INFO, "Xml entries modification DiffDO : {0} ", new Object[]{diffDO});
            List<Long> genValues        = new ArrayList<> ();
            // Only deleted rows are inspected; their generated key values are collected so the UVH
            // mapping can be trimmed after the update.
            for (Object object : diffDO.getOperations()) {
                ActionInfo actionInfo = (ActionInfo) object;
                // 3 is the delete operation
                if (actionInfo.getOperation() == 3) {
                    LOGGER.log(Level.INFO, "ActionInfo : {0}", new Object[]{actionInfo});
                    Row row                             = actionInfo.getValue();
                    TableDefinition tableDefinition     = MetaDataUtil.getTableDefinitionByName(row.getTableName());
                    // A primary-key column counts as a generated value when it is BIGINT and has
                    // no parent column; BIGINT key columns that reference another table are
                    // skipped.
                    List<String> columnList             = tableDefinition.getPrimaryKey().getColumnList();
                    for (String columnName : columnList) {
                        // For example, a deleted row whose BIGINT key has no parent contributes
                        // that key to genValues, while a key column pointing at a parent table
                        // does not.
                        if (tableDefinition.getColumnDefinitionByName(columnName).getParentColumn() == null && 
                                "BIGINT".equalsIgnoreCase(tableDefinition.getColumnType(columnName))) {
                            genValues.add((Long) row.get(columnName));
                        }
                    }
                }
            }
            // The diff is applied before the UVH cleanup, so if the update throws, no UVHValues
            // rows are deleted.
            persistence.update(diffDO);
            LOGGER.log(Level.INFO, "Xml entries have been modified successfully for : {0}", relativeFileName.toString());
            // The IN delete runs only when something was collected, and it only touches rows of
            // this configuration file.
            if (genValues.size() > 0) {
                Criteria uvhCriteria    = new Criteria(Column.getColumn("UVHValues", "FILEID"), fieldId, QueryConstants.EQUAL);
                uvhCriteria = uvhCriteria.and(new Criteria(Column.getColumn("UVHValues", "GENVALUES"), genValues.toArray(), QueryConstants.IN));
                persistence.delete(uvhCriteria);
            }
            LOGGER.log(Level.INFO, "Deleted UVHValues : {0}", new Object[]{genValues});
        } else {
            LOGGER.log(Level.SEVERE, "Conf File entry not present for file : {0}", new Object[]{relativeFileName});
        }
    }

    /**
     * check product param (BETA_BUILD)
     * @return true if it is beta build, false else
     */
    public static boolean isBetaBuild() {
        // Defaults to false, which is also the answer when no BETA_BUILD parameter exists for the
        // product.
        boolean isBetaBuild             = false;
        String productParamsTable       = "ADSProductParams";
        String productsTable            = "ADSProducts";
        String productName              = com.calvodex.ads.fw.util.CommonUtil.getProductName();
        Criteria productCriteria        = new Criteria(Column.getColumn(productsTable, "PRODUCT_NAME"), productName, QueryConstants.EQUAL);
        Criteria paramCriteria          = new Criteria(Column.getColumn(productParamsTable, "PARAM_NAME"), "BETA_BUILD", QueryConstants.EQUAL);
        // Inner join on PRODUCT_ID so the parameter is read only for the product named by the
        // framework.
        Join join                       = new Join(productParamsTable, productsTable, new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.INNER_JOIN);
        SelectQuery selectQuery         = new SelectQueryImpl(Table.getTable(productParamsTable));
        // Selects all columns, so PARAM_VALUE is available on the rows returned.
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.addJoin(join);
        selectQuery.setCriteria(productCriteria.and(paramCriteria));
        try
        {
            DataObject dObj = DataAccess.get(selectQuery);
            if(!dObj.isEmpty())
            {
                // Only the first matching parameter row is read.
                Row row         = dObj.getFirstRow(productParamsTable);
                // Case-insensitive: "TRUE" or "true" gives true, while "yes" or "1" gives false;
                // only DataAccessException is caught, so other exceptions here reach the caller.
                String value    = row.get("PARAM_VALUE").toString();
                isBetaBuild     = value.equalsIgnoreCase("true");
            }
        }
        catch(DataAccessException e)
        {
            LOGGER.info("Exception occurred while checking Beta build " + e.getMessage());
        }
        return isBetaBuild;
    }

    /**
     * Used to get product ID of the current product
     * @return
     */
    public static Long getProductId() {
        try {
            // The product name comes from the framework's own utility class.
            String productName      = com.calvodex.ads.fw.util.CommonUtil.getProductName();
            Criteria criteria       = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName , QueryConstants.EQUAL);
            DataObject dataObject   = DataAccess.get("ADSProducts", criteria);
            // No matching product row yields null, the same as when an exception occurs.
            if (dataObject.isEmpty()) {
                return null;
            }
            // getFirstValue reads PRODUCT_ID from the first row if more than one has this name.
            return (Long) dataObject.getFirstValue("ADSProducts", "PRODUCT_ID");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting product ID ", e);
        }
        return null;
    }
    // deletion is needed only while the marker file in bin is absent
    public static boolean isStaleTableDeletionNeeded(){
        // Resolves to server.home/bin/AdsyncStaleTablePPM.txt, with the current directory standing
        // in for server.home when that property is unset.
        File file           = new File(System.getProperty("server.home",".")+File.separator+"bin"+File.separator+"AdsyncStaleTablePPM.txt");
        LOGGER.log(Level.INFO, "File"+file.getAbsolutePath()+" availability status  :"+file.exists());
        // Returns true while the file is missing; this method only checks and never creates the
        // file.
        return ! file.exists();
    }
    public static void handleStaleTableDeletion() throws Exception {
        // Multi-DC rows are removed before the ADSync rows, and an exception in either step ends
        // the run, leaving later prefixes untouched.
        LOGGER.log(Level.INFO, "going to delete stable table meta" );
        deleteMultiDcTableDetails();
        deleteADSyncTables();

    }
    // deletes TableDetails rows whose table name starts with the given prefix
    private static void deleteTableDetails(String indexCriteria) throws Exception{
        // The column is marked CHAR so the SQL generator renders the prefix as a string literal in
        // the delete statement.
        Column column = Column.getColumn("TableDetails", "TABLE_NAME");
        column.setDataType("CHAR");
        column.setType(MetaDataUtil.getJavaSQLType("CHAR"));
        DBAdapter dbAdapter                      = RelationalAPI.getInstance().getDBAdapter();
        SQLGenerator generator              = dbAdapter.getSQLGenerator();
        // Builds a single DELETE on TableDetails whose TABLE_NAME starts with the given prefix;
        // for example, "MDC_" removes a row named MDC_Users but not one named XMDC_Users.
        String sql                          = generator.getSQLForDelete("TableDetails",new Criteria(column,indexCriteria, QueryConstants.STARTS_WITH,true));
        LOGGER.log(Level.INFO, "stale table deletion sql "+sql);
        // Runs the SQL directly over JDBC, bypassing the persistence layer, and try-with-resources
        // closes the statement and connection even if the update fails.
        try(Connection connection = RelationalAPI.getInstance().getConnection();Statement stmt= connection.createStatement()){
            stmt.executeUpdate(sql);
        }
    }
    // deletes MULTI_DC_ TableDetails rows not listed in ADSADSyncMultiDCResults
    private static void deleteMultiDcResultTableDetails() throws Exception{
        ArrayList<String> resultTables=getMultiDCResultTables();
        // The list of tables to keep is read first, so rows created after that read are not in the
        // keep list.
        DeleteQuery dQuery=new DeleteQueryImpl("TableDetails");
        Column column = Column.getColumn("TableDetails", "TABLE_NAME");
        column.setDataType("CHAR");
        column.setType(MetaDataUtil.getJavaSQLType("CHAR"));
        // Deletes TableDetails rows that start with MULTI_DC_ unless their name appears in
        // ADSADSyncMultiDCResults.
        dQuery.setCriteria(new Criteria(column,"MULTI_DC_", QueryConstants.STARTS_WITH).and(column,resultTables.toArray(),QueryConstants.NOT_IN));
        DBAdapter dbAdapter                      = RelationalAPI.getInstance().getDBAdapter();
        SQLGenerator generator              = dbAdapter.getSQLGenerator();
        // The delete query is turned into dialect-specific SQL and run as raw JDBC, like
        // deleteTableDetails.
        String sql                          = generator.getSQLForDelete(dQuery);
        LOGGER.log(Level.INFO, "stale table deletion sql "+sql);
        try(Connection connection = RelationalAPI.getInstance().getConnection();Statement stmt= connection.createStatement()){
            stmt.executeUpdate(sql);
        }
    }
    private static ArrayList<String> getMultiDCResultTables() throws Exception{
        // Reads every TABLE_NAME in ADSADSyncMultiDCResults with no filter, so duplicates in that
        // table appear twice in the list.
        SelectQuery sQuery=new SelectQueryImpl(Table.getTable("ADSADSyncMultiDCResults"));
        sQuery.addSelectColumn(Column.getColumn("ADSADSyncMultiDCResults", "TABLE_NAME"));
        ArrayList<String> tables= new ArrayList<>();
        DBAdapter dbAdapter                      = RelationalAPI.getInstance().getDBAdapter();
        SQLGenerator generator              = dbAdapter.getSQLGenerator();
        // The data set and connection are closed by try-with-resources after all rows are read.
        try(Connection connection = RelationalAPI.getInstance().getConnection();DataSet dSet=RelationalAPI.getInstance().executeQuery(generator.getSQLForSelect(sQuery), connection)){
            while(dSet.next()){
                tables.add((String) dSet.getValue("TABLE_NAME"));
            }
        }
        
        return tables;
    }
    private static void deleteMultiDcTableDetails() throws Exception{
        deleteTableDetails("MultiDC_");
        deleteTableDetails("MDC_"); 
        deleteTableDetails("MultiDCResultTemp_");
        deleteMultiDcResultTableDetails();  
    }
    /**
     * Each ADSync object type names its own family of tables, so their TableDetails rows are
     * removed by a type-specific prefix.
     */
    private static void deleteADSyncTables() throws Exception{
        // This fixed prefix is deleted before the object types are read.
        deleteTableDetails("MSSQL_TEMP"); 
        SelectQuery sQuery=new SelectQueryImpl(Table.getTable("ADSADSyncObjects"));
        sQuery.addSelectColumn(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"));
        DBAdapter dbAdapter                      = RelationalAPI.getInstance().getDBAdapter();
        SQLGenerator generator              = dbAdapter.getSQLGenerator();
        String sql                          = generator.getSQLForSelect(sQuery);
        try(Connection connection = RelationalAPI.getInstance().getConnection();DataSet dSet=RelationalAPI.getInstance().executeQuery(sql, connection)){
            while(dSet.next()){
                // For an OBJECT_TYPE of "User" this deletes rows starting "User_"; each call opens
                // a second connection while this data set's connection is still open.
                deleteTableDetails(dSet.getAsString("OBJECT_TYPE")+"_");
            }
            
        } 
    }
}
