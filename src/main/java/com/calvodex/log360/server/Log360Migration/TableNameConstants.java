/*
 * Holds the table and column names of the module registry that the handler and util query for
 * module names and class paths.
 */
package com.calvodex.log360.server.Log360Migration;

public final class  TableNameConstants {
    public static final class LOG360_MIGRATION_MODULES{
        public static final String TABLE="Log360MigrationModule";
        public static final String MODULE_ID="MODULE_ID";
        public static final String MODULE_NAME="MODULE_NAME";
        public static final String CLASS_PATH="CLASS_PATH";

    }

}
