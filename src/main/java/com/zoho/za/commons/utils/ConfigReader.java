package com.zoho.za.commons.utils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

/**
 * Reads a configuration file into a map of its keys (FileUtils.updateConfigFile).
 */
@FunctionalInterface
public interface ConfigReader {

    Map apply(Path path) throws IOException;
}
