package com.zoho.za.dae.utils;

import java.io.IOException;
import java.util.List;

/**
 * Runs the operating-system commands of the node management.
 */
public class Utils {

    /** Starts the command (its words as a list); the caller reads its output. */
    public static Process executeCmd(List<String> command) throws IOException {
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }
}
