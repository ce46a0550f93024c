package com.calvodex.ads.fw.roboupdate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;

/**
 * The update settings (RUM params), kept as JSON in <server.home>/conf/RoboUpdateParams.json.
 */
public class RoboUpdateFileUtil {

    private static Path getRUMParamsFile() {
        return Paths.get(System.getProperty("server.home", ".."), "conf", "RoboUpdateParams.json");
    }

    /**
     * The stored params, or an empty object when none are stored yet.
     */
    public static JSONObject getRUMParamsFromFile() throws IOException {
        Path file = getRUMParamsFile();
        if (!Files.exists(file)) {
            return new JSONObject();
        }
        return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    public static void updateRUMParamsToFile(JSONObject rumParams) throws IOException {
        Files.write(getRUMParamsFile(), rumParams.toString(2).getBytes(StandardCharsets.UTF_8));
    }
}
