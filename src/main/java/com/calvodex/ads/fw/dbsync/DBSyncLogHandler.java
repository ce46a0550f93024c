package com.calvodex.ads.fw.dbsync;

import com.calvodex.ads.fw.security.CipherUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The log of the events this server publishes: one JSON event a line in
 * server.home/data/dbsync/events.log, numbered from 1; the latest number is kept encrypted with
 * the DBSYNC_ENCRYPT_DECRYPT key in server.home/data/logIndex.dat.
 */
public class DBSyncLogHandler {

	private static Logger out = Logger.getLogger("ADSDBSyncLogger");
	private static File dataDirectory;

	private DBSyncLogHandler() {
	}

	/**
	 * Sets the log's place under server.home/data and creates it.
	 */
	public static synchronized void initializeFilePath() {
		dataDirectory = new File(System.getProperty("server.home") + File.separator + "data");
		new File(dataDirectory, "dbsync").mkdirs();
	}

	private static synchronized File getDataDirectory() {
		if (dataDirectory == null) {
			initializeFilePath();
		}
		return dataDirectory;
	}

	static File getLogFile() {
		return new File(new File(getDataDirectory(), "dbsync"), "events.log");
	}

	private static File getIndexFile() {
		return new File(getDataDirectory(), "logIndex.dat");
	}

	/**
	 * Begins a new log, numbered from 1 again: the index and events written under an earlier
	 * DBSYNC_ENCRYPT_DECRYPT key are not read again.
	 */
	public static synchronized void startNewLog() {
		getIndexFile().delete();
		getLogFile().delete();
	}

	/**
	 * The number of the latest event as text (the form the products exchange it in), "0" before
	 * the first.
	 */
	public static String getLatestIndex() {
		return String.valueOf(getLatestEventId());
	}

	/**
	 * The number of the latest event, 0 before the first.
	 */
	static synchronized long getLatestEventId() {
		File indexFile = getIndexFile();
		if (!indexFile.exists()) {
			return 0;
		}
		try (BufferedReader reader = new BufferedReader(new FileReader(indexFile))) {
			return Long.parseLong(CipherUtil.decrypt(reader.readLine(), "DBSYNC_ENCRYPT_DECRYPT").trim());
		} catch (Exception e) {
			out.log(Level.SEVERE, "Unreadable DB sync log index " + indexFile, e);
			throw new IllegalStateException("Unreadable DB sync log index " + indexFile, e);
		}
	}

	private static void setLatestIndex(long index) throws Exception {
		Files.write(getIndexFile().toPath(), (CipherUtil.encrypt(String.valueOf(index), "DBSYNC_ENCRYPT_DECRYPT") + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Numbers the event and appends it to the log. An event without rows is not logged.
	 */
	public static synchronized void addEvent(JSONObject event) throws Exception {
		if (event == null || event.optJSONArray("ROWS") == null || event.getJSONArray("ROWS").isEmpty()) {
			return;
		}
		long index = getLatestEventId() + 1;
		event.put("EVENT_ID", index);
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(getLogFile(), true), StandardCharsets.UTF_8)) {
			writer.write(event.toString());
			writer.write(System.lineSeparator());
		}
		setLatestIndex(index);
		out.log(Level.FINE, "DB sync event {0} logged with {1} rows", new Object[] { index, event.getJSONArray("ROWS").length() });
	}

	/**
	 * The logged events after the given number, at most max of them, oldest first.
	 */
	public static synchronized JSONArray getEvents(long afterEventId, int max) throws IOException {
		JSONArray events = new JSONArray();
		File logFile = getLogFile();
		if (!logFile.exists()) {
			return events;
		}
		try (BufferedReader reader = Files.newBufferedReader(logFile.toPath(), StandardCharsets.UTF_8)) {
			String line;
			while ((line = reader.readLine()) != null && events.length() < max) {
				if (!line.isEmpty()) {
					JSONObject event = new JSONObject(line);
					if (event.getLong("EVENT_ID") > afterEventId) {
						events.put(event);
					}
				}
			}
		}
		return events;
	}

	/**
	 * Drops the events up to the given number from the log; the numbering goes on.
	 */
	static synchronized int removeEventsUpTo(long eventId) throws IOException {
		File logFile = getLogFile();
		if (!logFile.exists()) {
			return 0;
		}
		File kept = new File(logFile.getPath() + ".tmp");
		int removed = 0;
		try (BufferedReader reader = Files.newBufferedReader(logFile.toPath(), StandardCharsets.UTF_8);
				Writer writer = new OutputStreamWriter(new FileOutputStream(kept), StandardCharsets.UTF_8)) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.isEmpty()) {
					continue;
				}
				if (new JSONObject(line).getLong("EVENT_ID") <= eventId) {
					removed++;
				} else {
					writer.write(line);
					writer.write(System.lineSeparator());
				}
			}
		}
		Files.move(kept.toPath(), logFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return removed;
	}
}
