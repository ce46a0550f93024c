/*
 * Serves migration files over HTTP in two steps: getFileMigrationData asks each requested module's
 * loaded implementation for its file list and returns the entries that are existing regular files,
 * adding their size and module name. getMigrationFile then streams one inclusive byte range of a
 * named file. The checksum header must be set before the body is written, so each chunk is read
 * twice, once to hash it and once to send it. A missing file or a directory is answered with 404,
 * and other failures are logged and answered with HTTP 500.
 */
package com.calvodex.log360.server.Log360Migration;

import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Log360FileMigrationHandler {
    private static final Logger LOGGER = Logger.getLogger(Log360FileMigrationHandler.class.getName());

    /**
     * Pairs each migration outcome with a numeric code, read through getValue, which is private
     * and so reachable only from code inside this class.
     */
    public static enum MigrationFileStatus {

        SUCCESS(1), FAILED(2);

        private final int value;

        private MigrationFileStatus(int value) {
            this.value = value;
        }

        private int getValue() {
            return value;
        }
    }

    public static void getFileMigrationData(HttpServletRequest request, HttpServletResponse response) {
        try {
            // The parameter must be a JSON array string of module names, for example ["a","b"]; a
            // malformed value throws here and ends in the 500 branch.
            JSONArray requiredModulesList = new JSONArray(request.getParameter("requiredModulesList"));
            JSONObject resultJSON = getFileMigrationData(requiredModulesList);
            CommonUtil.setResponseJSON(response, resultJSON);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred in File Migration", e);
            try {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "File migration data retrieval failed");
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Failed to send error response", ex);
            }
        }

    }

    /**
     * Walks every module in order and collects the file entries of all modules into one
     * MIGRATION_DETAILS array.
     */
    public static JSONObject getFileMigrationData(JSONArray requiredModulesList) throws Exception {
        JSONObject resultJSON = new JSONObject();
        JSONArray resultList = new JSONArray();
        for (int i = 0; i < requiredModulesList.length(); i++) {
            String moduleName = requiredModulesList.getString(i);
            String modulesClassName = Log360MigrationUtil.getClassName(moduleName);
            // The loaded object must implement Log360FileMigrationInterface, otherwise the cast
            // throws and aborts the whole call; an implementation whose getFileLists returns null,
            // as the interface default does, makes the loop below throw as well.
            Log360FileMigrationInterface ImplClassName = (Log360FileMigrationInterface) Log360MigrationUtil.loadClass(modulesClassName);
            JSONArray fileLists = ImplClassName.getFileLists();
            for (int j = 0; j < fileLists.length(); j++) {
                JSONObject fileDetails = fileLists.getJSONObject(j);
                String fileName = fileDetails.getString("FILE_NAME");
                File file = new File(fileName);
                // isFile is false for directories and for absent paths, so both are dropped
                // silently and the size lookup only runs on regular files.
                if (file.isFile()) {
                    fileDetails.put("FILE_SIZE", Files.size(SecurityFileUtil.getPath(file.getPath())));
                    fileDetails.put("MODULE_NAME", moduleName);
                    // The module's own fileDetails object is modified and added, and a file listed
                    // by two modules appears twice, once per MODULE_NAME.
                    resultList.put(fileDetails);
                }
            }
        }
        resultJSON.put("MIGRATION_DETAILS", resultList);
        return resultJSON;
    }

    /**
     * Transfers a single chunk of a migration file identified by FILE_NAME and
     * the byte range [RANGE_START, RANGE_END], with an SHA-256 checksum of the
     * chunk in the CHUNK_CHECKSUM header.
     *
     * When DELETE_PREV_FILE provides the path of an earlier file, that file is
     * deleted first.
     */
    public static void getMigrationFile(HttpServletRequest request, HttpServletResponse response) {
        try {
            // Clean up previously migrated file if requested
            String deletePrevFile = request.getParameter("DELETE_PREV_FILE");
            // Only a non-empty value triggers deletion, and any failure here is only logged, so
            // the chunk transfer below still runs.
            if (deletePrevFile != null && !deletePrevFile.isEmpty()) {
                try {
                    File prevFile = new File(deletePrevFile);
                    SecurityFileUtil.getPath(prevFile.getPath());
                    // delete is attempted only when the path exists, so an already removed file
                    // produces no warning.
                    if (prevFile.exists() && !prevFile.delete()) {
                        LOGGER.log(Level.WARNING, "Failed to delete previously migrated file: " + deletePrevFile);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Could not delete previous migration file: " + deletePrevFile, e);
                }
            }

            // A missing FILE_NAME makes new File throw NullPointerException, which ends in the 500
            // branch.
            File file = new File(request.getParameter("FILE_NAME"));
            if (!file.exists()) {
                LOGGER.log(Level.SEVERE, "Migration file not found: " + file.getPath());
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found");
                return;
            }
            if (file.isDirectory()) {
                LOGGER.log(Level.INFO, "Migration path is a directory, skipping: " + file.getPath());
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "Path is a directory");
                return;
            }
            SecurityFileUtil.getPath(file.getPath());

            long fileLength = file.length();
            String rangeStartParam = request.getParameter("RANGE_START");
            String rangeEndParam = request.getParameter("RANGE_END");
            long rangeStart = rangeStartParam != null ? Long.parseLong(rangeStartParam) : 0;
            // Bounds are inclusive and RANGE_END is capped at the last byte index. Example: a
            // 100-byte file with RANGE_START=64 and RANGE_END=199 gives rangeEnd 99 and chunkSize
            // 36. For an empty file with no range, rangeEnd is -1 and chunkSize 0. A non-numeric
            // value throws NumberFormatException.
            long rangeEnd = rangeEndParam != null ? Math.min(Long.parseLong(rangeEndParam), fileLength - 1) : fileLength - 1;
            long chunkSize = rangeEnd - rangeStart + 1;

            // URL-encoding in UTF-8 keeps non-ASCII names intact in the header; URLEncoder turns
            // spaces into '+'.
            response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(file.getName(), "UTF-8"));
            // The extension without its dot, or an empty string when the name has none.
            response.setHeader("FILE_TYPE", FilenameUtils.getExtension(file.getName()));
            // The whole file length, while Content-Length below covers only this chunk.
            response.setHeader("TOTAL_FILE_SIZE", String.valueOf(fileLength));

            ServletContext context = request.getServletContext();
            String mimeType = context.getMimeType(file.getAbsolutePath());
            if (mimeType == null) {
                response.setContentType("application/octet-stream");
            } else {
                response.setContentType(mimeType);
            }

            // Declared before any body byte is written; it matches the count the send loop aims to
            // write.
            response.setContentLengthLong(chunkSize);

            // Compute SHA-256 checksum of the chunk before streaming
            MessageDigest chunkDigest = MessageDigest.getInstance("SHA-256");
            // Reads in 64 KiB blocks, capping each read at the bytes still due so nothing past
            // rangeEnd is hashed, and stops early at end of file.
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(rangeStart);
                byte[] buf = new byte[65536];
                long remaining = chunkSize;
                int read;
                while (remaining > 0 && (read = raf.read(buf, 0, (int) Math.min(buf.length, remaining))) != -1) {
                    chunkDigest.update(buf, 0, read);
                    remaining -= read;
                }
            }
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, giving 64 characters; %02x keeps
            // the leading zero, so 0x0a becomes "0a".
            for (byte b : chunkDigest.digest()) {
                sb.append(String.format("%02x", b));
            }
            response.setHeader("CHUNK_CHECKSUM", sb.toString());

            // Repeats the same bounded read from rangeStart and writes each block;
            // try-with-resources closes both the response stream and the file.
            try (ServletOutputStream out = response.getOutputStream(); RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(rangeStart);
                byte[] bufferBytes = new byte[65536];
                long remaining = chunkSize;
                int read;
                while (remaining > 0 && (read = raf.read(bufferBytes, 0, (int) Math.min(bufferBytes.length, remaining))) != -1) {
                    out.write(bufferBytes, 0, read);
                    remaining -= read;
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred in File Migration", e);
            try {
                // sendError throws IllegalStateException once the response is committed, for
                // example after part of the body was written, and that is caught and only logged.
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "File transfer failed");
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Failed to send error response", ex);
            }
        }
    }
}
