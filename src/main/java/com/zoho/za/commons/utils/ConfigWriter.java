package com.zoho.za.commons.utils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.transaction.file.FileResourceManager;
import org.apache.commons.transaction.file.ResourceManagerException;

/**
 * Writes a map of keys as the configuration file, inside the file transaction of
 * FileUtils.updateConfigFile.
 */
@FunctionalInterface
public interface ConfigWriter {

    void apply(Map<String, Object> payload, Path filePath, String transactionId, FileResourceManager resourceManager)
            throws IOException, ResourceManagerException;
}
