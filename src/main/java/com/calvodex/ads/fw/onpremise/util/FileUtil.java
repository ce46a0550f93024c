package com.calvodex.ads.fw.onpremise.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.json.JSONObject;

/**
 * Saves a file uploaded in a multipart request under the server's temp folder.
 */
public class FileUtil {

    /**
     * The named part among the request's parts: {FILE, FILE_NAME}, or an empty object when the
     * request has no such file.
     */
    public static JSONObject getFileFromMultipartRequest(List items, String fieldName) throws IOException {
        for (Object item : items) {
            if (item instanceof Part && fieldName.equals(((Part) item).getName())) {
                return saveFile((Part) item);
            }
        }
        return new JSONObject();
    }

    public static JSONObject getFileFromRequest(HttpServletRequest request, String fieldName) throws IOException {
        try {
            Part part = request.getPart(fieldName);
            return part == null ? new JSONObject() : saveFile(part);
        } catch (ServletException e) {
            throw new IOException("The request is not a multipart request", e);
        }
    }

    private static JSONObject saveFile(Part part) throws IOException {
        JSONObject fileJson = new JSONObject();
        String submittedName = part.getSubmittedFileName();
        if (submittedName == null || submittedName.isEmpty()) {
            return fileJson;
        }
        // Only the last path element of the name the browser sent is kept.
        String fileName = Paths.get(submittedName.replace('\\', '/')).getFileName().toString();
        Path tempFolder = Paths.get(System.getProperty("server.home", ".."), "temp");
        Files.createDirectories(tempFolder);
        File file = Files.createTempDirectory(tempFolder, "upload").resolve(fileName).toFile();
        try (InputStream in = part.getInputStream()) {
            Files.copy(in, file.toPath());
        }
        fileJson.put("FILE", file);
        fileJson.put("FILE_NAME", fileName);
        return fileJson;
    }
}
