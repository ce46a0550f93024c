/*
 * Builds zip archives in a JUnit temp directory and runs ESZipUtil.unzip on them. From a
 * four-entry archive, only the config file and the bin script are extracted. An archive holding 40
 * MB in one entry is refused with an IOException whose message contains "more than", and no output
 * directory is created.
 */
package com.calvodex.log360.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ESZipUtilTest {

    /**
     * JUnit creates a new directory for each test and removes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void unpacksTheAllowedFilesOfAnArchiveAndLeavesOutOthers() throws Exception {
        Path zip = dir.resolve("es.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            entry(out, "ES/config/elasticsearch.yml", "cluster.name: log360".getBytes());
            entry(out, "ES/bin/elasticsearch", "#!/bin/sh".getBytes());
            // This entry and the deep-path entry below are both expected to be absent after
            // unpacking.
            entry(out, "ES/lib/native.dll", new byte[10]);
            entry(out, "ES/a/b/c/deep.txt", new byte[10]);
        }

        ESZipUtil.unzip(zip.toString(), dir.resolve("out").toString());

        assertEquals("cluster.name: log360", Files.readString(dir.resolve("out/ES/config/elasticsearch.yml")));
        assertTrue(Files.exists(dir.resolve("out/ES/bin/elasticsearch")));
        assertFalse(Files.exists(dir.resolve("out/ES/lib/native.dll")));
        assertFalse(Files.exists(dir.resolve("out/ES/a/b/c/deep.txt")));
    }

    @Test
    void refusesAnArchiveThatUnpacksToMoreThan40000KB() throws Exception {
        Path zip = dir.resolve("big.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("ES/lib/big.jar"));
            // 1 << 20 is 1,048,576 bytes; 40 writes make 41,943,040 bytes, or 40,960 KB, which is
            // over 40000 KB.
            byte[] megabyte = new byte[1 << 20];
            for (int i = 0; i < 40; i++) {
                out.write(megabyte);
            }
        }
        IOException refused = assertThrows(IOException.class, () -> ESZipUtil.unzip(zip.toString(), dir.resolve("out").toString()));
        assertTrue(refused.getMessage().contains("more than"), refused.getMessage());
        // The out directory does not exist after the refusal, so nothing was written for this
        // archive.
        assertFalse(Files.exists(dir.resolve("out")));
    }

    /**
     * Writes one whole entry and closes it, so the next putNextEntry starts a new one.
     */
    private static void entry(ZipOutputStream out, String name, byte[] data) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }
}
