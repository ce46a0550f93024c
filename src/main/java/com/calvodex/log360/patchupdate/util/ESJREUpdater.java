/*
 * Replaces the JRE in the Elasticsearch folder with a new one taken from a zip under the server
 * home. handleESJREChanges stops the shared Elasticsearch and renames its JRE folder to the backup
 * name. updateJre then either reuses an existing jre_new folder or extracts and unpacks the 32- or
 * 64-bit zip into jre_folder_name. It copies that folder into the Elasticsearch JRE location,
 * deletes the backup and removes the extracted folder. The static jre_folder_name and
 * filesUnzipped carry state between these steps, and revertJREFolderName renames the backup back.
 */
package com.calvodex.log360.patchupdate.util;

import com.calvodex.log360.patchupdate.handlers.FileHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

public class ESJREUpdater {
	
	public static final String ZIP_PATH_64 = "ZIP_PATH_64";
	public static final String ZIP_PATH_32 = "ZIP_PATH_32";
	public static final String COPY_SMARTCARD_CACERTS = "COPY_SMARTCARD_CACERTS";
	/**
	 * Folder under productHome that holds the new JRE; every later path in this class is built
	 * from it, and updateJre switches it to jre_new when that folder is reused.
	 */
	public static String jre_folder_name = "es_jre";

	/**
	 * Set only after unzip and unpack both return and never reset here, so
	 * removeJreFolderIfCreated deletes the working folder only once an extraction has fully
	 * succeeded.
	 */
	public static boolean filesUnzipped = false;
	/**
	 * Falls back to the current directory when server.home is unset.
	 */
	private static String productHome = System.getProperty("server.home", ".");
	public static final String JRE_NEW = "jre_new";
	
	static Logger out = Logger.getLogger("ESJREUpdater");
	
	/**
	 * Checks that the Elasticsearch java.exe exists, stops the shared Elasticsearch and renames
	 * its JRE folder to the backup name so it can be replaced; each failure becomes an Exception
	 * whose message is meant for the user.
	 */
	public static void handleESJREChanges() throws Exception {
		
		try {
		
		out.info("Handling ES JRE Changes");
		String esFolder = System.getProperty("server.home", ".") + File.separator + ".."
				+ File.separator + "elasticsearch" + File.separator + "ES";
		// The path uses backslashes and java.exe, so the existence check only matches a Windows
		// layout.
		String javaPath = esFolder + File.separator + ".." + File.separator +"jre\\bin\\java.exe"; 
		
			if(!Files.exists(Paths.get(javaPath))) {
				String message = "Elasticsearch JRE (" + javaPath + ") is missing!" ;
				throw new Exception(message);
			}
		FileHandler.CommonESActions.shutdownCommonES();
			// The rename is tried only when the wrapper is reported down, which matches the
			// locked-folder message given when the rename fails.
			if (FileHandler.handleCommonESActions(FileHandler.CommonESActions.ENSURE_WRAPPER_DOWN)) {
				out.info("Ensure Wrapper is down check returned true. Going to rename the Common ES jre to common_es_jre_backup");
				try {
					FileHandler.renameFolder(FileHandler.ELASTICSEARCH_JRE, FileHandler.COMMON_ES_JRE_BACKUP);
				}
				catch (Exception e) {
					String msg = "Elasticsearch JRE [" + FileHandler.ELASTICSEARCH_JRE
							+ "] is locked by an unknown process. Please ensure Antivirus or any other process is not locking it and try again.";
					out.log(Level.SEVERE, "Failed to backup(rename) Elasticsearch JRE", e);
					throw new Exception(msg);
				}
				out.info("JRE folder backed up to " + FileHandler.COMMON_ES_JRE_BACKUP);
			} else {
				String esBinFolder = (new File(esFolder + File.separator + "bin")).getAbsolutePath();
				String message = "Elasticsearch process is running. Please shutdown EventLog Analyzer and execute "
						+ "stopES.bat from " + esBinFolder + " and try upgrading.";
				throw new Exception(message);
			}
		}
		finally {
			// Runs on every exit path, including each thrown exception, after shutdownCommonES has
			// run.
			FileHandler.CommonESActions.revertChangesForShutdown();
		}
	}
	
