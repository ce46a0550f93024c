package com.calvodex.ads.fw.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Stand-in for the upload of log bundles to the maker's support site: the bundle stays on this
 * machine, in logs/uploads under the server home, with a JSON note of the sender, recipient and
 * message. The builds whose logs were stored are listed in logs/uploads/uploaded_builds.properties.
 */
public class BonitasUpload {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	private static File getUploadDir() {
		return new File(System.getProperty("server.home"), "logs" + File.separator + "uploads");
	}

	/**
	 * True when the logs of this build have been stored before.
	 */
	public static boolean isLogsUploaded(long buildNo) {
		return loadUploadedBuilds().containsKey(String.valueOf(buildNo));
	}

	/**
	 * Packs the server's logs, stores them with the note and returns the bundle's location, or null
	 * when it fails.
	 */
	public static synchronized String uploadAndGetBonitasURL(String fromAddress, String toAddress, String message, boolean isMailRequired, String buildNo) {
		File uploadDir = getUploadDir();
		String bundleName = CompressLogFiles.compress(System.getProperty("server.home"), uploadDir.getPath());
		if (bundleName == null) {
			return null;
		}
		try {
			File bundle = new File(uploadDir, bundleName);
			JSONObject note = new JSONObject();
			note.put("FROM_ADDRESS", fromAddress);
			note.put("TO_ADDRESS", toAddress);
			note.put("MESSAGE", message);
			note.put("IS_MAIL_REQUIRED", isMailRequired);
			note.put("BUILD_NO", buildNo);
			note.put("FILE_NAME", bundleName);
			Files.write(new File(uploadDir, bundleName + ".json").toPath(), note.toString().getBytes(StandardCharsets.UTF_8));
			String url = bundle.toURI().toString();
			Properties uploadedBuilds = loadUploadedBuilds();
			uploadedBuilds.setProperty(buildNo, url);
			try (OutputStream out = new FileOutputStream(new File(uploadDir, "uploaded_builds.properties"))) {
				uploadedBuilds.store(out, "Builds whose logs are stored");
			}
			return url;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Logs of build " + buildNo + " not stored", e);
			return null;
		}
	}

	private static Properties loadUploadedBuilds() {
		Properties uploadedBuilds = new Properties();
		File record = new File(getUploadDir(), "uploaded_builds.properties");
		if (record.exists()) {
			try (InputStream in = new FileInputStream(record)) {
				uploadedBuilds.load(in);
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception while reading " + record, e);
			}
		}
		return uploadedBuilds;
	}
}
