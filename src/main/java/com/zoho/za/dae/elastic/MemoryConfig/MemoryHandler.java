/*
 * Raises the Elasticsearch wrapper heap setting when the machine has RAM to spare, and then
 * removes the Elasticsearch node lock file. A startup call holds an OS lock on config/wrapper.lock
 * so that only one JVM at a time does the work. It reads wrapper.java.maxmemory from
 * es-additional-wrapper.conf and derives a new size from total RAM and the CPU architecture. Both
 * the maxmemory and initmemory lines are then rewritten, each after a backup copy. Two static
 * flags record whether RAM ran short and whether this JVM has already done the update.
 */
package com.zoho.za.dae.elastic.MemoryConfig;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.yaml.YamlXContentParser;

public class MemoryHandler
{
   private static Logger logger = Logger.getLogger("General");
	/**
	 * Heap size in MB used for 32-bit architectures and when the architecture cannot be read.
	 */
	private static final long MAX_MEMORY_32_BIT = 1536;//in MB
	/**
	 * Added to the existing heap on 64-bit machines, and also used as the divisor for the RAM_MEM
	 * property: a value of 8388608 gives 8192.
	 */
	private static final long RAM_INCREMENT_SIZE = 1024;//in MB
	/**
	 * Set to false when the computed size is not at least 50 MB above the current one; nothing
	 * here sets it back to true.
	 */
	public static final AtomicBoolean IS_RAM_AVAILABLE = new AtomicBoolean(true);
	/**
	 * Set only after both config lines were written, so later calls in the same JVM return at
	 * once.
	 */
	private static final AtomicBoolean HEAP_UPDATED_IN_CURRENT_JVM = new AtomicBoolean(false);
	/**
	 * Resolved against the process working directory, not against the script directory passed in
	 * args.
	 */
	private static final String WRAPPER_LOCK_FILE = "."+File.separator + ".." + File.separator + "config" + File.separator + "wrapper.lock";

	/**
	 * Returns true only when both lines were rewritten; false when RAM size or existing heap reads
	 * as 0. Example on 64-bit: RAM 16384, existing 2048 gives a limit of 5461 and a new value of
	 * 3072, which is 1024 above the old one, so 3072 is written to both lines.
	 */
	public synchronized static boolean checkMemoryConfig(String scriptDirectory)
	{
		boolean success = false;
		logger.log(Level.INFO, " Out of Memory Exception occurred or Low Memory is Detected in Elasticsearch,going to increase java heap space");
		long ramSize = getSystemRamSizeinMB();
		logger.log(Level.INFO, "System RAM Size" + ramSize);
		// Any read or parse failure yields 0, which skips all edits.
		long existingMaxMemory = getExistingMaxMemory(scriptDirectory);
		if (ramSize != 0 && existingMaxMemory != 0)
		{
			long canBeSetMem = getNewSizeForRAM(ramSize, existingMaxMemory);
			// A smaller computed value also counts as already set, so the heap is never lowered
			// here.
			if (!isAlreadySet(canBeSetMem, existingMaxMemory))
			{
				String memValueStr = new Long(canBeSetMem).toString();
				logger.log(Level.INFO, "memValueStr " + memValueStr);

				String filePath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + "es-additional-wrapper.conf";
				logger.log(Level.INFO, "filePath: " + filePath);

				String findStr = "wrapper.java.maxmemory";
				String replaceStr = "wrapper.java.maxmemory=" + memValueStr;
				success = editConfigFile(scriptDirectory, filePath, findStr, replaceStr);

				findStr = "wrapper.java.initmemory";
				replaceStr = "wrapper.java.initmemory=" + memValueStr;
				// The short-circuit means initmemory is edited only when maxmemory was edited
				// successfully. The second call backs up the file as edited by the first.
				success = success && editConfigFile(scriptDirectory, filePath, findStr, replaceStr);
			}
			else
			{
				logger.log(Level.INFO, "Failed Increasing ES Heap, System free RAM size is not enough");
				IS_RAM_AVAILABLE.set(false);
			}
		}
		return success;
	}

