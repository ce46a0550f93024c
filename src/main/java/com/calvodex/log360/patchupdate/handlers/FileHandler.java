/*
 * Static helpers that a patch-update process uses to copy, move, delete and rename files, to
 * rewrite text and XML configuration files, and to stop a shared ES install that sits beside the
 * server home. Many file paths are built from the server.home system property when the class
 * loads. Line-based rewriting runs from handleFileContent through getResultStringByCondn, which
 * picks matching lines with compareString and rewrites them with getTextByreplaceType; both switch
 * on the ordinals of the two nested constant enums. Wrapper configuration edits go through
 * handleWrapperFilechanges and correctWrapperConfFile. XML edits load a DOM with getDocfromXml,
 * change it, then save it with writeDoc2Xml, and the CommonESActions enum holds the shutdown steps
 * that handleCommonESActions dispatches.
 */
package com.calvodex.log360.patchupdate.handlers;

import com.adventnet.tools.update.installer.PureUtils;
import com.calvodex.ads.fw.agent.installation.CreateProcessHandler;
import com.calvodex.ads.fw.agent.installation.ProcessResponse;
import com.calvodex.log360.patchupdate.util.CommonUtil;
import com.zoho.framework.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FileHandler {
    private static final Logger LOGGER = Logger.getLogger(FileHandler.class.getName());

    /**
     * Folder names under server.home/lib that cleanUpCustomerPatchFiles deletes one at a time,
     * each as a whole tree.
     */
    private static final String[] CUSTOMERPATCHFILES = {"ManageEngineLog360Client", "ManageEngineLog360Server", "DAE", "CalvoDexADSFramework", "CalvoDexADSJspClient", "CalvoDexADSFrameworkJava", "CalvoDexADSOnPremMSSP", "ManageEngineLog360MSSPClient", "ManageEngineLog360MSSPServer"};

    /**
     * Files that checkISServerFileInuse must be able to rename before it reports them free. The
     * path is built from server.home with no fallback and is fixed when the class loads.
     */
    private static final String[] STATUSFILES = {(System.getProperty("server.home") + File.separator + "logs" + File.separator + "access_log.txt")};
    /**
     * Relative path, resolved against the process working directory rather than server.home. Both
     * addElementsToPersistenceConfig and addContentToPersistenceConfig edit this file.
     */
    private static final String PERSISTENCE_CONFIG_XML = "." + File.separator + "conf" + File.separator + "Persistence" + File.separator + "persistence-configurations.xml";

    /**
     * Written after each line by handleFileContent, and used by getTextByreplaceType to put
     * inserted text on its own line.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * These constants are evaluated once, at class load, so setting server.home later does not
     * change them. Paths with a .. segment point into a folder beside server.home that holds the
     * common ES install; the others point inside server.home.
     */
    public static final String COMMON_ELASTICSEARCH_ANCHORFILE = System.getProperty("server.home", ".") + File.separator + ".." + File.separator+"elasticsearch" + File.separator + "ES" + File.separator + "temp" + File.separator + "eswrapper.anchor";
    public static final String COMMON_DAE_PROPERTIES = System.getProperty("server.home", ".") + File.separator + ".." + File.separator+"elasticsearch" + File.separator + "ES" + File.separator + "config" + File.separator + "dae.properties";
    public static final String COMMON_ELASTICEARCHFILE = System.getProperty("server.home", ".") + File.separator + ".." + File.separator+"elasticsearch" + File.separator + "ES" + File.separator + "config" + File.separator + "elasticsearch.yml";
    public static final String CUSTOMER_TEMPLATE_FILE = System.getProperty("server.home", ".") + File.separator + "conf" + File.separator +"DAE"+File.separator+ "customer-template.xml";
    public static final String TEMPLATE_FILE = System.getProperty("server.home", ".") + File.separator + "conf" + File.separator +"DAE"+File.separator+ "template.xml";
    public static final String ELASTICSEARCH_JAR = System.getProperty("server.home", ".") + File.separator +"ES"+File.separator+  "lib" + File.separator + "elasticsearch-5.6.4.jar";
    public static final String ELASTICSEARCH_JRE = System.getProperty("server.home",".") + File.separator + ".." + File.separator+"elasticsearch" + File.separator+"jre";
    public static final String COMMON_ES_JRE_BACKUP = System.getProperty("server.home",".") + File.separator + ".." + File.separator+"elasticsearch" + File.separator+"common_es_jre_backup";
    public static final String JRE_NEW = System.getProperty("server.home",".") + File.separator +"jre_new";
    public static final String COMMON_ELASTICSEARCH_WRAPPER_CONF = System.getProperty("server.home", ".") + File.separator + ".." + File.separator+"elasticsearch" + File.separator + "ES" + File.separator + "config" + File.separator + "wrapper.conf";
    public static final String ELASTICSEARCH_WRAPPER_CONF= System.getProperty("server.home",".") + File.separator + "ES" + File.separator +  "config" + File.separator + "wrapper.conf";
    public static final String DAE_WRAPPER_MANAGER_JAR = System.getProperty("server.home",".") + File.separator+"ES" + File.separator + "lib" + File.separator + "dae-wrapper-manager.jar";
    public static final String COMMON_DAE_WRAPPER_MANAGER_JAR = System.getProperty("server.home",".") + File.separator + ".." + File.separator+"elasticsearch" + File.separator + "ES" + File.separator + "lib" + File.separator + "dae-wrapper-manager.jar";
    public static final String PRODUCT_CONF_PATH = System.getProperty("server.home",".") + File.separator + "conf";
    public static final String CSP_SINGLE_EXE_CONF_PATH = System.getProperty("server.home",".") + File.separator + "single_exe" + File.separator + "csp" + File.separator + "conf";
    public static final String CONF_WEB_XML = System.getProperty("server.home") + File.separator +"conf"+File.separator+"web.xml";

    /**
     * Runs one CommonESActions step and reports success. The four file steps return void, so their
     * cases report true whatever happened on disk. Only ENSURE_WRAPPER_DOWN and
     * DELETE_ES_FROM_LOG360 report a real outcome. A null argument makes the switch throw.
     */
    public static boolean handleCommonESActions(CommonESActions actions) {
        boolean response = false;
        switch (actions) {
            case ADD_STARTUP_LOCK_FILE:
                CommonESActions.addStartupLockFile();
                response = true;
                break;
            case RENAME_ELASTICSEARCH_BAT_FILE:
                CommonESActions.renameElasticsearchBatFile();
                response = true;
                break;
            case REVERT_ELASTICSEARCH_BAT_FILE_RENAME:
                CommonESActions.revertElasticsearchBatFileRename();
                response = true;
                break;
            case DELETE_STARTUP_LOCK_FILE:
                CommonESActions.deleteStartupLockFile();
                response = true;
                break;
            case ENSURE_WRAPPER_DOWN:
                try {
                    // An IOException here can only come from closing the probe file inside
                    // ensureWrapperDown, and it is reported as false.
                    response = CommonESActions.ensureWrapperDown();
                } catch (IOException e) {
                    LOGGER.severe("IOException Exception occurred while ensuring wrapper down " + e.getMessage());
                    response = false;
                }
                break;
            case DELETE_ES_FROM_LOG360:
                // Deletes the contents of server.home/ES with deleteFiles first, then removes the
                // folder itself with FileUtils.deleteDir. The response comes only from the second
                // call.
                File folder = new File(System.getProperty("server.home") + File.separator + "ES");
                deleteFiles(folder);
                boolean result = FileUtils.deleteDir(System.getProperty("server.home") + File.separator + "ES");
                if (!result) {
                    LOGGER.severe("Exception while deleting ES folder");
                }
                response = result;
                break;
            // Reached only by a constant not listed above; response stays false.
            default:
                LOGGER.severe("Invalid Actions");
                break;
        }
        return response;
    }

    /**
     * Returns true only when the anchor file existed and was deleted. A missing file and a failed
     * delete both give false, so callers cannot tell the two apart.
     */
    public static boolean checkAndDeleteAnchorfile(){
        
        try{
            File anchorFile = new File (COMMON_ELASTICSEARCH_ANCHORFILE);
            if(!anchorFile.exists()){
                return false;
            }
            
            return anchorFile.delete();
        }
        catch(Exception e){
           LOGGER.severe("Exception while checking and deleting  "+COMMON_ELASTICSEARCH_ANCHORFILE+" "+e.getMessage());
        }
        return false;
    }
    /**
     * Returns an empty Properties when the file is missing or unreadable, because fileToProperties
     * absorbs those cases. Null comes back only if something throws here, for example a null
     * fileLocation, which makes the File constructor throw.
     */
    public static Properties getDAEProperties(String fileLocation)
    {
        try {
            return FileHandler.fileToProperties(new File (fileLocation));
        }
        catch(Exception e){
            LOGGER.severe("Exception while getting DAE properties "+e.getMessage());
        }
        return null;
    }

    /**
     * The ordinal of each constant is the replaceType number that getTextByreplaceType reads, from
     * REPLACE_LINE at 0 to REMOVE_LINE at 4. Reordering or inserting constants changes which
     * rewrite callers get.
     */
    public enum REPLACE_TYPE_CONSTANTS {
        REPLACE_LINE,
        REPLACE_GIVEN_SUBSTRING,
        ADD_BEFORE_MATCH,
        ADD_AFTER_MATCH,
        REMOVE_LINE
    }

    /**
     * Each ordinal matches a case in compareString, from 0 for EQUALS to 13 for
     * CONTAINS_IGNORE_CASE_REVERSE. The REVERSE forms swap the operands, so the line is tested
     * against the pattern. Adding 100 to an ordinal negates the test: 104 means the line does not
     * contain the pattern.
     */
    public enum COMPARE_TYPE_CONSTANTS {
        EQUALS,
        EQUALS_IGNORE_CASE,
        STARTS_WITH,
        ENDS_WITH,
        CONTAINS,
        STARTS_WITH_IGNORE_CASE,
        ENDS_WITH_IGNORE_CASE,
        CONTAINS_IGNORE_CASE,
        STARTS_WITH_REVERSE,
        ENDS_WITH_REVERSE,
        CONTAINS_REVERSE,
        STARTS_WITH_IGNORE_CASE_REVERSE,
        ENDS_WITH_IGNORE_CASE_REVERSE,
        CONTAINS_IGNORE_CASE_REVERSE

    }

    /**
     * Returns true as soon as one status file cannot be renamed. A file that can be renamed is
     * left under its timestamped name, because checkIsFileMovable does not rename it back.
     */
    public static boolean checkISServerFileInuse() {
        for (int index = 0; index < STATUSFILES.length; index++) {
            if (!checkIsFileMovable(STATUSFILES[index])) {
                LOGGER.info(STATUSFILES[index] + " :  File is in Use");
                return true;
            }
        }
        return false;
    }

    /**
     * Renames the file to a sibling with a timestamp in its name and judges the result by which
     * files exist afterwards, not by the value renameTo returns. A missing file counts as movable.
     */
    private static boolean checkIsFileMovable(String filePath) {

        File source = new File(filePath);
        if (!source.exists()) {
            LOGGER.info("File Not Found : " + source.getAbsolutePath());
            return true;
        }
        File temp = new File(getTempFilePath(source.getAbsolutePath()));

        source.renameTo(temp);
        if (temp.exists() && !source.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Inserts an underscore and the current time in milliseconds before the extension, so
     * /srv/logs/access_log.txt becomes /srv/logs/access_log_<millis>.txt. When there is no
     * extension, or the path ends in a dot, nothing follows the timestamp, so file. becomes
     * file_<millis>.
     */
    public static String getTempFilePath(String absolutePath) {
        String extension = getFileExtension(absolutePath);
        String fileName = getFileNamewithoutExtension(absolutePath);
        return fileName + "_" + System.currentTimeMillis() + (extension.trim().equals("") ? "" : "." + extension);
    }

    /*
     * Extract the file extension from the file path.
     *
     * @return String value of the file extension
     */
    public static String getFileExtension(String absolutePath) {
        // substring(index + 1) skips the dot itself, so archive.tar.gz yields gz.
        int index = indexOfExtension(absolutePath);
        return index == -1 ? "" : absolutePath.substring(index + 1);
    }


    /**
     * Cuts at the last dot of the final path segment. With / as the separator, /srv/app/run.sh
     * gives /srv/app/run, while /srv/app.d/run stays whole.
     */
    public static String getFileNamewithoutExtension(String fileNameInput) {
        int index = indexOfExtension(fileNameInput);
        return index == -1 ? fileNameInput : fileNameInput.substring(0, index);
    }

    /**
     * Returns the index of the last dot, or -1 when the input is null, has no dot, or has its last
     * dot before the last separator, where the dot belongs to a folder name. Only File.separator
     * counts as a separator, so on a platform that uses backslash, a forward slash does not end a
     * segment.
     */
    public static int indexOfExtension(String filename) {
        if (filename == null) {
            return -1;
        }
        int extensionPos = filename.lastIndexOf('.');
        int lastSeparator = filename.lastIndexOf(File.separator);
        return lastSeparator > extensionPos ? -1 : extensionPos;
    }

    /**
     * Copies in 1024-byte chunks, creating or overwriting dest; read returns -1 at end of stream,
     * which ends the loop. Any exception, such as a missing source or a missing parent folder for
     * dest, gives false. Both streams are closed either way.
     */
    public static boolean copyFile(File source, File dest) {

        boolean result = true;
        InputStream input = null;
        OutputStream output = null;

        try {

            input = new FileInputStream(source);
            output = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
        } catch (Exception exp) {
            result = false;
            LOGGER.info("Exception in copy file, Details : " + exp.getMessage());
        } finally {
            CommonUtil.closeInputOutputStream(input, output);
        }
        return result;
    }

    /*
     * Copy the source directory to destination directory.
     *
     * @param source static File var specifies the directory or file to copy.
     *
     * @param dest static File var specifies the destination directory or file.
     */
    public static void copyDirectory(File source, File dest) throws IOException {

        // Walks the tree by recursion. mkdir creates one level only, so the parent of dest must
        // already exist. Anything that is not an existing directory, including a missing source,
        // goes to copyFile, and its false result is ignored here.
        if (source.isDirectory() && source.exists()) {
            if (!dest.exists()) {
                dest.mkdir();
            }
            String files[] = source.list();
            for (String file : files) {
                File newSource = new File(source, (file));
                File newDest = new File(dest, (file));
                copyDirectory(newSource, newDest);
            }
        } else {
            copyFile(source, dest);
        }
    }

    /**
     * True means the file existed when checked, not that it was deleted, because the result of
     * deleteIndividualFile is not used. A missing file gives false.
     */
    public static boolean deleteFile(File file) {
        boolean result = true;
        if (file.exists()) {
            LOGGER.info("Removing Unwanted File ::: " + file.getAbsolutePath());
            deleteIndividualFile(file);
            return true;
        } else {
            LOGGER.info("File Not Exists ::: " + file.getAbsolutePath());
            result = false;
        }
        return result;
    }

    /**
     * File.delete reports an ordinary failure through its return value, which is not read here, so
     * this method returns false only when delete throws.
     */
    private static boolean deleteIndividualFile(File file) {
        boolean result = true;
        try {
            file.delete();
        } catch (Exception exp) {
            LOGGER.info("Delete File throws following exception.");
            exp.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * The recursive call sits left of &&, so every path is processed even after an earlier one
     * fails. The result is true only if every call returned true.
     */
    public static boolean deleteFiles(ArrayList<String> files) {
        boolean result = true;
        for (String file : files) {
            result = deleteFiles(new File(file)) && result;
        }
        return result;
    }

    public static boolean deleteFiles(File file) {
        boolean result = true;
        // Children are deleted before the directory itself, because a directory can only be
        // removed once it is empty.
        if (file.isDirectory()) {

            File[] files = file.listFiles();
            for (File slcFile : files) {

                // The recursive call runs first and only its outcome is tested, so one failed
                // child does not stop the remaining children from being deleted.
                result = !deleteFiles(slcFile) ? false : result;
            }
            // The directory's own delete result does not affect the returned value.
            deleteIndividualFile(file);
        } else {
            result = !deleteIndividualFile(file) ? false : result;
        }
        return result;
    }

    /**
     * Throws IOException when source is not an existing directory or when destination already
     * exists. Any failure of the move itself is wrapped in a plain Exception whose message names
     * both paths and which keeps the cause.
     */
    public static void renameFolder(String source, String destination) throws Exception {
        File sourceFolder = new File(source);
        File destinationFolder = new File(destination);
        //check if destination folder is exists or not
        //if yes, throw and exception
        if (sourceFolder.exists() && sourceFolder.isDirectory()) {
            if (destinationFolder.exists()) {
                throw new IOException("destination folder: [" + destinationFolder + "], already exist");
            } else {
                //destination folder is not exists, rename it
                try {
                    // Files.move with no options refuses an existing target, a case the check
                    // above already rules out.
                    java.nio.file.Files.move(sourceFolder.toPath(), destinationFolder.toPath());
                    LOGGER.info("renaming done from : " + source + " to " + destination);
                } catch (Exception e) {
                    String msg = "renaming failed from : " + source + " to " + destination + ", reason: " + e.getMessage();
                    throw new Exception(msg, e);
                }
            }
        } else {
            throw new IOException("source folder: [" + source + "], doesn't exist");
        }
    }

    /**
     * Walks filesLocation depth-first and moves every regular file into destn under its bare name,
     * which flattens the folder structure: two files named a.txt in different subfolders both
     * target destn/a.txt. A non-null addOnly takes precedence over skipFile, and when both are
     * null every file is moved.
     */
    public static void moveFilesbasedOnFilter(File filesLocation, String destn, List<String> skipFile, List<String> addOnly) {

        String backupDir = destn + "" + File.separator;
        if (filesLocation.isDirectory()) {
            File[] file = filesLocation.listFiles();

            for (int i = 0; i < file.length; i++) {

                // Any entry named conf below the starting point is skipped together with its whole
                // subtree, at every depth. The starting point itself is not checked.
                if (!file[i].getName().equals("conf")) {
                    moveFilesbasedOnFilter(file[i], destn, skipFile, addOnly);
                }
            }
        } else {

            String source = filesLocation.getPath();
            String sourceName = filesLocation.getName();
            String destination = backupDir + sourceName;
            // For example, addOnly [x.jar] moves only files named x.jar. With addOnly null and
            // skipFile [x.jar], every file except x.jar moves.
            if (addOnly != null) {
                if (addOnly.contains(sourceName)) {
                    LOGGER.info("Calling moveFiles:::" + source + destination);
                    FileHandler.moveFile(source, destination);
                } else {
                    LOGGER.info("Skiping unwanted File : " + source);
                }
            } else {
                if (skipFile != null) {
                    if (!skipFile.contains(sourceName)) {

                        LOGGER.info("Calling moveFiles:::" + source + destination);
                        FileHandler.moveFile(source, destination);
                    } else {
                        LOGGER.info("Skiping unwanted File : " + source);
                    }
                } else {
                    LOGGER.info("Calling moveFiles:::" + source + destination);
                    FileHandler.moveFile(source, destination);
                }
            }
            LOGGER.fine("File ReplaceMent Process Completed for : " + source);
        }
        LOGGER.fine("Exiting from moveFiles ");
    }

    public static String moveFile(String source, String destination) {
        // Returns whatever PureUtils.moveFile returns, unchanged.
        return PureUtils.moveFile(source, destination);
    }

    public static Properties fileToProperties(String file) {
        return fileToProperties(new File(file));
    }

    /**
     * Never returns null. A missing file gives an empty Properties, and a load failure gives an
     * empty or partly filled one; either failure is only logged or printed.
     */
    public static Properties fileToProperties(File file) {
        Properties properties = new Properties();
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                properties.load(fis);
            } catch (Exception exp) {
                exp.printStackTrace();
            } finally {
                CommonUtil.closeInputOutputStream(fis, null);
            }
        } else {
            LOGGER.info("File not exists : " + file.getAbsolutePath());
        }
        return properties;
    }

    /**
     * Writes only into a file that already exists. store replaces the whole content, so the old
     * file's comments and key order are lost and a date comment is written at the top. Returns the
     * same properties object it was given.
     */
    public static Properties propertiesToFile(Properties properties, File file) {
        if (file.exists()) {
            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream(file);
                properties.store(fout, null);
            } catch (Exception exp) {
                exp.printStackTrace();
            } finally {
                CommonUtil.closeInputOutputStream(null, fout);
            }
        } else {
            LOGGER.info("File not exists : " + file.getAbsolutePath());
        }
        return properties;
    }

    public static void cleanUpCustomerPatchFiles() {
        // Each name is resolved under server.home/lib and removed as a tree. A missing entry just
        // fails its delete without an error, and an exception for one name does not stop the next.
        String location = System.getProperty("server.home") + File.separator + "lib" + File.separator;
        for (String patch : CUSTOMERPATCHFILES) {
            try {
                FileHandler.deleteFiles(new File(location + patch));
            } catch (Exception e) {
                LOGGER.info("Exception in deleting Patch folder::" + patch);
            }
        }
    }

    /**
     * The features must be set on the factory before newDocumentBuilder, because a builder takes
     * the factory settings at creation. parse(String) takes a URI string, and callers pass a file
     * path that resolves as one.
     */
    public static Document getDocfromXml(String fileName) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // external entities are not needed for the local configuration files
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        return docBuilder.parse(fileName);
    }

    /**
     * Reads the whole file into memory, rewrites it line by line, then writes it back with \n line
     * endings. Matching is a prefix test on the trimmed line, so key path also matches path.data.
     * With removeEntries, every line starting with key or with value is dropped. Otherwise each
     * matching line becomes key: value, and the pair is appended if no line matched. skipifPresent
     * makes the first match return false without writing anything.
     */
    public static boolean elasticSearchYMLChanger(String key, String value, String elasticYmlFilePath, boolean skipifPresent, boolean removeEntries) {
        boolean result = false;
        BufferedReader buffReader = null;
        FileWriter writer = null;
        try {
            FileReader reader = new FileReader(elasticYmlFilePath);
            buffReader = new BufferedReader(reader);
            String line;
            boolean found = false;
            StringBuilder content = new StringBuilder();
            while ((line = buffReader.readLine()) != null) {
                // Example with both flags false and key a, value 1: the lines a: 0 and b: 2 become
                // a: 1 and b: 2. The line b: 2 alone becomes b: 2 followed by an appended a: 1.
                if (removeEntries && (line.trim().startsWith(key)  ||line.trim().startsWith(value))) {
                    found = true;
                } else if (line.trim().startsWith(key)) {
                    if (skipifPresent) {
                        return result;
                    }
                    found = true;
                    content.append(key + ": " + value).append("\n");
                } else {
                    content.append(line).append("\n");
                }
            }
            if (!found && !removeEntries) {
                content.append(key + ": " + value).append("\n");
            }
            // The reader is closed before the FileWriter opens the same path and truncates it. The
            // finally block may close both again, which has no effect on streams that are already
            // closed.
            buffReader.close();
            writer = new FileWriter(elasticYmlFilePath);
            writer.write(content.toString());
            writer.close();
            result = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (buffReader != null) {
                try {
                    buffReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Serialises the whole DOM into fileName, replacing its content, with indentation turned on.
     */
    public static void writeDoc2Xml(Document doc, String fileName) throws TransformerException {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(new File(fileName));
        transformer.transform(source, result);
    }

    /**
     * Edits the persistence configuration found relative to the working directory; see
     * PERSISTENCE_CONFIG_XML.
     */
    public static void addElementsToPersistenceConfig(String parentTagName, String checkAttributeName, String checkAttributeValue, String createElementName, String createElementCheckAttributeName, String createElementCheckAttributeValue, HashMap<String, String> attributeMap) {
        addElementToXML(PERSISTENCE_CONFIG_XML, parentTagName, checkAttributeName, checkAttributeValue, createElementName, createElementCheckAttributeName, createElementCheckAttributeValue, attributeMap);
    }

    /*
     * @param filename - file name with the location
     * @param parentTagName - Name of the tag that encloses the element we are adding
     * @param checkAttributeName The attribute name of the parent element based on which we do the check
     * @param checkAttributeValue the attribute of the parent element for which we want to add child element
     * @param createElementName name of the child element
     * @param createElementCheckAttributeName attribute of the element we are checking for duplicates
     * @param createElementCheckAttributeValue value of the attribute of the element we are checking for duplicates
     * @param attributeMap all the attributes that needs to added to the new child element
     */
    public static void addElementToXML(String fileName, String parentTagName, String checkAttributeName, String checkAttributeValue, String createElementName, String createElementCheckAttributeName, String createElementCheckAttributeValue, HashMap<String, String> attributeMap) {
        // When parsing succeeds, the file is rewritten even if no element was added. Parse and
        // write errors are printed and not rethrown, so callers get no signal of failure.
        try {
            Document doc = FileHandler.getDocfromXml(fileName);
            NodeList context = doc.getElementsByTagName(parentTagName);
            boolean elementExists = false;

            for (int outerIndex = 0; outerIndex < context.getLength(); outerIndex++) {

                Node node = context.item(outerIndex);
                NamedNodeMap attr = node.getAttributes();
                Node nodeAttr = attr.getNamedItem(checkAttributeName);

                // A parent qualifies when its check attribute equals checkAttributeValue, ignoring
                // case. It also qualifies when the document has exactly one such parent and both
                // the check name and value are empty strings, which lets a single unnamed parent
                // be targeted.
                if ((nodeAttr != null && nodeAttr.getTextContent().equalsIgnoreCase(checkAttributeValue)) || (context.getLength() == 1 && "".equalsIgnoreCase(checkAttributeName) && "".equalsIgnoreCase(checkAttributeValue))) {

                    // getElementsByTagName searches all descendants, so a duplicate nested deeper
                    // inside the parent also counts.
                    NodeList checkElement = ((Element) node).getElementsByTagName(createElementName);

                    for (int innerIndex = 0; innerIndex < checkElement.getLength(); innerIndex++) {
                        Node nodeCheck = checkElement.item(innerIndex);
                        NamedNodeMap attrCheck = nodeCheck.getAttributes();
                        Node nodeAttrCheck = attrCheck.getNamedItem(createElementCheckAttributeName);
                        if ((nodeAttrCheck != null) && (nodeAttrCheck.getTextContent().equalsIgnoreCase(createElementCheckAttributeValue))) {
                            elementExists = true;
                            break;
                        }

                    }
                    if (!elementExists) {
                        Element addElement = doc.createElement(createElementName);
                        // Attributes are set in HashMap iteration order. The new element has no
                        // text and goes after the parent's existing children.
                        for (Map.Entry entry : attributeMap.entrySet()) {
                            addElement.setAttribute((String) entry.getKey(), attributeMap.get(entry.getKey()));
                        }

                        //append the new element to the parent
                        Element contextElement = (Element) node;
                        contextElement.appendChild(addElement);

                    } else {
                        LOGGER.info("Element exists : " + createElementName + "check name : " + createElementCheckAttributeName + "& check value : " + createElementCheckAttributeValue);
                    }
                }
            }
            FileHandler.writeDoc2Xml(doc, fileName);
            LOGGER.info("Added element " + createElementName + " to server.xml");
        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();
        } catch (TransformerException tfe) {
            tfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (SAXException sae) {
            sae.printStackTrace();
        }
    }

    /**
     * Reads every line, rewrites each one through getResultStringByCondn, drops lines that come
     * back null, and writes the rest back followed by LINE_SEPARATOR. The status is false only
     * when dest is null, missing or not a regular file. A failure while reading happens before the
     * FileWriter opens, so in that case the file keeps its old content.
     */
    public static boolean handleFileContent(
            File dest, HashMap<String, String> wordsList, int compType, int replaceType) {

        boolean status = true;

        if (dest != null && dest.exists() && dest.isFile()) {
            BufferedReader reader = null;
            FileWriter writer = null;
            ArrayList<String> filecontent = new ArrayList<String>();

            try {

                String temp = null;
                String result = null;
                reader = new BufferedReader(new FileReader(dest));

                while ((temp = reader.readLine()) != null) {

                    result = getResultStringByCondn(wordsList, temp, compType, replaceType);
                    if (result != null) {
                        filecontent.add(result);
                    }
                }

                // Opening the FileWriter truncates the file, so the whole new content must already
                // be held in filecontent.
                writer = new FileWriter(dest);
                for (String params : filecontent) {
                    writer.write(params + FileHandler.LINE_SEPARATOR);
                }

                writer.flush();

            } catch (Exception exp) {
                exp.printStackTrace();
            } finally {
                FileHandler.closeInputOutputReader(reader, writer);
            }
        } else {
            status = false;
            LOGGER.info("Invalid file selection found : " + dest);
        }

        return status;
    }

    /**
     * Each key is tested, in HashMap iteration order, against the current text, which earlier
     * matches may already have changed. Once a REMOVE_LINE match turns the text to null, the null
     * check skips all later keys, and null is returned so the line is dropped. Example: line
     * port=80 with key 80, value 8080, compType 4 and replaceType 1 gives port=8080.
     */
    private static String getResultStringByCondn(HashMap<String, String> wordsList, String fileText, int compType, int replaceType) {

        Set<String> keys = wordsList.keySet();
        for (String condnContent : keys) {
            LOGGER.log(Level.INFO, " FileText :: " + fileText + " CondnContent :: " + condnContent);
            if (fileText != null && compareString(fileText, condnContent, compType)) {

                fileText = getTextByreplaceType(fileText, wordsList.get(condnContent), condnContent, replaceType);
            }
        }
        return fileText;
    }

    /**
     * For 100 to 199, the remainder selects the test and the result is negated: 102 returns true
     * when firstString does not start with secondString, and 150, which has no case for 50,
     * returns true. Values of 14 to 99, 200 and above, and negatives give false. In this class,
     * firstString is the file line and secondString the pattern.
     */
    public static boolean compareString(String firstString, String secondString, Integer condn) {

        boolean result = false;
        boolean flag = false;
        if (condn / 100 == 1) {
            flag = true;
            condn = condn % 100;
        }
        switch (condn) {
            case 0:
                result = firstString.equals(secondString);
                break;
            case 1:
                result = firstString.equalsIgnoreCase(secondString);
                break;
            case 2:
                result = firstString.startsWith(secondString);
                break;
            case 3:
                result = firstString.endsWith(secondString);
                break;
            case 4:
                result = firstString.contains(secondString);
                break;
            case 5:
                result = firstString.toLowerCase().startsWith(secondString.toLowerCase());
                break;
            case 6:
                result = firstString.toLowerCase().endsWith(secondString.toLowerCase());
                break;
            case 7:
                result = firstString.toLowerCase().contains(secondString.toLowerCase());
                break;
            case 8:
                // From here on the operands are swapped, testing whether the pattern starts with,
                // ends with or contains the line.
                result = secondString.startsWith(firstString);
                break;
            case 9:
                result = secondString.endsWith(firstString);
                break;
            case 10:
                result = secondString.contains(firstString);
                break;
            case 11:
                result = secondString.toLowerCase().startsWith(firstString.toLowerCase());
                break;
            case 12:
                result = secondString.toLowerCase().endsWith(firstString.toLowerCase());
                break;
            case 13:
                result = secondString.toLowerCase().contains(firstString.toLowerCase());
                break;
            default:
                result = false;
                break;
        }
        if (flag) {
            result = !result;
        }
        return result;
    }

    /**
     * Maps a replaceType ordinal to the new text for a matched line. 0 replaces the line with the
     * value, 1 replaces every occurrence of the key with the value, 2 and 3 put the value on its
     * own line before or after the matched line, and 4 returns null so the caller drops the line.
     * Any other number leaves the line as it was.
     */
    private static String getTextByreplaceType(String fileText, String condnValue, String condnKey, int replaceType) {

        String result = null;
        switch (replaceType) {
            case 0:
                result = condnValue;
                break;
            case 1:
                result = fileText.replace(condnKey, condnValue);
                break;
            case 2:
                // The inserted separator makes one list entry hold two lines, which
                // handleFileContent writes out together.
                result = condnValue + FileHandler.LINE_SEPARATOR + fileText;
                break;
            case 3:
                result = fileText + FileHandler.LINE_SEPARATOR + condnValue;
                break;
            case 4:
                result = null;
                break;
            default:
                result = fileText;
                break;
        }
        return result;
    }

    /**
     * Closes whichever of the two is non-null, each in its own try, so a failure closing the
     * reader still lets the writer close. Returns false if either close threw.
     */
    public static boolean closeInputOutputReader(Reader reader, Writer writer) {

        boolean result = true;

        if (reader != null) {

            try {
                reader.close();
            } catch (Exception exp) {
                result = false;
                LOGGER.info("Problem while closing InputStreamReader, Exception details : " + exp.getMessage());
            }
        }

        if (writer != null) {

            try {
                writer.close();
            } catch (Exception exp) {
                result = false;
                LOGGER.info("Problem while closing OutputStreamWriter, Exception details : " + exp.getMessage());
            }
        }

        return result;
    }

    /**
     * removeType is passed on as the replaceType ordinal, so it can select any rewrite, not only
     * removal.
     */
    public static void addContentToPersistenceConfig(HashMap<String, String> textToBeChanged, int compType, int removeType) {
        FileHandler.handleFileContent(new File(PERSISTENCE_CONFIG_XML), textToBeChanged, compType, removeType);
    }

    /**
     * Drops every line that contains removeLineContaining, case-sensitively; the map value is
     * never used for REMOVE_LINE. An empty string is contained in every line and would remove them
     * all.
     */
    public static void removeFileContent(String filePath, String removeLineContaining) {

        LOGGER.info("Remove File Content Called for File :: " + filePath + " for Following String : " + removeLineContaining);
        HashMap<String, String> removalMap = new HashMap<String, String>();
        removalMap.put(removeLineContaining, "");
        FileHandler.handleFileContent(new File(filePath), removalMap, COMPARE_TYPE_CONSTANTS.CONTAINS.ordinal(), REPLACE_TYPE_CONSTANTS.REMOVE_LINE.ordinal());
    }

    /**
     * Applies the same line removal as removeFileContent to server.home/conf/wrapper.conf, with
     * one map key per argument; duplicate arguments collapse into one key.
     */
    public static void removeWrapperFileContent(String... removeLineContaining) {

        String filePath;
        LOGGER.info("Wrapper file removal Called for Following String : ");
        filePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "wrapper.conf";
        HashMap<String, String> removalMap = new HashMap<String, String>();
        for (String content : removeLineContaining) {
            removalMap.put(content, "");
            LOGGER.info(content);
        }
        FileHandler.handleFileContent(new File(filePath), removalMap, COMPARE_TYPE_CONSTANTS.CONTAINS.ordinal(), REPLACE_TYPE_CONSTANTS.REMOVE_LINE.ordinal());
    }

    /**
     * Changed keys are rewritten first and new keys are appended afterwards, each in a separate
     * read or write of wrapper.conf. compType affects only the changed keys: true matches a map
     * key against a line's key, and false checks whether a map key contains the line's value.
     */
    public static void handleWrapperFilechanges(HashMap<String, String> changeKeyList, HashMap<String, String> newKeyList, boolean compType) {

        String filePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "wrapper.conf";
        if (changeKeyList != null) {
            correctWrapperConfFile(filePath, changeKeyList, false, compType);
        }
        if (newKeyList != null) {
            correctWrapperConfFile(filePath, newKeyList, true, false);
        }

    }
    
    /**
     * Finds the highest N among trimmed lines that start with wrapper.java.additional, then
     * appends each param under the next numbers. Example: existing indexes 1 and 7 with params [a,
     * b] add wrapper.java.additional.8=a and wrapper.java.additional.9=b. Lines commented out with
     * # do not start with the prefix and are ignored.
     */
    public static void addAdditionalWrapperParams(List<String> params)
    {
        try
        {
            String wrapperFilePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "wrapper.conf";
            File wrapperFile = new File(wrapperFilePath);
            if(wrapperFile.exists())
            {
                int lastIndex = 0;
                // A null encoding makes readLines use the platform default charset.
                List<String> wrapperData = org.apache.commons.io.FileUtils.readLines(wrapperFile,(String)null);
                for(int i =0;i<wrapperData.size();i++)
                {
                    String line = wrapperData.get(i);
                    if(line != null && !line.equals(""))
                    {
                        if(line.trim().startsWith("wrapper.java.additional"))
                        {
                            String key = line.split("=")[0];
                            // The number is read after the last dot of the part before the first
                            // =. A key whose suffix is not numeric throws NumberFormatException,
                            // which the outer catch logs, and then nothing is added.
                            int currIndex = Integer.parseInt(key.substring(key.lastIndexOf(".")+1));
                            lastIndex = (currIndex>lastIndex) ? currIndex : lastIndex;

                        }
                    }
                }
                // The keys go into a HashMap, so correctWrapperConfFile appends them in the map's
                // iteration order rather than in index order.
                HashMap<String, String> additionalData = new HashMap<String, String>();
                for (int i = 0; i < params.size(); i++) {
                    int index = lastIndex+i+1;
                    String key = "wrapper.java.additional."+index;
                    additionalData.put(key,params.get(i));
                }
                FileHandler.handleWrapperFilechanges(null,additionalData,false);
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.INFO," Exception while adding additional wrapper params :: ", e);

        }
    }
    /**
     * For new keys, the content starts with a line separator and is appended, so the last existing
     * line is never joined to the first new one. For changed keys, the buffer holds the whole file
     * and replaces it. The method returns false when the file is missing or none of its content
     * could be loaded for changed keys, and true otherwise.
     */
    private static boolean correctWrapperConfFile(String filePath, HashMap<String, String> keyValueMap, boolean isNewKey, boolean compType) {

        File wrapperFile = new File(filePath);
        if (!wrapperFile.exists()) {
            LOGGER.log(Level.INFO, "File Path Does not Exist");
            return false;
        }
        StringBuilder buffer = new StringBuilder();

        if (!isNewKey) {
            checkAndloadBuffer(wrapperFile, buffer, keyValueMap, isNewKey, compType);
            // An empty buffer also results from an empty file, and in that case nothing is
            // written.
            if (buffer.length() == 0) {
                return false;
            }
        } else {
            String lineSeparator = System.getProperty("line.separator");
            buffer.append(lineSeparator);
            for (Map.Entry<String, String> entry : keyValueMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                buffer.append(key).append("=").append(value).append(lineSeparator);

            }
        }
        // isNewKey doubles as the append flag: new keys are appended to the file, while changed
        // content overwrites it.
        FileHandler.writeStringContentInFile(wrapperFile, buffer.toString(), isNewKey);
        return true;
    }

    /**
     * Copies the file into buffer with each line ending in the platform separator, and rewrites
     * lines whose key or value matches an entry; the first matching entry wins. On any exception
     * the buffer is emptied, so correctWrapperConfFile writes nothing.
     */
    private static void checkAndloadBuffer(File wrapperFile, StringBuilder buffer, HashMap<String, String> changeKeyList, boolean isNewKey, boolean compType) {

        BufferedReader br = null;
        try {

            String lineSeparator = System.getProperty("line.separator");
            br = new BufferedReader(new FileReader(wrapperFile));
            String line = null;
            while ((line = br.readLine()) != null) {

                boolean isRequiredKeyFound = false;
                // split drops trailing empty strings, so a line such as a= yields one part and is
                // copied unchanged. A value that holds another = is cut at it: for a=b=c, only b
                // is compared.
                String[] keyPair = line.split("=");
                if (!line.startsWith("=") && keyPair.length > 1) {

                    for (Map.Entry<String, String> entry : changeKeyList.entrySet()) {

                        String existingvalue = entry.getKey();
                        String newvalue = entry.getValue();
                        // Example with compType false: the entry -Xmx512m mapped to -Xmx1024m
                        // turns the line wrapper.java.additional.3=-Xmx512m into
                        // wrapper.java.additional.3=-Xmx1024m. Because contains is used, a line
                        // whose value is only 512m would match as well.
                        if ((compType && existingvalue.equals(keyPair[0]))
                                || (!compType && existingvalue.contains(keyPair[1]))) {

                            LOGGER.info("KeySet found in wrapper file : " + existingvalue + "    line : " + line);
                            buffer.append(keyPair[0]).append("=").append(newvalue).append(lineSeparator);
                            isRequiredKeyFound = true;
                            break;
                        }
                    }
                    if (!isRequiredKeyFound) {
                        buffer.append(line).append(lineSeparator);
                    }
                } else {
                    buffer.append(line).append(lineSeparator);
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            buffer.setLength(0);
        } finally {
            FileHandler.closeInputOutputReader(br, null);
        }
    }

    /**
     * flag true appends to the file, and false replaces its content.
     */
    public static boolean writeStringContentInFile(File file, String content, boolean flag) {

        FileWriter writer = null;
        try {
            writer = new FileWriter(file, flag);
            writer.write(content);
            writer.flush();
        } catch (Exception exp) {
            exp.printStackTrace();
            return true;
        } finally {
            FileHandler.closeInputOutputReader(null, writer);
        }
        return true;

    }

    /**
     * Uses File.renameTo, which reports failure as false. Returns true only when the source
     * existed and the rename succeeded.
     */
    public static boolean renameFile(String source, String destination) {
        try {
            File sourceFile = new File(source);
            LOGGER.info("Renaming " + sourceFile.getAbsolutePath() + " to " + destination);
            if (sourceFile.exists()) {
                if (sourceFile.renameTo(new File(destination))) {
                    LOGGER.info("Renaming done");
                    return true;
                } else {
                    LOGGER.severe("Renaming Failed");
                }
            } else {
                LOGGER.info(sourceFile.getAbsolutePath() + " File doesn't exist");
            }
        } catch (Exception e) {
            LOGGER.severe("Renaming Failed .Excepiton " + e.getMessage());
        }
        return false;
    }

    /**
     * Each constant names one step that handleCommonESActions dispatches to the matching static
     * method below. The static paths all point into the common ES folder beside server.home.
     */
    public enum CommonESActions {

        ADD_STARTUP_LOCK_FILE,
        RENAME_ELASTICSEARCH_BAT_FILE,
        REVERT_ELASTICSEARCH_BAT_FILE_RENAME,
        DELETE_STARTUP_LOCK_FILE,
        ENSURE_WRAPPER_DOWN,
        DELETE_ES_FROM_LOG360;
        private static final String STARTUP_LOCK_FILE = System.getProperty("server.home", ".") + File.separator +".." + File.separator+ "elasticsearch" + File.separator + "ES" + File.separator + "temp" + File.separator + "startup.lock";
        private static final String COMMONES_ELASTICSEARCH_BAT_FILE = System.getProperty("server.home", ".") + File.separator + ".." + File.separator + "elasticsearch" + File.separator + "ES" + File.separator + "bin" + File.separator + "elasticsearch.in.bat";
        private static final String COMMONES_ELASTICSEARCH_BACKUP_BAT_FILE = System.getProperty("server.home", ".") + File.separator + ".." + File.separator + "elasticsearch" + File.separator + "ES" + File.separator + "bin" + File.separator + "elasticsearch.in.bat_backup";
        private static final String ELASTICSEARCH_FOLDER = System.getProperty("server.home", ".") + File.separator + ".." + File.separator + "elasticsearch" + File.separator + "ES";

        /**
         * Creates the lock file only if it is absent. createNewFile also throws IOException when
         * the temp folder does not exist, and that is only logged.
         */
        public static void addStartupLockFile() {
            try {

                File startupLockFile = new File(STARTUP_LOCK_FILE);
                LOGGER.info("Startup Lockfile location " + startupLockFile.getAbsolutePath());
                if (!startupLockFile.exists()) {
                    startupLockFile.createNewFile();
                    LOGGER.info("Startup Lockfile created " + startupLockFile.getAbsolutePath());
                }
            } catch (IOException e) {
                LOGGER.info("Startup Lockfile creation Failed " + e.getMessage());
            }
        }

        /**
         * Undoes the first two steps of shutdownCommonES in reverse order: restores the .bat file
         * name and removes the lock file.
         */
        public static void revertChangesForShutdown()
        {
            handleCommonESActions(REVERT_ELASTICSEARCH_BAT_FILE_RENAME);
            handleCommonESActions(DELETE_STARTUP_LOCK_FILE);
        }
        public static void shutdownCommonES() {
            shutdownCommonES(false);
        }

        /**
         * Steps in order: create the lock file, rename the .bat file to its backup name, delete
         * the anchor file, find the PID listening on the configured port and kill it, then
         * optionally wait through ensureWrapperDown. A failure at any step is logged and the
         * sequence carries on.
         */
        public static void shutdownCommonES(boolean ensureWrapperdown) {
            LOGGER.info("Shutting down common ES");
            handleCommonESActions(ADD_STARTUP_LOCK_FILE);
            handleCommonESActions(RENAME_ELASTICSEARCH_BAT_FILE);
            if(checkAndDeleteAnchorfile()) {
                LOGGER.info("Present anchor file deleted");
            }
            LOGGER.info("Killing by PID");

            String pid = null;
            try {
                // Any exception while reading the port or running the command is caught below and
                // leaves pid null.
                String commonESPort =  getDAEProperties(COMMON_DAE_PROPERTIES).getProperty("node.integrated.tcp.port");
                ArrayList<String> list = new ArrayList<String>();
                // The pipe symbol and the findstr pattern are passed to CreateProcessHandler as
                // separate entries of the command array.
                list.add("NETSTAT");
                list.add("-noa");
                list.add("|");
                list.add("findstr \"\\<:"+commonESPort+"\\>\"");
                LOGGER.info("Using commonES port as  " + commonESPort);
                String[] cmd = new String[list.size()];
                list.toArray(cmd);
                CreateProcessHandler remobj = new CreateProcessHandler(cmd, true, true);
                ProcessResponse response = remobj.execute();
                if(response.getProcessStatus() == 0 ) {
                    String outputStream = response.toString();
                    if(outputStream.indexOf("LISTENING") != -1) {
                        // The PID is read from 16 characters after the first LISTENING up to the
                        // next newline, so only the first listening line counts. If no newline
                        // follows, substring throws and pid stays null.
                        pid = outputStream.substring(outputStream.indexOf("LISTENING") + 16, outputStream.indexOf("\n", outputStream.indexOf("LISTENING") + 16));
                    }
                }
            } catch (Exception e) {
                LOGGER.severe("Failed to get the PID. Exception " + e.getMessage());
            }
            if (pid != null) {
                LOGGER.info("Killing ES with pid : " + pid);
                ArrayList<String> list = new ArrayList<String>();
                list = new ArrayList<String>();
                // TSKILL gets the PID text exactly as it was parsed. Its response is only logged,
                // so a failed kill does not stop the method.
                list.add("TSKILL");
                list.add(pid);
                String[] cmd = new String[list.size()];
                list.toArray(cmd);
               ProcessResponse resp = new CreateProcessHandler(cmd, true, true).execute();
                LOGGER.info("Response of Killing ES  : " + resp.toString());
            } else {
                LOGGER.info("Failed to get PID for common ES");
            }
            if (ensureWrapperdown) {
                LOGGER.info("Calling Ensure wrapper down ");
                handleCommonESActions(ENSURE_WRAPPER_DOWN);
            }
        }

        /**
         * Both rename helpers go through renameFile, which returns false when the source is
         * missing. That result is dropped here, so handleCommonESActions still reports true.
         */
        public static void renameElasticsearchBatFile() {
            renameFile(COMMONES_ELASTICSEARCH_BAT_FILE, COMMONES_ELASTICSEARCH_BACKUP_BAT_FILE);
        }

        public static void revertElasticsearchBatFileRename() {
            renameFile(COMMONES_ELASTICSEARCH_BACKUP_BAT_FILE, COMMONES_ELASTICSEARCH_BAT_FILE);
        }

        /**
         * A missing lock file is logged and not treated as an error.
         */
        public static void deleteStartupLockFile() {

            try {

                File startupLockFile = new File(STARTUP_LOCK_FILE);
                LOGGER.info("Startup Lockfile location " + startupLockFile.getAbsolutePath());
                if (startupLockFile.exists()) {
                    startupLockFile.delete();
                    LOGGER.info("Startup Lockfile deleted " + startupLockFile.getAbsolutePath());
                } else {
                    LOGGER.info("Startup Lockfile does not exist ");
                }
            } catch (Exception e) {
                LOGGER.info("Startup Lockfile deletion Failed " + e.getMessage());
            }
        }

        /**
         * Polls every 3 seconds while the status file exists, for about two minutes at most, then
         * probes the java executable of the common install. The do-while sleeps once even when the
         * status file is already gone, so the call takes at least 3 seconds. The return value
         * depends on the probe alone: a timed-out wait still returns true if the probe opens,
         * while an interrupt returns false at once.
         */
        public static boolean ensureWrapperDown() throws IOException {
            LOGGER.info("waitForStatusFileToDisappear() :: Waiting for status to disappear");
            long startTime = System.currentTimeMillis();
            final long filePollInterval = 3 * 1000; // 3 seconds in milliseconds
            final long maxDelay = 2 * 60 * 1000; // 2 minutes in milliseconds

            boolean statusFileGone = true;
            Path wrapperStatusFile = Paths.get(ELASTICSEARCH_FOLDER + File.separator + "temp" + File.separator + "wrapper.status");
            if (!Files.exists(wrapperStatusFile)) {
                LOGGER.info("waitForStatusFileToDisappear() :: Status does not exist.");
            }
            do {
                // The timeout is checked before each sleep, so the last wait can run past two
                // minutes by up to one poll interval.
                if (((System.currentTimeMillis() - startTime) > maxDelay)) {
                    LOGGER.severe(wrapperStatusFile.toString() + " still exists after waiting for 2 mins");
                    statusFileGone = false;
                    break; //Max time that we wait for the status file to disappear
                }
                try {
                    Thread.sleep(filePollInterval);
                } catch (InterruptedException e) {
                    LOGGER.severe("InterruptedException while polling wrapper.status file");
                    return false;
                }
            } while (Files.exists(wrapperStatusFile));
            if (statusFileGone) {
                LOGGER.info("waitForStatusFileToDisappear() :: Status file gone. Wrapper is down now");
            }
            else {
                LOGGER.severe("waitForStatusFileToDisappear() :: Status Present. Checking the java file accessibility");
            }

            //even now if the status file exists , check if the java process is down.
            // The assumption here is that wrapper will delete the status file when it is down. This may be wrong
            RandomAccessFile file = null;
            try {
                // Opening in rw mode fails while another process holds the file locked, and that
                // failure is read as the process still running. The backslashes in this path are
                // literal, unlike the File.separator used in the rest of the path.
                file = new RandomAccessFile(ELASTICSEARCH_FOLDER + File.separator + ".." + File.separator + "jre\\bin\\java.exe", "rw");
                LOGGER.info("Java file is accessible. ES process is down");
            }
            catch(Exception e) {
                LOGGER.severe("Exception occurred while checking accessibility of " + ELASTICSEARCH_FOLDER + File.separator + ".." + File.separator + "jre\\bin\\java.exe file " + e.getMessage());
                return false;
            }
            finally {
                if (file != null) {
                    file.close();
                }
            }

            LOGGER.info("Returning true for ensureWrapperdown");
            return true;
        }
    }

    /**
     * Opens the file under server.home in rw mode. On failure it waits 5 seconds and tries once
     * more, and throws only if the retry also fails, with the first IOException as the cause. An
     * interrupt during the wait propagates as InterruptedException.
     */
    public static void failIfExecutableStillLocked(String relativeFilePath) throws Exception{
        String sourceFile = System.getProperty("server.home",".") + File.separator + relativeFilePath;
        try{
            try (RandomAccessFile file = new RandomAccessFile(new File(sourceFile), "rw")) {
                LOGGER.info(relativeFilePath + " is accessible");
            }
        }
        catch(IOException e){
            java.lang.Thread.sleep(1000 * 5);
            try (RandomAccessFile ignored = new RandomAccessFile(new File(sourceFile), "rw")) {
            }
            catch (IOException ie) {
                throw new Exception("The file " + relativeFilePath + " is locked by an unknown process. Please ensure Antivirus or any other process is not locking it and try again.", e);
            }
        }
    }

    /**
     * Sets every map entry on each element with that tag anywhere in the document, replacing
     * existing values. It then clears the caller's map, so the same map cannot be reused for a
     * second call.
     */
    public static void addOrUpdateAttributes(Document document, String elementName, HashMap<String, String> attributeMap){
        NodeList nl = document.getElementsByTagName(elementName);
        for (int i = 0; i < nl.getLength(); i++) {
            //get element node
            Element element = (Element)nl.item(i);

            for (Map.Entry<String, String> entry : attributeMap.entrySet()){
                String attributeName = entry.getKey();
                element.setAttribute(attributeName, attributeMap.get(entry.getKey()));
            }
        }
        attributeMap.clear();
    }

    /**
     * getTextContent includes all descendant text, so an element with children matches only when
     * their joined text equals matchValue, ignoring case.
     */
    public static boolean  isMatchingNodeExistsInXML(Document doc, String nodeName, String matchValue){
        NodeList nl = doc.getElementsByTagName(nodeName);
        for(int i=0; i<nl.getLength(); i++){
            if(nl.item(i).getTextContent().equalsIgnoreCase(matchValue))
                return true;
        }
        return false;
    }

    /**
     * Checks direct children only, comparing both name and text content without regard to case. A
     * null nodeName or matchValue gives false.
     */
    public static boolean isMatchingNodeExistsInNode(Node parentNode, String nodeName, String matchValue){
        NodeList nodeList = parentNode.getChildNodes();
        for(int i=0; i<nodeList.getLength(); i++){
            Node node = nodeList.item(i);
            if(nodeName!=null && matchValue!=null && nodeName.equalsIgnoreCase(node.getNodeName()) && matchValue.equalsIgnoreCase(node.getTextContent()))
                return true;
        }
        return false;
    }

    /**
     * get single element node
     *
     * @param doc - document object
     * @param createTagName - Node name to be created
     * @return - Created Node
     */
    public static Element createElementNode(Document doc, String createTagName, String contentValue, HashMap<String, String> attributeMap) {
        // The node is created but not attached, so the caller must append it. setTextContent
        // replaces any children, and a null contentValue leaves the node empty.
        Element newNode = doc.createElement(createTagName);
        if(attributeMap != null){
            for (Object o : attributeMap.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                newNode.setAttribute((String) entry.getKey(), attributeMap.get(entry.getKey()));
            }
        }
        newNode.setTextContent(contentValue);
        return newNode;
    }

    /**
     * Adds a node to the parent node and returns the created parent node
     *
     * @param doc - document object
     * @param base - Base node on which node has to be added
     * @return - last Created Node
     */
    public static Element addNodes(Document doc, Element base, String parentTag, HashMap<String, String> parentAttr , ArrayList<String> childs, ArrayList<String> values, HashMap<String, String> childsAttr) {
        Element parent = null;
        // values is read in groups of childs.size(), and each group becomes one parent holding one
        // child per name. Example: childs [name, port] with values [a, 1, b, 2] makes two parents,
        // the first with name a and port 1. values.size() must be a multiple of childs.size(), and
        // childs must not be empty. With empty values, no parent is made and null is returned.
        for(int i=0; i<values.size(); i+=childs.size()){
            parent = doc.createElement(parentTag);
            if(parentAttr != null){
                for (Object o : parentAttr.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    parent.setAttribute((String) entry.getKey(), parentAttr.get(entry.getKey()));
                }
            }
            for(int j=0; j<childs.size(); j++){
                addElementNode(doc, parent, childs.get(j), values.get(i+j), childsAttr);
            }
            // With a null base, each parent is built but left detached, and only the last one is
            // returned.
            if(base != null){
                base.appendChild(parent);
            }
        }
        return parent;
    }

    /**
     * Works like createElementNode but also appends the new node as the last child of parentTag.
     */
    public static void addElementNode(Document doc, Element parentTag, String createTagName, String contentValue, HashMap<String, String> attributeMap){
        Element newNode = doc.createElement(createTagName);
        if(attributeMap != null){
            for (Object o : attributeMap.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                newNode.setAttribute((String) entry.getKey(), attributeMap.get(entry.getKey()));
            }
        }
        newNode.setTextContent(contentValue);
        parentTag.appendChild(newNode);
    }
}
