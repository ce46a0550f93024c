package com.calvodex.log360.server.adsync.scheduler;

import static com.calvodex.testsupport.TestDb.sql;
import static com.calvodex.testsupport.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The AD-sync clean-up tasks, as the task engine runs them. */
class ADSyncCleanUpSchedulerTest {

    private static final String[] TABLES = {"MDC_q7old", "MDC_q7new", "MULTI_DC_q7kept", "ADSADLinkedAttrMemberDetails_q7", "Q7Obj_q7temp"};

    @Test
    void tempTablesOlderThanFourHoursAreDropped() throws Exception {
        long fiveHoursAgo = System.currentTimeMillis() - 5 * 3600 * 1000L;
        for (String table : TABLES) {
            sql("CREATE TABLE " + table + " (ID BIGINT)");
            sql("INSERT INTO TableDetails (TABLE_NAME) VALUES (?)", table);
        }
        sql("COMMENT ON TABLE MDC_q7old IS '" + fiveHoursAgo + "'");
        sql("COMMENT ON TABLE MDC_q7new IS '" + System.currentTimeMillis() + "'");
        sql("INSERT INTO ADSADSyncMultiDCResults (TABLE_NAME) VALUES ('MULTI_DC_q7kept')");
        sql("INSERT INTO ADSADSyncObjects (OBJECT_ID, OBJECT_TYPE) VALUES (9901, 'Q7Obj')");

        new ADSyncTempTableCleanUpScheduler().executeTask(null);

        assertEquals("mdc_q7new multi_dc_q7kept", value("SELECT string_agg(tablename, ' ' ORDER BY tablename) FROM pg_tables"
                + " WHERE tablename IN ('mdc_q7old', 'mdc_q7new', 'multi_dc_q7kept', 'adsadlinkedattrmemberdetails_q7', 'q7obj_q7temp')"));
    }

    @Test
    void domainContentOfEarlierDaysIsRemoved() throws Exception {
        Path content = Paths.get(System.getProperty("server.home"), "domainContent");
        Path today = Files.createDirectories(content.resolve(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        Path earlier = Files.createDirectories(content.resolve("2001-01-01/users"));
        try {
            new ADSyncTempFileCleanUpScheduler().executeTask(null);
            assertTrue(Files.isDirectory(today));
            assertFalse(Files.exists(earlier.getParent()));
        } finally {
            FileUtils.deleteDirectory(content.toFile());
        }
    }

    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        for (String table : TABLES) {
            sql("DROP TABLE IF EXISTS " + table);
            sql("DELETE FROM TableDetails WHERE TABLE_NAME = ?", table);
        }
        sql("DELETE FROM ADSADSyncMultiDCResults WHERE TABLE_NAME = 'MULTI_DC_q7kept'");
        sql("DELETE FROM ADSADSyncObjects WHERE OBJECT_ID = 9901");
    }
}