	private static long getExistingMaxMemory(String scriptDirectory)
	{
		logger.log(Level.INFO, "Getting current memory settings");
		String processFileStr = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + "es-additional-wrapper.conf";
		FileReader inputFileReader = null;
		BufferedReader bufReader = null;
		String confText = "";
		String confSizeStr = null;
		long existingMaxMemorySize = 0;
		try
		{
			File processFile = new File(processFileStr);
			inputFileReader = new FileReader(processFile);
			bufReader = new BufferedReader(inputFileReader);

			String containsStr = "wrapper.java.maxmemory";
			while( (( confText = bufReader.readLine()) != null)  && (confText.contains(containsStr) == false) );

			// Takes the text after the first '=', so "wrapper.java.maxmemory = 2048" gives 2048. A
			// non-numeric value throws and leaves 0.
			confSizeStr = confText.substring(confText.indexOf('=') + 1).trim();
			existingMaxMemorySize = new Long(confSizeStr).longValue();
			logger.log(Level.INFO, "Max Memory set in wrapper.conf is "+existingMaxMemorySize);

			bufReader.close();
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "Failed reading existing heap size from conf file ", ex);
		}
		finally
		{
			try
			{
				if(inputFileReader != null)
					inputFileReader.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return existingMaxMemorySize;
	}

	private static boolean isAlreadySet(long currMemSize, long existingMaxMemory)
	{
		boolean ret = false;
		logger.log(Level.INFO, "Checking current memory settings");
		logger.log(Level.INFO, "Max Memory set in wrapper.conf is "+existingMaxMemory);
		long diff = currMemSize - existingMaxMemory;
		// Negative differences also pass, so the result is true whenever the new size is below
		// existing + 50.
		if(diff < 50)
			ret = true;
		return ret;
	}

	private static long getNewSizeForRAM(long ramSize, long existingMaxMemory)
	{
		// The heap may take at most a third of RAM.
		long allowedRamSize = ramSize / 3;
		long newSize = 0;
		String processorArch = getBuildProcessorArchitecture();
		if (processorArch != null)
		{
			if ("64bit".equalsIgnoreCase(processorArch.trim()))
			{
				long memoryToBeSet = existingMaxMemory + RAM_INCREMENT_SIZE;
				
				// When the increment would exceed the limit, the existing value is kept, and
				// isAlreadySet then reports no change.
				newSize = (memoryToBeSet > allowedRamSize) ? existingMaxMemory : memoryToBeSet;
			}
			else
			{
				// Example: 4096 MB RAM gives a limit of 1365, which is not above 1536, so newSize
				// stays 0 and no edit follows.
				if (allowedRamSize > MAX_MEMORY_32_BIT)
				{
					newSize = MAX_MEMORY_32_BIT;
				}
			}

		}
		else
		{
			logger.log(Level.INFO, " SEVERE ERROR - Processor Architecture can't be NULL in product.conf file ");
			newSize = MAX_MEMORY_32_BIT;
		}

		return newSize;
	}

	public static String getBuildProcessorArchitecture()
	{
		try
		{

			String architecture = System.getProperty("os.arch");
			// Keeps the last two characters of os.arch: "amd64" becomes "64bit" and "x86" becomes
			// "86bit". A null property or one shorter than two characters throws, and the method
			// returns null.
			architecture = architecture.substring(architecture.length() - 2, architecture.length()) + "bit";

			return architecture;
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception in getBuildProcessorArchitecture " + e);
		}

		return null;
	}

	public static long getSystemRamSizeinMB()
	{
		logger.log(Level.INFO, "getSystemRAMSizeInBytes");
		String ramMem = System.getProperty("RAM_MEM");
		logger.log(Level.INFO, "find ram memory: "+ramMem);
		long ramSize = 0;
		if(ramMem != null){
			// Only the first space-separated token is parsed. A non-numeric token throws
			// NumberFormatException out of this method.
			ramMem = ramMem.trim().split(" ")[0];
			long test = Long.parseLong(ramMem);
			ramSize = test/RAM_INCREMENT_SIZE;
		}else{
			ramSize = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize();
			logger.log(Level.INFO, "GetSystemRAMSizeInBytes: " + ramSize);
			if (ramSize != 0)
			{	
				// The MXBean reports bytes, so 17179869184 becomes 16384.
				ramSize /= (1024 * 1024);
			}

		}
		
		logger.log(Level.INFO, "GetSystemRAMSizeInBytes: " + ramSize);
		
		return ramSize;
	}

	public static void main(String[] args)
	{
		updateESHeapifPossible(args);
	}

	/**
	 * This method is used for updating ES Heap configurations in wrapper file while ES starts up (only if enough RAM is available)
	 * <br>Note:- It uses a Global lock wrapper file to prevent race conditions in different JVMs running on same server.
	 */
	public synchronized static void updateESHeapifPossible(String[] args)
	{
		if(HEAP_UPDATED_IN_CURRENT_JVM.get())
		{
			logger.log(Level.INFO, "ES heap already updated in current JVM startup");
			return;
		}
		// tryLock returns null while another process holds the lock. The lock is released when
		// try-with-resources closes the file. The synchronized modifier keeps two threads of this
		// JVM from requesting it together.
		try(RandomAccessFile file = new RandomAccessFile(new File(WRAPPER_LOCK_FILE), "rw"))
		{
			FileLock fileLock = file.getChannel().tryLock();
			if(fileLock != null)
			{
				// The first argument is the script directory; "." is used when none is given.
				String location = (args.length != 0 && args[0] != null)?args[0]:".";
				if(checkMemoryConfig(location))
				{
					HEAP_UPDATED_IN_CURRENT_JVM.set(true);
					logger.log(Level.INFO, "Updated ES Heap by Rewriting wrapper.conf file");
					// Runs only after a successful heap edit; its failures are logged and do not
					// change the result.
					deleteNodeLockFile(location);
				}
			}
			else
			{
				logger.log(Level.INFO, "Failed to acquire lock on wrapper, ES heap is being updated in different JVM");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Failed updating ES heap", e);
		}
	}
	
	/**
	 * Backs the file up, then replaces every line containing containsStr with replaceStr.
	 */
	public static boolean editConfigFile(String scriptDirectory, String processFileStr, String containsStr, String replaceStr)
	{
		// The backup directory sits beside the scripts and keeps one copy per file name,
		// overwritten on each call.
		String backUpDirStr = scriptDirectory + File.separator + "backUp";

		File backUpDir = new File(backUpDirStr);
		if (!backUpDir.exists())
		{
			backUpDir.mkdir();
		}
		boolean backUp = false;
		File processFile = new File(processFileStr);
		// The edit goes ahead only when a backup copy was made.
		if (isEveryThingOk(backUpDir) && isEveryThingOk(processFile))
		{
			if (copy(processFileStr, backUpDirStr))
			{
				// backUp is successful
				backUp = true;
			}
		}
		FileChannel channel = null;
		BufferedReader br = null;
		if (backUp && isEveryThingOk(processFile))
		{
			try
			{
				String fileStr = null;
				String wholefile = "";

				br = new BufferedReader(new FileReader(processFile));
				while ((fileStr = br.readLine()) != null)
				{
					// The whole line is replaced, not just its value.
					if (fileStr.contains(containsStr))
					{
						fileStr = replaceStr;
					}
					wholefile = wholefile + fileStr + System.lineSeparator();
				}
				// The bytes use the platform default charset.
				ByteBuffer buf = ByteBuffer.wrap(wholefile.getBytes());
				Path pt = Paths.get(processFileStr);
				// Opened without TRUNCATE, so writing starts at offset 0 over the old content. The
				// lock is released when the channel is closed in finally.
				channel = FileChannel.open(pt, StandardOpenOption.WRITE);
				FileLock lck = channel.tryLock();
				if (lck == null)
				{
					// When another holder has the file locked, the file is left untouched and no
					// restore is needed.
					return false;
				}
				channel.write(buf);
				// drop leftover bytes when the new content is shorter than the old one
				channel.truncate(channel.position());
				logger.log(Level.INFO, processFileStr + " is successfully updated : ");
				return true;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				logger.log(Level.INFO, "Restoring the backup file:");
				// The backup is copied back over the original in its parent directory, and the
				// method then returns false.
				String source = backUpDirStr + File.separator + processFile.getName();
				String dest = processFile.getParent();
				if (copy(source, dest))
				{
					logger.log(Level.INFO, "Sucessfully Restored");
				}
			}finally
			{
				try
				{
					if(br != null)
					{
						br.close();
					}
					if(channel != null)
					{
						channel.close();
					}
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE, "Exception while closing BufferReader and FileChannel " + e.getMessage(), e);
				}
			}
		}
		return false;
	}

	/**
	 * This method will delete lock file that created by Elasticsearch. This should be called
	 * only after we edit/update ES config file.
	 */
	private static void deleteNodeLockFile(String scriptDirectory) {

		try {

			String lockFileLocation = getLockFileLocation(scriptDirectory);
			logger.info("Going to delete Node.lock file. File location "+lockFileLocation);
			File lockFile = new File(lockFileLocation);

			if (lockFile.exists()) {
				boolean deleteResponse = lockFile.delete();
				if (deleteResponse) {
					logger.info("Already existing lock file was deleted");
				} else {
					logger.severe("Failed to remove Already existing lock file.");
				}
			} else {
				logger.info("Lock file doesn't exists.");
			}
		} catch (Exception e) {
			// Exceptions are swallowed so that a missing or malformed elasticsearch.yml does not
			// fail the caller.
			logger.info("Exception While deleting the Lock file. " + e.getMessage());
		}
	}

	/**LockFile location will be <first path.data entry>/nodes/0/node.lock
	 * elasticsearch.yml is read from <scriptDirectory>/../config/elasticsearch.yml
	 */
	private static String getLockFileLocation(String scriptDirectory) throws Exception {

		FileReader reader = null;
		YamlXContentParser parser2 = null;
		String elasticsearchYMLPath = scriptDirectory + File.separator + ".." + File.separator + "config"
				+ File.separator + "elasticsearch.yml";
		String key = "path.data";

		try {
			File file = new File(elasticsearchYMLPath);
			reader = new FileReader(file);

			YAMLFactory factory = new YAMLFactory();
			JsonParser parser = factory.createParser(file);
			parser2 = new YamlXContentParser(new NamedXContentRegistry(new ArrayList<>()), parser);
			Map<String,Object> yamlMap = parser2.map();
			String dataPath = ((ArrayList) yamlMap.get(key)).get(0).toString();
			String nodeLockPath = dataPath+File.separator+"nodes"+File.separator+"0"+File.separator+"node.lock";
			File nodeLockFile = new File(nodeLockPath);
			nodeLockPath = nodeLockFile.getCanonicalPath();

			return nodeLockPath;

		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception("Unable to get Value from YML. Reason: "+ e.getLocalizedMessage());
		} finally {

			if (parser2 != null) {
				parser2.close();
			}

			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * True only for an existing file or directory that is both readable and writable, so the
	 * source of a copy must also be writable.
	 */
	public static boolean isEveryThingOk(File file)
	{
		if (!file.exists())
		{
			logger.log(Level.INFO, "The File: " + file + " " + "does not exist");
			return false;
		}
		if (!file.isFile() && !file.isDirectory())
		{
			logger.log(Level.INFO, file + " : " + "is not a file");
			return false;
		}
		if (!file.canRead())
		{
			logger.log(Level.INFO, "The File: " + file + " " + "does not have read permission");
			return false;
		}
		if (!file.canWrite())
		{
			logger.log(Level.INFO, "The File: " + file + " " + "does not have write permission");
			return false;
		}

		return true;
	}

	/**
	 * A directory target receives a file with the source's name. Lines are rejoined with CRLF, so
	 * the copy always ends with a line break whatever the original endings were. Returns true once
	 * the write call returns; close errors are only printed.
	 */
	public static boolean copy(String fromFileName, String toFileName)
	{
		boolean ret = false;
		File fromFile = new File(fromFileName);
		File toFile = new File(toFileName);

		FileReader inputFileReader = null;
		FileWriter outFileWriter = null;

		if (isEveryThingOk(fromFile))
		{
			try
			{
				if (toFile.isDirectory())
					toFile = new File(toFile, fromFile.getName());

				inputFileReader = new FileReader(fromFile);
				BufferedReader bfre = new BufferedReader(inputFileReader);

				String Inline = null;
				String wholefile = "";
				while ((Inline = bfre.readLine()) != null)
				{
					wholefile += Inline + "\r\n";
				}

				outFileWriter = new FileWriter(toFile);
				outFileWriter.write(wholefile);

				ret = true;

			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				try
				{
					if (inputFileReader != null)
						inputFileReader.close();
					if (outFileWriter != null)
						outFileWriter.close();
				}
				catch (Exception closeEx)
				{
					closeEx.printStackTrace();
				}
			}
		}
		return ret;
	}
}
