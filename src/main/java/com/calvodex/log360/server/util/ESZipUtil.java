/*
 * Extracts a zip archive into a directory through the ZSecZipSanitizer library under one fixed
 * rule, and can also be run from the command line.
 */
package com.calvodex.log360.server.util;

import com.zoho.security.validator.zip.ZSecZipSanitizer;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class ESZipUtil {

    /**
     * Expects the archive path and then the destination; with fewer than two arguments, the array
     * indexing throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws IOException {
        unzip(args[0],args[1]);
    }

    public static void unzip(String source, String dest) throws IOException {
        ZipSanitizerRule esZipRule = new ZipSanitizerRule("es_extraction","sanitize",40000L,3,160,
                Arrays.asList("bat","sh","jar","yml","properties","policy","txt","textile","conf","keystore","","exe","options","pack.gz","gz","security"),null,null,null);
        File sourceFile = new File(source);
        File destFile = new File(dest);
        ZSecZipSanitizer.extract(esZipRule,sourceFile,destFile);

    }
}