	/**
	 * When checkExistingFolder is true and productHome/jre_new is a directory, that folder is used
	 * as is; otherwise the zip named in props is extracted. An extraction failure is only logged,
	 * and the method returns before moveJreFileES, so the Elasticsearch JRE is left untouched and
	 * the caller sees no exception.
	 */
	public static void updateJre(boolean checkExistingFolder, Properties props) throws Exception {

		File jreExistingFolder = new File(productHome + File.separator + JRE_NEW);

		boolean unZipNeeded = true;

		if (checkExistingFolder && jreExistingFolder.exists() && jreExistingFolder.isDirectory()) {
			out.info("jre_new folder already exists");
			jre_folder_name = JRE_NEW;
			unZipNeeded = false;
		}

		if (unZipNeeded) {
			out.info("Unzipping to " + jre_folder_name);
			try {
				handleUnZipJre(props);
			} catch (Exception ex) {
				out.info("Unzipping failed " + ex.getMessage());
				removeJreFolderIfCreated();
				return;
			}
		}
		moveJreFileES();
		removeJreFolderIfCreated();
	}
	
	private static void removeJreFolderIfCreated() {
		if (filesUnzipped) {
			FileHandler.deleteFiles(new File(productHome + File.separator + jre_folder_name));
			out.info("Deleted " + jre_folder_name + " JRE from elasticsearch");
		}
	}
	
	/**
	 * Deletes any current Elasticsearch JRE, copies the new folder into its place and deletes the
	 * backup only after the copy, so a failed copy throws while the backup still exists for
	 * revertJREFolderName.
	 */
	private static void moveJreFileES() throws Exception {

		File esjre = new File(FileHandler.ELASTICSEARCH_JRE);
		if (esjre.exists()) {
			out.info(FileHandler.ELASTICSEARCH_JRE + " folder exists. Going to delete.");
			FileHandler.deleteFiles(esjre);

			out.info("Deleted old JRE from elasticsearch");
		}
		out.info("Copying the jre folder to elasticsearch/jre");

		FileHandler.copyDirectory(new File(productHome + File.separator + jre_folder_name),
				new File(FileHandler.ELASTICSEARCH_JRE));

		out.info("Finished copying new JRE from Log360 to elasticsearch");

		File esjrebackup = new File(FileHandler.COMMON_ES_JRE_BACKUP);
		if (esjrebackup.exists()) {
			out.info(FileHandler.COMMON_ES_JRE_BACKUP + " folder exists. Going to delete.");
			FileHandler.deleteFiles(esjrebackup);
			out.info("Deleted esjrebackup JRE from elasticsearch");
		}
	}


