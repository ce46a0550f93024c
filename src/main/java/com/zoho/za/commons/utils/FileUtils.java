/*
 * Provides static file helpers: deleting files and folders, gzip extraction, zipping a folder
 * tree, taking file locks with retries, replacing lines of a file with a backup, and updating YAML
 * or properties config files. updateYMLFile and updatePropFile pass a read step and a write step
 * to updateConfigFile. That method locks a sibling .lock file, reads the current map and asks
 * fileUpdateRequired whether anything changes. It then merges and writes through a file
 * transaction. replaceInFile takes its lock through getLockForFile and frees it with releaseLock.
 */
package com.zoho.za.commons.utils;

import com.calvodex.ads.startup.util.FileUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.transaction.file.FileResourceManager;
import org.apache.commons.transaction.file.ResourceManagerException;
import org.apache.commons.transaction.util.CommonsLoggingLogger;
import org.apache.commons.transaction.util.LoggerFacade;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileUtils {

    private static final Logger LOGGER = Logger.getLogger(FileUtils.class.getName());
    /**
     * The commons-transaction FileResourceManager logs through a LoggerFacade, so commons-logging
     * is bridged here for updateConfigFile.
     */
    private static final LoggerFacade LOGGER_FACADE = new CommonsLoggingLogger(LogFactory.getLog(FileUtils.class.getName()));
    private static final String ILLEGALCHARS = "";

    private static final Pattern PATTERN;

    static {
        PATTERN = Pattern.compile(ILLEGALCHARS);
    }

    /**
     * Only logs warnings and never throws; a null name stops after the first warning, while an
     * empty one goes on through the other checks.
     */
    public static void validateFolderName(final String name) {
        if (name == null || name.length() == 0) {
            LOGGER.log(Level.WARNING, "folder name is emtpy");
            if (name == null) {
                return;
            }
        }
        // A name over 255 characters is logged but still goes on to the next check.
        if (name.length() > 255) {
            LOGGER.log(Level.WARNING, "folder name is too long");
        }
        if (PATTERN.matcher(name).find()) {
            LOGGER.log(Level.WARNING, "folder name [" + name + "] is illegal");
        }
    }

    /**
     * A name is valid when its canonical path can be worked out without an IOException; the file
     * need not exist.
     */
    public static boolean isFilenameValid(String file) {
        File f = new File(file);
        try {
            f.getCanonicalPath();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Deletes depth first: files directly, anything else by recursion, and the folder itself last.
     * A failed delete is logged and the walk goes on, so the final delete of a folder fails if
     * anything inside remained. Nothing happens when dir does not exist.
     */
    public static void deleteDirectory(final File dir) {
        if (!dir.exists()) {
            return;
        }
        final File[] subs = dir.listFiles();
        // listFiles gives null when dir is not a folder, so a plain file passed in is simply
        // deleted below.
        if (subs != null) {
            for (File f : dir.listFiles()) {
                if (f.isFile()) {
                    if (!f.delete()) {
                        LOGGER.log(Level.WARNING, "Error delete file failed: " + f);
                    }
                } else {
                    FileUtils.deleteDirectory(f);
                }
            }
        }
        if (!dir.delete()) {
            LOGGER.log(Level.WARNING, "Error delete directory failed: " + dir);
        }
    }

    /**
     * Missing paths and folders are left alone without a warning; only a failed delete of a file
     * is logged.
     */
    public static void deleteFile(final File file) {
        if (!file.exists() || !file.isFile()) {
            return;
        }
        if (!file.delete()) {
            LOGGER.log(Level.WARNING, "error while delete file failed: " + file);
            return;
        }

    }

    /**
     * Deletes a file or an empty folder; a folder with content is left in place and logged, and
     * every error is logged rather than thrown.
     */
    public static void deleteFile(String path) {
        try {
            Files.deleteIfExists(Paths.get(path));
        } catch (NoSuchFileException x) {
            LOGGER.log(Level.WARNING,path + "  ---  file or directory not exist");
        } catch (DirectoryNotEmptyException x) {
            LOGGER.log(Level.WARNING,path + "  ---  directory not empty");
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING,"Exception : "+ex);
        }
    }
    
    /**
     * The canonical path is deleted, so . and .. are resolved first; a folder is only removed when
     * empty, otherwise the IOException is logged.
     */
    public static void deleteFolder(final String path) {
        try {
            final File folder = new File(path);
            Files.deleteIfExists(Paths.get(folder.getCanonicalPath()));
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Exception : "+e);
        }
    }

    /**
     * Decompresses one gzip file into destFilePath, creating its parent folders. Errors are
     * printed rather than thrown, so the caller cannot tell success from failure. A failure after
     * dest is opened leaves a partial file.
     */
    public static void unGZip(final String sourceFilePath, final String destFilePath) {
        final File sourceFile = new File(sourceFilePath);
        final File destFile = new File(destFilePath);
        FileInputStream srcInStream = null;
        FileOutputStream destOutStream = null;
        GZIPInputStream gzipInputStream = null;

        try {
            // A bare file name has no parent and is written relative to the working directory.
            if (destFile.getParentFile() != null) {
                destFile.getParentFile().mkdirs();
            }
            srcInStream = new FileInputStream(sourceFile);
            destOutStream = new FileOutputStream(destFile);
            gzipInputStream = new GZIPInputStream(srcInStream);
            IOUtils.copy(gzipInputStream, destOutStream);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try so that a failed close does not stop the
            // others.
            if (gzipInputStream != null) {
                try {
                    gzipInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (destOutStream != null) {
                try {
                    destOutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (srcInStream != null) {
                try {
                    srcInStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds every file under srcPath as an entry named by its path relative to srcPath: for srcPath
     * /data/logs, the file /data/logs/a/b.txt becomes entry a/b.txt. A read error is printed and
     * rethrown after the streams are closed. True is returned only when all entries were written
     * and every close succeeded.
     */
    public static boolean zip(String srcPath, String outputZipPath) throws IOException {

        List<String> fileList = generateFileList(new File(srcPath), new File(srcPath).getAbsolutePath());
        boolean success = false;
        byte[] buffer = new byte[1024];
        long start = System.currentTimeMillis();

        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        try {
            fos = new FileOutputStream(outputZipPath);
            zos = new ZipOutputStream(fos);
            for (String file : fileList) {

                ZipEntry ze = new ZipEntry(file);
                zos.putNextEntry(ze);
                FileInputStream in = null;
                try {
                    in = new FileInputStream(srcPath + File.separator + file);
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    throw ex;
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }

            }

            // Reached only when every entry was copied; a failed close below sets it back to
            // false.
            success = true;
            LOGGER.info("zipping Done in : " + (System.currentTimeMillis() - start) + "");
        } finally {

            if (zos != null) {
                try {
                    zos.closeEntry();
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
                try {
                    zos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Walks the tree and collects file paths with srcFolder and the separator after it cut off.
     * Folders give no entries of their own, so empty folders do not appear in the zip.
     */
    private static ArrayList<String> generateFileList(File node, String srcFolder) {
        ArrayList<String> fileList = new ArrayList<String>();
        if (node.isFile()) {
            String file = node.getAbsoluteFile().toString();
            //strip off srcFolder from file
            fileList.add(file.substring(srcFolder.length() + 1, file.length()));

        }

        if (node.isDirectory()) {
            String[] subNote = node.list();
            for (String filename : subNote) {
                fileList.addAll(generateFileList(new File(node, filename), srcFolder));
            }
        }
        return fileList;
    }

    /**
     * Releases the lock before closing its channel. Both may be null and failures are only logged,
     * so it can be called from a finally block whatever was set up.
     */
    public static void releaseLock(FileLock lock, FileChannel channel, String filename) {
        if (lock != null) {
            try {
                lock.release();
                LOGGER.fine("Lock Released for  " + filename);
            } catch (IOException e) {
                LOGGER.severe("Failed to release lock for " + filename + " " + e);
            }
        }
        if (channel != null) {
            try {
                channel.close();
                LOGGER.fine("Channel Released for  " + filename);
            } catch (IOException e) {
                LOGGER.severe("Failed to close channel " + filename + " " + e);
            }
        }
    }

    /**
     * Exclusive lock that waits up to about a minute.
     */
    public static FileLock getLockForFile(FileChannel channel, String fileName) {
        return getLockForFile(channel, fileName, false, true);
    }

    /**
     * onlyRead true asks for a shared lock, still waiting up to about a minute.
     */
    public static FileLock getLockForFile(FileChannel channel, String fileName, boolean onlyRead) {
        return getLockForFile(channel, fileName, onlyRead, true);
    }

    public static FileLock getLockForFile(FileChannel channel, String fileName, boolean onlyRead, boolean waitIflocked) {
        return getLockForFile(channel, fileName, onlyRead, waitIflocked, 0);
    }

    /**
     * Locks the whole file, from 0 to Long.MAX_VALUE. tryLock gives null while another process
     * holds a conflicting lock. The loop then sleeps 2 s and retries while waitIflocked is set and
     * less than 60 s have passed, so attempts come at about 0, 2, ..., 58 s, 30 in all. With
     * waitIflocked false there is one attempt, though a failed one still sleeps 2 s before
     * returning.
     */
    public static FileLock getLockForFile(FileChannel channel, String fileName, boolean onlyRead, boolean waitIflocked,
            int counter) {
        FileLock fileLock = null;
        LOGGER.fine("tryLock for  " + fileName);

        long startTime = System.currentTimeMillis();
        try {

            do {
                fileLock = channel.tryLock(0, Long.MAX_VALUE, onlyRead);
                if (fileLock == null) {
                    try {
                        Thread.sleep(2 * 1000);
                    } catch (InterruptedException e) {
                        // An interrupted sleep is printed and the loop goes on.
                        e.printStackTrace();
                    }
                }
            } while (fileLock == null && (System.currentTimeMillis() - startTime) < 60000 && waitIflocked);
        } catch (FileNotFoundException e) {
            LOGGER.severe("FileNotFoundException for  " + fileName + " " + e);
        } catch (IOException e) {
            LOGGER.severe("IOException for  " + fileName + " " + e);
        } catch (OverlappingFileLockException e) {
            // Thrown when this JVM already holds an overlapping lock on the file. Each retry waits
            // 1 s and recurses with counter + 1, and counter 6 gives up, so there are at most
            // seven calls, each with its own 60 s window.
            LOGGER.severe("OverlappingFileLockException for  " + fileName + " " + e);
            LOGGER.severe("Counter  for  " + fileName + " : " + counter);

            if (counter == 6) {
                LOGGER.severe("Counter  exceeded the threshold of 6 .Returning null");
                return null;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            return getLockForFile(channel, fileName, onlyRead, waitIflocked, counter + 1);
        }
        // null reaches the caller on timeout, on an I/O error, or after too many overlapping
        // locks.
        if (fileLock != null) {
            LOGGER.fine("Got the lock for  " + fileName);
        }
        return fileLock;
    }

    /**
     * Rewrites the file in place under an exclusive lock, after copying it into
     * scriptDirectory/backUp. Each line containing containsStr is replaced whole by replaceStr,
     * and every line ends with the platform separator. For example, lines a=1 and port=80 with
     * containsStr port and replaceStr port=90 become a=1 and port=90. Returns true only when the
     * update was written; on an error the backup is copied back and false is returned.
     */
    public static boolean replaceInFile(String scriptDirectory, String processFileStr, String containsStr, String replaceStr) {
        boolean backUp = false;
        File processFile = new File(processFileStr);
        FileLock lock = null;
        FileChannel channel = null;
        BufferedWriter bw = null;
        BufferedReader bfre = null;

        String backUpDirStr = scriptDirectory + File.separator + "backUp";
        File backUpDir = new File(backUpDirStr);
        if (!backUpDir.exists()) {
            backUpDir.mkdir();
        }
        if (FileUtil.isEveryThingOk(backUpDir) && FileUtil.isEveryThingOk(processFile) && FileUtil.copy(processFileStr, backUpDirStr)) {
            backUp = true;
        }

        // Nothing is changed unless the backup copy succeeded.
        if (backUp && FileUtil.isEveryThingOk(processFile)) {
            RandomAccessFile file = null;
            try {
                file = new RandomAccessFile(processFileStr, "rw");
                channel = file.getChannel();
                lock = getLockForFile(channel, processFileStr);
                if (lock == null) {
                    LOGGER.log(Level.SEVERE, "Failed to get the lock for file " + processFileStr);
                    // Nothing has been written yet, so no restore is needed.
                    return false;
                }
                InputStream inputStream = Channels.newInputStream(channel);
                OutputStream outputStream = Channels.newOutputStream(channel);
                // The reader and the writer use the platform's default charset.
                bfre = new BufferedReader(new InputStreamReader(inputStream));
                String fileStr = null;
                String wholefile = "";
                while ((fileStr = bfre.readLine()) != null) {
                    if (fileStr.contains(containsStr)) {
                        fileStr = replaceStr;
                    }
                    wholefile = wholefile + fileStr + System.lineSeparator();
                }
                // The read left the shared file position at the end, and truncating moves it back
                // to 0, so the write starts at the beginning.
                file.setLength(0);
                bw = new BufferedWriter(new OutputStreamWriter(outputStream));
                bw.write(wholefile);
                bw.flush();
                LOGGER.log(Level.INFO, processFileStr + " is successfully updated : ");
                return true;
            } catch (Exception ex) {
                releaseLock(lock, channel, processFileStr);
                ex.printStackTrace();
                LOGGER.log(Level.INFO, "Restoring the backup file:");
                // The backup is copied back into the file's own folder, the reverse of the copy
                // made above.
                String source = backUpDirStr + File.separator + processFile.getName();
                String dest = processFile.getParent();
                if (FileUtil.copy(source, dest)) {
                    LOGGER.log(Level.INFO, "Sucessfully Restored");
                }
            } finally {
                releaseLock(lock, channel, processFileStr);
                try {
                    if (bfre != null) {
                        bfre.close();
                    }
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Error", e);
                }
                try {
                    if (bw != null) {
                        bw.close();
                    }
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Error", e);
                }
            }
        }

        // Also reached after a restore, and when the backup could not be made.
        return false;
    }
    
    /**
     * Merges changes into a config file under a cross-process lock. The reader's map is changed in
     * place, so it must be mutable; puts come before removals, so a key in both ends up removed.
     * Nothing is written when fileUpdateRequired finds no difference. The writer writes inside a
     * FileResourceManager transaction whose store is the file's folder, committed as one step. On
     * an IOException or ResourceManagerException the transaction is rolled back and the exception
     * rethrown.
     */
    public static void updateConfigFile(Path filePath, Map<String,Object> keyValuesToUpdate, Set<String> keysToRemove, ConfigReader reader, ConfigWriter writer) throws IOException, ResourceManagerException
    {
        String transactionId = null;
        FileResourceManager configFileResManager = null;
        
        if(keyValuesToUpdate  == null && keysToRemove == null)  //If there is nothing to update, return
        {
            return;
        }
        File lockFile = new File(filePath+".lock");     // Separate lock file, since the config file itself is replaced on commit
        try (RandomAccessFile file = new RandomAccessFile(lockFile, "rw");) {
            
            FileChannel channel = file.getChannel();
            // Blocks until no other holder has the lock; closing the file at the end of the try
            // releases it.
            channel.lock();
            Map<String,Object> map = reader.apply(filePath); 
            LOGGER.log(Level.INFO,"Previous config map"+map);

            if(fileUpdateRequired(map, keyValuesToUpdate,keysToRemove))
            {
                //Update key values to the map which are not present or different
                if(!Objects.isNull(keyValuesToUpdate))
                {
                    map.putAll(keyValuesToUpdate);
                }

                if(!Objects.isNull(keysToRemove))
                {
                    map.keySet().removeAll(keysToRemove);
                }
                
                LOGGER.log(Level.INFO,"New YML config"+map);
                
                String fileParentFolder = filePath.getParent().toString();
                // The work folder tempDir sits beside the config file inside its parent folder.
                configFileResManager = new FileResourceManager( fileParentFolder, fileParentFolder+File.separator+"tempDir", false, LOGGER_FACADE );
                configFileResManager.start();
                transactionId = configFileResManager.generatedUniqueTxId();
                configFileResManager.startTransaction( transactionId );
                // The writer must write through writeResource with this transaction id, so nothing
                // reaches the real file before the commit below.
                writer.apply(map, filePath, transactionId, configFileResManager);
                configFileResManager.commitTransaction( transactionId );
                LOGGER.log(Level.INFO,"Config file write successful");
            }
            else
            {
                LOGGER.log(Level.INFO,"Nothing is updated in Config file");
            }
        } catch (ResourceManagerException e) {
            // Rollback is only tried once an id was generated; errors from the lock or the reader
            // happen before that.
            if(transactionId!= null)
            {
                configFileResManager.rollbackTransaction(transactionId);
            }
            throw e;
        } catch (IOException e) {
            if(transactionId!= null)
            {
                configFileResManager.rollbackTransaction(transactionId);
            }
            throw e;
        } finally {
            if(configFileResManager != null)
            {
                // Stops the manager on every path, after a commit or a rollback.
                configFileResManager.stop(0);
            }
        }
    }
    
    /**
     * Rewrites the whole YAML file as the fixed comment header, a blank line and the map in block
     * style. Comments and layout of the old file are not kept, since loading drops them.
     */
    public static void updateYMLFile(Path ymlFilePath, Map<String,Object> keyValuesToUpdate, Set<String> keysToRemove) throws IOException, ResourceManagerException
    {
        String comments = "# ---- sample paths for index location ---\n"+
                            "# for windows os,\n"+
                            "# path.data : [\"C:\\\\CalvoDex\\\\EventLog Analyzer\\\\ES\\\\data\"]\n"+
                            "# path.data : [\"D:\\\\NewIndexStorage\\\\data\"]\n"+
                            "# for linux os,\n"+
                            "# path.data : [\"/opt/CalvoDex/EventLog Analyzer/ES/data\"]\n"+
                            "# path.data : [\"/NewIndexStorage/data\"]\n"+
                            "# path.data : [\"//remote machine name/shared folder/data\"] //for shared locations\n"+
                            "# NOTE:\n"+
                            "# parent path should be a valid folder, since adjacent folders will be used for archives and others";
        updateConfigFile(ymlFilePath, keyValuesToUpdate, keysToRemove, (path) -> { 
            try(InputStream inputStream = Files.newInputStream(path); ){
                Yaml yml = new Yaml();
                // The top-level YAML value is cast to a map without a check, so the file must hold
                // a mapping.
                Map<String,Object> map = (Map<String,Object>) yml.load(inputStream);
                return (Map)map;
            }
            
        },(payload,filePath,transactionId, configFileResManager) -> {
            DumperOptions options = new DumperOptions();
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);     // To dump payload as block
            String newConfig = comments+"\n\n"+new Yaml(options).dump(payload);
            // The resource is named only by the file name, which resolves against the manager's
            // store folder, the file's parent, so the commit lands on filePath.
            try(OutputStream outputStream = configFileResManager.writeResource(transactionId, filePath.getFileName().toString());) {
                outputStream.write( newConfig.getBytes( StandardCharsets.UTF_8) );
            }
        });
    }

    /**
     * Rewrites a properties file; Properties.store adds a header line and a timestamp, writes keys
     * in no fixed order and drops old comments. Every value must be a non-null String, as
     * Properties holds no nulls and store accepts only strings.
     */
    public static void updatePropFile(Path propFilePath, Map<String,Object> keyValuesToUpdate, Set<String> keysToRemove) throws IOException, ResourceManagerException
    {
        updateConfigFile(propFilePath, keyValuesToUpdate, keysToRemove, (path) -> {
           try( InputStream inputStream = Files.newInputStream(path); ){
                Properties prop = new Properties();
                prop.load(inputStream);
                return prop;
           }
        } ,(payload,filePath,transactionId, configFileResManager) -> {
             try(OutputStream outputStream = configFileResManager.writeResource(transactionId, filePath.getFileName().toString());) {
                Properties prop = new Properties();
                payload.forEach((key, value) -> { prop.put(key, value); });
                prop.store(outputStream,"Properties file Updated");
            }
        });
    }
    
    
    /**
     * Returns true at the first difference: a key to remove that is present, a new key, or a value
     * that differs by equals. Removals are checked first. Values are compared as stored, so
     * Integer 9200 against a loaded String 9200 counts as a change.
     */
    public static boolean fileUpdateRequired(Map<String,Object> configMap, Map<String,Object> keyValuesToUpdate, Set<String> keysToRemove)
    {
        
        if(!Objects.isNull(keysToRemove))
        {
            Iterator<String> iterator = keysToRemove.iterator();
            while(iterator.hasNext())
            {
                if(configMap.containsKey(iterator.next()))
                {
                    return true;
                }
            }
        }

        if(!Objects.isNull(keyValuesToUpdate))
        {
            for(Map.Entry<String,Object> entry : keyValuesToUpdate.entrySet())
            {
                // For these two keys the new value must be an Object array, and its
                // Arrays.toString form is compared with String.valueOf of the old value. So new
                // {a, b} matches a loaded list printed as [a, b], while a missing old value,
                // printed as null, always differs.
                if("searchguard.nodes_dn".equals(entry.getKey()) || "searchguard.authcz.admin_dn".equals(entry.getKey()))
                {
                    // array values are compared by their string form
                    Object newValue = entry.getValue();
                    Object prevValue = configMap.get(entry.getKey());
                    if(!String.valueOf(prevValue).equals(Arrays.toString( (Object[]) newValue)))
                    {
                        return true;
                    }
                }
                else
                {
                    if(configMap.containsKey(entry.getKey()))
                    {
                        if(!configMap.get(entry.getKey()).equals(entry.getValue()))
                        {
                            return true;
                        }
                    }else
                    {
                        return true;    //New key-value is found
                    }
                }
            }
        }
        return false;
    }
}
