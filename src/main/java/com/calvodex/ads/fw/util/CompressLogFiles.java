package com.calvodex.ads.fw.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the server's log files into one zip for support.
 */
public class CompressLogFiles {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/**
	 * Zips every file under homeDir/logs, earlier bundles in zipDir left out, into a new
	 * logs_yyyyMMdd_HHmmss.zip in zipDir. Returns that file's name, or null when it fails.
	 */
	public static String compress(String homeDir, String zipDir) {
		Path logsDir = new File(homeDir, "logs").toPath();
		Path archiveDir = new File(zipDir).toPath().toAbsolutePath().normalize();
		String zipName = "logs_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".zip";
		try {
			Files.createDirectories(archiveDir);
			List<Path> logFiles;
			try (Stream<Path> files = Files.walk(logsDir)) {
				logFiles = files.filter(Files::isRegularFile)
						.filter(file -> !file.toAbsolutePath().normalize().startsWith(archiveDir))
						.collect(Collectors.toList());
			}
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archiveDir.resolve(zipName).toFile()))) {
				for (Path file : logFiles) {
					zip.putNextEntry(new ZipEntry(logsDir.relativize(file).toString().replace(File.separatorChar, '/')));
					Files.copy(file, zip);
					zip.closeEntry();
				}
			}
			return zipName;
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Log files of " + homeDir + " not compressed", e);
			return null;
		}
	}
}
