package com.calvodex.ads.fw.common.security;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Guards file access by path: only files inside the server home may be reached.
 */
public class SecurityFileUtil
{
    private SecurityFileUtil()
    {
    }

    /**
     * The normalized absolute path; a path outside the server home throws SecurityException.
     */
    public static Path getPath(String fileName)
    {
        Path home = Paths.get(System.getProperty("server.home", ".")).toAbsolutePath().normalize();
        Path path = Paths.get(fileName).toAbsolutePath().normalize();
        if (!path.startsWith(home)) {
            throw new SecurityException("Access to " + fileName + " outside the server home is not allowed");
        }
        return path;
    }
}
