/*
 * Decides whether a dotted version string lies between 1.8 inclusive and 14 exclusive. It parses
 * the string into integer components and compares them one by one. Any parse failure makes
 * checkVersion return false rather than throw. trimVersion separately cuts a version down to its
 * leading numeric components.
 */
package com.zoho.za.dae.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class ESJavaVersionChecker {
    private static final List<Integer> JAVA_8 = Arrays.asList(1, 8); //java 1.8
    private static final List<Integer> JAVA_14 = Arrays.asList(14); // Java 14 and above is not supported
    public static Logger logger = Logger.getLogger(ESJavaVersionChecker.class.getName());

    public static boolean checkVersion(String version) {
        try {
            logger.log(Level.INFO, "Checking version " + version);
            List<Integer> current = parse(version);
            // Missing components count as zero, so 1.8 equals 1.8.0 and 14 equals 14.0.0. Thus 11
            // passes, while 14.0.1 and 1.7 fail.
            if (compare(current, JAVA_8) >= 0 && compare(current, JAVA_14) < 0) {
                logger.log(Level.INFO, "Version compatible");
                return true;
            } else {
                logger.log(Level.INFO, "Version incompatible");
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking Version " + e.getMessage());
            return false;
        }
    }

    private static List<Integer> parse(String value) {
        // Only digit groups separated by single dots are accepted. A string such as 1.8.0_292, or
        // an empty one, throws here, and checkVersion catches it.
        if (!value.matches("^0*[0-9]+(\\.[0-9]+)*$")) {
            throw new IllegalArgumentException(value);
        }
        List<Integer> version = new ArrayList<>();
        String[] components = value.split("\\.");
        for (String component : components) {
            version.add(Integer.valueOf(component));
        }
        return version;
    }

    /**
     * Returns -1, 0 or 1 like a comparator, padding the shorter list with zeros.
     */
    private static int compare(List<Integer> left, List<Integer> right) {
        int len = Math.max(left.size(), right.size());
        for (int i = 0; i < len; i++) {
            int l = i < left.size() ? left.get(i).intValue() : 0;
            int r = i < right.size() ? right.get(i).intValue() : 0;
            if (l < r) {
                return -1;
            }
            if (r < l) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Keeps components up to the first non-numeric one and rejoins them with dots, with leading
     * zeros dropped by Integer.valueOf. Examples: 1.8.0_292 gives 1.8, and 11.0.2 gives 11.0.2. A
     * string whose first part is not numeric gives an empty string.
     */
    public static String trimVersion(String version) {
        String[] splits = version.split("\\.");
        StringBuilder stringBuilder = new StringBuilder();
        String toReturn ="";
        for(String number:splits){
            if(!StringUtils.isNumeric(number)){
               break;
            }
            stringBuilder.append(Integer.valueOf(number));
            stringBuilder.append(".");
        }
        if(stringBuilder.length()>0) {
            toReturn = stringBuilder.toString();
            toReturn = toReturn.substring(0, toReturn.length() - 1);
        }
        return toReturn;
    }
}
