// Stand-in for the maker's input validation: unpacks a zip archive under a ZipSanitizerRule. Every
// entry must stay inside the destination. Sizes are counted as the data is written, so an entry
// that claims a small size cannot go past the limits. The archive is read through once before
// anything is written, so one that breaks a limit that refuses it leaves nothing behind; the
// IOException says which limit.
package com.zoho.security.validator.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZSecZipSanitizer {

    private static final Logger LOGGER = Logger.getLogger(ZSecZipSanitizer.class.getName());

    public static void extract(ZipSanitizerRule rule, File source, File destination) throws IOException {
        unpack(rule, source, destination, false);
        unpack(rule, source, destination, true);
    }

    /** Checks every limit on the archive's entries and their data; writes them only when "write". */
    private static void unpack(ZipSanitizerRule rule, File source, File destination, boolean write) throws IOException {
        Path root = destination.toPath().toAbsolutePath().normalize();
        long total = 0;
        int files = 0;
        try (ZipFile zip = new ZipFile(source)) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                Path target = root.resolve(entry.getName()).normalize();
                if (!target.startsWith(root) || target.equals(root)) {
                    throw new IOException(rule.getName() + ": entry " + entry.getName() + " leaves the destination");
                }
                if (entry.isDirectory()) {
                    if (write) {
                        Files.createDirectories(target);
                    }
                    continue;
                }
                String refusal = root.relativize(target).getNameCount() - 1 > rule.getMaxDepth() ? "is nested too deep"
                        : !rule.isAllowedName(target.getFileName().toString()) ? "has an extension that is not allowed" : null;
                if (refusal != null) {
                    if (!rule.isSanitize()) {
                        throw new IOException(rule.getName() + ": entry " + entry.getName() + " " + refusal);
                    }
                    if (write) {
                        LOGGER.log(Level.WARNING, "{0}: entry {1} {2}, left out", new Object[] {rule.getName(), entry.getName(), refusal});
                    }
                    continue;
                }
                if (++files > rule.getMaxFiles()) {
                    throw new IOException(rule.getName() + ": more than " + rule.getMaxFiles() + " files");
                }
                if (write) {
                    Files.createDirectories(target.getParent());
                }
                long written = copy(rule, zip, entry, write ? target : null, total);
                if (written < 0) {
                    if (write) {
                        Files.delete(target);
                        LOGGER.log(Level.WARNING, "{0}: entry {1} is larger than allowed, left out", new Object[] {rule.getName(), entry.getName()});
                    }
                    continue;
                }
                total += written;
            }
        }
    }

    /** Reads the entry, writing it to the target unless that is null; -1 when it broke the file size limit under "sanitize". */
    private static long copy(ZipSanitizerRule rule, ZipFile zip, ZipEntry entry, Path target, long totalBefore) throws IOException {
        Long maxFile = rule.getMaxFileSizeInBytes();
        Integer maxRatio = rule.getMaxCompressionRatio();
        long written = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = zip.getInputStream(entry); OutputStream out = target != null ? Files.newOutputStream(target) : OutputStream.nullOutputStream()) {
            for (int n; (n = in.read(buffer)) > 0;) {
                written += n;
                if (totalBefore + written > rule.getMaxSizeInBytes()) {
                    throw new IOException(rule.getName() + ": the archive unpacks to more than " + rule.getMaxSizeInBytes() + " bytes");
                }
                if (maxRatio != null && entry.getCompressedSize() > 0 && written / entry.getCompressedSize() > maxRatio) {
                    throw new IOException(rule.getName() + ": entry " + entry.getName() + " is compressed more than " + maxRatio + " to 1");
                }
                if (maxFile != null && written > maxFile) {
                    if (!rule.isSanitize()) {
                        throw new IOException(rule.getName() + ": entry " + entry.getName() + " is larger than " + maxFile + " bytes");
                    }
                    written = -1;
                    break;
                }
                out.write(buffer, 0, n);
            }
        }
        return written;
    }
}
