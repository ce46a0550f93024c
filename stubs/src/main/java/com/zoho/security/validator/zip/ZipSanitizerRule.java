// Stand-in for the maker's input validation: the limits an archive is unpacked under. Sizes are
// in kilobytes; the depth counts the folders above an entry; an extension may be compound
// ("pack.gz"), and "" allows names without one. The last three limits are optional (null).
package com.zoho.security.validator.zip;

import java.util.List;
import java.util.Locale;

public class ZipSanitizerRule {

    private final String name;
    private final String action;
    private final long maxSizeInKB;
    private final int maxDepth;
    private final int maxFiles;
    private final List<String> allowedExtensions;
    private final List<String> blockedExtensions;
    private final Long maxFileSizeInKB;
    private final Integer maxCompressionRatio;

    /**
     * action "sanitize" leaves out an entry that breaks a per-entry limit (extension, depth, file
     * size) and unpacks the rest; any other action refuses the whole archive. The total size, the
     * file count and the compression ratio always refuse it.
     */
    public ZipSanitizerRule(String name, String action, long maxSizeInKB, int maxDepth, int maxFiles, List<String> allowedExtensions,
            List<String> blockedExtensions, Long maxFileSizeInKB, Integer maxCompressionRatio) {
        this.name = name;
        this.action = action;
        this.maxSizeInKB = maxSizeInKB;
        this.maxDepth = maxDepth;
        this.maxFiles = maxFiles;
        this.allowedExtensions = allowedExtensions;
        this.blockedExtensions = blockedExtensions;
        this.maxFileSizeInKB = maxFileSizeInKB;
        this.maxCompressionRatio = maxCompressionRatio;
    }

    String getName() {
        return name;
    }

    boolean isSanitize() {
        return "sanitize".equalsIgnoreCase(action);
    }

    long getMaxSizeInBytes() {
        return maxSizeInKB * 1024;
    }

    int getMaxDepth() {
        return maxDepth;
    }

    int getMaxFiles() {
        return maxFiles;
    }

    Long getMaxFileSizeInBytes() {
        return maxFileSizeInKB == null ? null : maxFileSizeInKB * 1024;
    }

    Integer getMaxCompressionRatio() {
        return maxCompressionRatio;
    }

    /** Whether a file of that name may be unpacked by its extension. */
    boolean isAllowedName(String fileName) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (blockedExtensions != null && hasExtension(lower, blockedExtensions)) {
            return false;
        }
        return allowedExtensions == null || (lower.indexOf('.') < 0 && allowedExtensions.contains("")) || hasExtension(lower, allowedExtensions);
    }

    private static boolean hasExtension(String lowerName, List<String> extensions) {
        for (String extension : extensions) {
            if (!extension.isEmpty() && lowerName.endsWith("." + extension.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
