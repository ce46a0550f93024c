package com.calvodex.adk.fw.util;

/**
 * NativeActionConstants - Denotes the constant used in the native layer
 */
public class NativeActionConstants {

    /**
     * Table and column names that map an operation name to an adapter class name, read by
     * NativeObjectFactory.
     */
    public class NATIVEACTIONSLOADER {
        public static final String TABLE = "NativeActionsLoader";
        public static final String ID = "ID";
        public static final String OPERATION = "OPERATION";
        public static final String CLASSNAME = "CLASS_NAME";
    }
}