	/**
	 * 
	 * @category This method will unzip the 32 or 64 bit JRE zip into the
	 *           jre_folder_name folder and unpack its packed files
	 */
	public static void handleUnZipJre(Properties prop) throws Exception {
		
		// sun.arch.data.model gives the JVM's bitness; any value other than "64" selects the
		// 32-bit zip.
		String processorArchitecture = System.getProperty("sun.arch.data.model");
		
		if (processorArchitecture.equals("64")) {
			// ZIP_PATH_64 in prop overrides the default productHome/jre_64.zip; ZIP_PATH_32 works
			// the same way below.
			String path = prop.getProperty(ZIP_PATH_64, productHome + File.separator + "jre_64.zip");
			unzipJREFolder(path);
			out.log(Level.INFO, "Unzipped jre_64.zip into " + jre_folder_name + " folder");
		} else {
			String path = prop.getProperty(ZIP_PATH_32, productHome + File.separator + "jre_32.zip");
			unzipJREFolder(path);
			out.log(Level.INFO, "Unzipped jre_34.zip into " + jre_folder_name + " folder");
		}
		unpackJREFiles();
		// Reached only when both unzip and unpack return, so a failure in either leaves the flag
		// unchanged.
		filesUnzipped = true;

		// Deleting jre_XX.zip files
		FileHandler.deleteFiles(new File(prop.getProperty(ZIP_PATH_32, productHome + File.separator + "jre_32.zip")));
		// The other zip is deleted as well, whichever architecture was extracted, using the same
		// override-or-default path.
		FileHandler.deleteFiles(new File(prop.getProperty(ZIP_PATH_64, productHome + File.separator + "jre_64.zip")));

		/**
		 * copy smart card CA certificates if requested
		 */
		if ("true".equalsIgnoreCase(prop.getProperty(COPY_SMARTCARD_CACERTS, "false"))) {
			// Matches "true" in any case, and then overwrites the zip's cacerts with the one from
			// the existing JRE.
			copySmartCardCertificates();
		}
	}

