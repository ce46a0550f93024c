package com.calvodex.ads.fw.patchupdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

/**
 * Moves the product to a new JRE during an update: the JRE zip is unpacked into
 * <server.home>/jre_new, and the service wrapper is pointed at it.
 */
public class JREUpdater {

    private static final Logger LOGGER = Logger.getLogger(JREUpdater.class.getName());
    private static final String JRE_NEW = "jre_new";

    /**
     * Unpacks ZIP_PATH_64 (or ZIP_PATH_32 on a 32-bit JVM) into jre_new, checks that its release
     * file names expected_version when one is given, and copies the current JRE's cacerts into it
     * when COPY_SMARTCARD_CACERTS is "true".
     */
    public static void migrateJRE(Properties jreProp) throws Exception {
        String home = System.getProperty("server.home", "..");
        File zip = new File(jreProp.getProperty("64".equals(System.getProperty("sun.arch.data.model")) ? "ZIP_PATH_64" : "ZIP_PATH_32"));
        File jreNew = new File(home, JRE_NEW);
        FileUtils.deleteDirectory(jreNew);
        unzip(zip, jreNew.toPath());
        // A zip that holds one top folder "jre" is flattened into jre_new.
        File nested = new File(jreNew, "jre");
        if (nested.isDirectory()) {
            FileUtils.copyDirectory(nested, jreNew);
            FileUtils.deleteDirectory(nested);
        }
        String expectedVersion = jreProp.getProperty("expected_version");
        if (expectedVersion != null) {
            Properties release = new Properties();
            try (InputStream in = new FileInputStream(new File(jreNew, "release"))) {
                release.load(in);
            }
            String version = release.getProperty("JAVA_VERSION", "").replace("\"", "");
            if (!version.equals(expectedVersion)) {
                FileUtils.deleteDirectory(jreNew);
                throw new IOException("The JRE in " + zip + " is " + version + ", not " + expectedVersion);
            }
        }
        if ("true".equalsIgnoreCase(jreProp.getProperty("COPY_SMARTCARD_CACERTS", "false"))) {
            Path cacerts = new File(home, "jre").toPath().resolve("lib").resolve("security").resolve("cacerts");
            Files.copy(cacerts, jreNew.toPath().resolve("lib").resolve("security").resolve("cacerts"), StandardCopyOption.REPLACE_EXISTING);
        }
        LOGGER.log(Level.INFO, "JRE from {0} is ready in {1}", new Object[]{zip, jreNew});
    }

    /**
     * Points wrapper.java.command at jre_new and marks the contents with a "JRE Migration" comment,
     * so that they are changed once only.
     */
    public static void updateWrapper(StringBuilder wrapperContents) {
        String separator = System.getProperty("line.separator");
        String[] lines = wrapperContents.toString().split("\r?\n", -1);
        StringBuilder updated = new StringBuilder("# JRE Migration: the product runs on ../" + JRE_NEW).append(separator);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.trim().startsWith("wrapper.java.command=")) {
                line = "wrapper.java.command=../" + JRE_NEW + "/bin/java";
            }
            updated.append(line);
            if (i < lines.length - 1) {
                updated.append(separator);
            }
        }
        wrapperContents.setLength(0);
        wrapperContents.append(updated);
    }

    private static void unzip(File zip, Path target) throws IOException {
        Path base = target.toAbsolutePath().normalize();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                Path path = base.resolve(entry.getName()).normalize();
                if (!path.startsWith(base)) {
                    throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(path);
                } else {
                    Files.createDirectories(path.getParent());
                    Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
                    // A zip keeps no file modes: the programs in bin are made runnable again.
                    if (path.getParent().getFileName().toString().equals("bin")) {
                        path.toFile().setExecutable(true);
                    }
                }
            }
        }
    }
}
