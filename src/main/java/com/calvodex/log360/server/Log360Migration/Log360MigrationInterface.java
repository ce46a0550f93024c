package com.calvodex.log360.server.Log360Migration;

import org.json.JSONObject;

/**
 * interface that all migration modules must implement to participate in the migration framework
 */
public interface Log360MigrationInterface {

    /**
     * Returns whether migration is required for this module.
     * By default, the module does not require migration.
     */
    default boolean isModuleMigrationRequired() {
        return false;
    }

    /**
     * Returns the migration data for this module.
     * By default, returns null (module doesn't provide migration data).
     */
    default JSONObject getMigrationData() {
        return null;
    }

}