	/**
	 * 
	 * @category This method will unzip jre_XX into the jre_folder_name folder
	 */
	private static void unzipJREFolder(String jreZipFile) throws Exception {
		FileInputStream fis = null;
		ZipInputStream zis = null;
		String jreNewDirectory = productHome + File.separator + jre_folder_name;

		if (!new File(jreNewDirectory).exists()) {
			new File(jreNewDirectory).mkdirs();
		}

		try {
			fis = new FileInputStream(jreZipFile);
			zis = new ZipInputStream(fis);
			byte[] buffer = new byte[1024];
			// Each entry's canonical path must equal the target folder or start with it plus a
			// separator. Canonicalising resolves .. segments, so an entry such as ../x.txt throws
			// before anything is written, and the separator stops a sibling such as jre_newX from
			// passing the prefix test.
			String basePath = new File(jreNewDirectory).getCanonicalPath();
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				String fileName = ze.getName();
				String newFile = jreNewDirectory + File.separator + fileName;
				String entryPath = new File(newFile).getCanonicalPath();
				if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
					throw new Exception("Zip entry is outside of the target directory: " + fileName);
				}
				out.log(Level.INFO,"file unzip : {0}",new String[] { newFile });
				if (ze.isDirectory()) {
					new File(newFile).mkdirs();
				} else {
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(newFile);
						int len;
						// ZipInputStream.read returns -1 at the end of the current entry, so this
						// loop copies exactly one entry.
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
					} finally {
						if (fos != null) {
							fos.close();
						}
					}
				}
			}
		} finally {
			if (zis != null) {
				zis.closeEntry();
				zis.close();
			}
			if (fis != null) {
				fis.close();
			}
		}
		// copying the nested jre folder content to top layer jre folder
		FileUtils.copyDirectory(new File(jreNewDirectory + File.separator + "jre"), new File(jreNewDirectory));
		// The zip must hold a top-level jre folder. Its contents were copied up one level just
		// above, and removing the nested copy leaves bin and lib directly under the target folder,
		// where unpackJREFiles looks. Without that folder, commons-io copyDirectory throws and
		// updateJre stops.
		FileUtils.deleteDirectory(new File(jreNewDirectory + File.separator + "jre"));

	}

	/**
	 * 
	 * @category This method will convert packFile into jarFile within the jre_folder_name folder
	 */
	private static void unpackJREFiles() throws Exception {
		out.log(Level.INFO,
				"Extracting packed files from " + jre_folder_name + " folder..");
		try {
			String libFolder = productHome + File.separator + jre_folder_name + File.separator + "lib";
			// listFiles matches by suffix, so this finds files such as rt.pack.gz anywhere under
			// lib.
			String[] extensions = new String[] { "pack.gz" };
			File folderPath = new File(libFolder);
			Collection<File> files = FileUtils.listFiles(folderPath, extensions, true);
			out.log(Level.INFO,"Total files to unpack : " + files.size());
			// All unpack200 calls and the final java -Xshare:dump are chained with && into one
			// cmd.exe /c argument. cmd therefore stops at the first failing step, and that exit
			// code is what waitFor returns.
			ArrayList commandList = new ArrayList();
			commandList.add("cmd.exe");
			commandList.add("/c");
			StringBuilder command = new StringBuilder();
			String unpackCmd = "\"" + productHome + File.separator + jre_folder_name + File.separator + "bin"
					+ File.separator + "unpack200\" -J -mx200M -r ";
			for (File packedFile : files) {

				String fileName = packedFile.getName();
				String parentFolder = packedFile.getParent();
				// Strips the 8-character ".pack.gz" suffix, so lib/rt.pack.gz becomes lib/rt.jar.
				String jarFile = parentFolder + File.separator + fileName.substring(0, fileName.length() - 8) + ".jar";
				String inFile = packedFile.toString();
				if (!command.toString().equals("")) {
					command.append(" && ");
				}

				command.append(unpackCmd);
				command.append("\"" + inFile + "\" ");
				command.append("\"" + jarFile + "\"");
			}
			// With no packed files, the whole command is just the java -Xshare:dump call.
			if (!command.toString().equals("")) {
				command.append(" && ");
			}

			// -Xshare:dump builds the class data sharing archive for the new JRE, using that JRE's
			// own java.
			command.append("\"" + productHome + File.separator + jre_folder_name + File.separator + "bin"
					+ File.separator + "java\" -Xshare:dump");
			commandList.add(command.toString());
			out.log(Level.INFO,"Unpack cmd : " + commandList);

			ProcessBuilder processBuilder = new ProcessBuilder(commandList);
			// Merging stderr into stdout lets one reader drain all output, and reading to the end
			// before waitFor keeps the child from blocking on a full pipe.
			processBuilder.redirectErrorStream(true);
			Process proc = processBuilder.start();
			BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line;
			while (true) {
				line = r.readLine();
				if (line == null) {
					break;
				}
				out.log(Level.INFO,line);
			}
			if (proc.waitFor() != 0) {
				throw new Exception("Unpack command failed with exit code " + proc.exitValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// unpack200 -r removes each file it unpacks; one left packed makes a broken JRE, which
			// must not replace the Elasticsearch one. Without any, only the -Xshare:dump step is lost.
			if (!FileUtils.listFiles(new File(productHome + File.separator + jre_folder_name + File.separator + "lib"), new String[] { "pack.gz" }, true).isEmpty()) {
				throw e;
			}
		}
	}

	/**
	 * 
	 * @category This method will copy smartcard cacerts from existing jre folder to
	 *           the jre_folder_name folder
	 */
	private static void copySmartCardCertificates() throws Exception {

		// The source is the JRE directly under productHome, not the Elasticsearch one.
		String sourceFileLocation = productHome + File.separator + "jre" + File.separator + "lib" + File.separator
				+ "security" + File.separator + "cacerts";
		String destinationFileLocation = productHome + File.separator + jre_folder_name + File.separator + "lib"
				+ File.separator + "security" + File.separator + "cacerts";
		File sourceFile = new File(sourceFileLocation);
		File destinationFile = new File(destinationFileLocation);
		FileHandler.copyFile(sourceFile, destinationFile);
	}

	/**
	 * Renames the backup back to the Elasticsearch JRE name; a failure is only logged, so the
	 * caller cannot tell whether the revert happened.
	 */
	public static void revertJREFolderName() {
		try {
			FileHandler.renameFolder(FileHandler.COMMON_ES_JRE_BACKUP, FileHandler.ELASTICSEARCH_JRE);
		} catch (Exception e) {
			out.info("JRE folder name revert failed" + e.getMessage());
		}

	}

}
