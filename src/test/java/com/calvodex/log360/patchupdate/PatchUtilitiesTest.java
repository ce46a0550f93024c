/*
 * Each test calls one patch helper directly in this JVM, against the shared test database or a
 * temp folder. Rows use names starting with "q7 ", ids from 97001 and patterns starting with
 * "q7:", and cleanUp removes them before and after each test. Some helpers read server.home or a
 * path built from it, so tests that change that property restore it in a finally block.
 */
package com.calvodex.log360.patchupdate;

import static com.calvodex.testsupport.TestDb.sql;
import static com.calvodex.testsupport.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.log360.patchupdate.handlers.FileHandler;
import com.calvodex.log360.patchupdate.handlers.UVHvalueHandler;
import com.calvodex.log360.patchupdate.util.ESJREUpdater;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The helpers a patch's own processors call: database diffs, generated values and files. */
class PatchUtilitiesTest {

    /**
     * Temporary folder for XML files and zips, deleted by JUnit after each test.
     */
    @TempDir
    Path dir;

    @Test
    void xmlModificationAppliesTheDiffAndDropsStaleGeneratedValues() throws Exception {
        // The file is registered in ConfFile by its server.home path before its rows are loaded.
        sql("INSERT INTO ConfFile (URL) VALUES (?)", "${server.home}/conf/q7_containers.xml");
        // Rows with the pattern ids q7:a and q7:b are loaded into the database before the diff.
        Path old = xml("old/q7_containers.xml", "<ADSLayoutContainers CONTAINER_ID=\"q7:a\" CONTAINER_NAME=\"q7 kept\"/>"
                + "<ADSLayoutContainers CONTAINER_ID=\"q7:b\" CONTAINER_NAME=\"q7 dropped\"/>");
        DataAccess.add(Xml2DoConverter.transform(old.toUri().toURL(), true, null));
        Path changed = xml("new/q7_containers.xml", "<ADSLayoutContainers CONTAINER_ID=\"q7:a\" CONTAINER_NAME=\"q7 renamed\"/>");

        // This is the helper from the patchupdate util package, not the imported framework
        // CommonUtil that supplies the persistence. It applies old against new, so q7:a is renamed
        // and q7:b is deleted.
        com.calvodex.log360.patchupdate.util.CommonUtil.handleXmlModification(CommonUtil.getPersistence(), old.toString(), changed.toString(), "q7_containers.xml");

        assertEquals("q7 renamed", value("SELECT CONTAINER_NAME FROM ADSLayoutContainers WHERE CONTAINER_NAME LIKE 'q7 %'"));
        // The generated value of the kept row survives, while the deleted row's value is gone.
        assertNotNull(value("SELECT GENVALUES FROM UVHValues WHERE PATTERN = ?", "q7:a"));
        assertNull(value("SELECT GENVALUES FROM UVHValues WHERE PATTERN = ?", "q7:b"));
    }

    @Test
    void deletionsAreHeldBackUntilRemovedManually() throws Exception {
        // The row goes straight in with a fixed id. old.xml holds it and new.xml is empty, so the
        // diff is a single deletion.
        sql("INSERT INTO ADSLayoutContainers (CONTAINER_ID, CONTAINER_NAME) VALUES (97001, 'q7 manual')");
        DataObject old = Xml2DoConverter.transform(xml("old.xml", "<ADSLayoutContainers CONTAINER_ID=\"97001\" CONTAINER_NAME=\"q7 manual\"/>").toUri().toURL(), false, null);
        DataObject diff = old.diff(Xml2DoConverter.transform(xml("new.xml", "").toUri().toURL(), false, null));

        // The diff is applied without the deletion, which is collected instead, so the row is
        // still there.
        DataAccess.update(ManualDataBaseUpdateHandler.updateDiffAndCollectRemovalEntries("q7.xml", diff));
        assertEquals("q7 manual", value("SELECT CONTAINER_NAME FROM ADSLayoutContainers WHERE CONTAINER_ID = 97001"));
        // The row is removed here even though the list passed in is empty, so the deletions
        // collected by the earlier call are held between the two calls.
        ManualDataBaseUpdateHandler.removeDBEntriesManually(new ArrayList<>());
        assertNull(value("SELECT CONTAINER_NAME FROM ADSLayoutContainers WHERE CONTAINER_ID = 97001"));
    }

    @Test
    void generatedValuesRecordedFromTheTableAndColumnRequired() throws Exception {
        // Two ids are in the table. Correction for the CONTAINER_ID column under file id 97000
        // records 97003 for the pattern ADSLayoutContainers:CONTAINER_ID:0.
        sql("INSERT INTO ADSLayoutContainers (CONTAINER_ID, CONTAINER_NAME) VALUES (97002, 'q7 uvh'), (97003, 'q7 uvh')");
        LinkedHashMap<String, String> tables = new LinkedHashMap<>();
        tables.put("ADSLayoutContainers", "CONTAINER_ID");
        UVHvalueHandler handler = UVHvalueHandler.getInstance();
        handler.doUVHCorrection(tables, 97000L, new Properties());
        assertEquals("97003", value("SELECT GENVALUES FROM UVHValues WHERE PATTERN = ?", "ADSLayoutContainers:CONTAINER_ID:0"));

        // findPattern is private, so it is called by reflection. Anything it throws comes back
        // wrapped in InvocationTargetException, which is why the message is read from getCause.
        Method findPattern = UVHvalueHandler.class.getDeclaredMethod("findPattern", String.class, String.class, int.class);
        findPattern.setAccessible(true);
        InvocationTargetException refused = assertThrows(InvocationTargetException.class, () -> findPattern.invoke(handler, "ADSLayoutContainers", null, 0));
        assertEquals("Tablename and Columnname values Cannot be Null", refused.getCause().getMessage());
    }

    /** Rows alike in every other column are paired with stored rows each of its own, in order. */
    @Test
    void alikeRowsGetDistinctGeneratedValues() throws Exception {
        sql("INSERT INTO ConfFile (URL) VALUES (?)", "${server.home}/conf/q7_containers.xml");
        // There are three stored rows that differ only by id and three file rows that differ only
        // by pattern. q7:x3, the third file row, pairs with 97013, the third stored row.
        sql("INSERT INTO ADSLayoutContainers (CONTAINER_ID, CONTAINER_NAME) VALUES (97011, 'q7 same'), (97012, 'q7 same'), (97013, 'q7 same')");
        String row = "<ADSLayoutContainers CONTAINER_ID=\"q7:x%d\" CONTAINER_NAME=\"q7 same\"/>";
        // String.format fills %d, giving the patterns q7:x1, q7:x2 and q7:x3.
        Path file = xml("q7_containers.xml", String.format(row, 1) + String.format(row, 2) + String.format(row, 3));

        UVHvalueHandler.getInstance().startUVHCorrection(Xml2DoConverter.transform(file.toUri().toURL(), true, null), java.util.List.of("ADSLayoutContainers"), new Properties());
        assertEquals("97013", value("SELECT GENVALUES FROM UVHValues WHERE PATTERN = ?", "q7:x3"));
    }

    @Test
    void esFolderOfTheProductIsDeleted() throws Exception {
        // server.home points at dir only for this call and is restored in finally, so other tests
        // keep the real home.
        String serverHome = System.getProperty("server.home");
        Files.createDirectories(dir.resolve("ES/lib"));
        System.setProperty("server.home", dir.toString());
        try {
            // The action reports true and removes dir/ES together with its lib folder.
            assertTrue(FileHandler.handleCommonESActions(FileHandler.CommonESActions.DELETE_ES_FROM_LOG360));
        } finally {
            System.setProperty("server.home", serverHome);
        }
        assertFalse(Files.exists(dir.resolve("ES")));
    }

    @Test
    void jreLeftPackedDoesNotReplaceTheElasticsearchJre() throws Exception {
        // A JRE zip holding only a packed rt.pack.gz and no release file.
        Path zip = dir.resolve("jre_64.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("jre/"));
            out.putNextEntry(new ZipEntry("jre/lib/"));
            out.putNextEntry(new ZipEntry("jre/lib/rt.pack.gz"));
            out.write("packed".getBytes(StandardCharsets.UTF_8));
        }
        Path esJre = Paths.get(FileHandler.ELASTICSEARCH_JRE);
        // the server home the path was taken from, which an earlier test may have set to a folder now gone
        Files.createDirectories(esJre.getParent().getParent().getParent());
        // A release file with known text stands for the JRE already in place, and it must keep
        // that text after the update.
        Files.createDirectories(esJre);
        Files.write(esJre.resolve("release"), "working".getBytes(StandardCharsets.UTF_8));
        Properties props = new Properties();
        // Both the 64-bit and the 32-bit zip keys point at the same zip, whichever one the updater
        // reads.
        props.put(ESJREUpdater.ZIP_PATH_64, zip.toString());
        props.put(ESJREUpdater.ZIP_PATH_32, zip.toString());
        try {
            ESJREUpdater.updateJre(false, props);
            // The packed JRE is not taken, so the existing release file is untouched.
            assertEquals("working", Files.readString(esJre.resolve("release")));
        } finally {
            // Removes the normalised parent of the ES JRE folder, then the updater's JRE folder
            // under server.home.
            FileHandler.deleteFiles(esJre.normalize().getParent().toFile());
            FileHandler.deleteFiles(new File(System.getProperty("server.home"), ESJREUpdater.jre_folder_name));
        }
    }

    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        // Removes only rows with q7 names, q7: patterns or file id 97000, which are the values
        // these tests create.
        sql("DELETE FROM ADSLayoutContainers WHERE CONTAINER_NAME LIKE 'q7 %'");
        sql("DELETE FROM UVHValues WHERE PATTERN LIKE 'q7:%' OR FILEID = 97000");
        sql("DELETE FROM ConfFile WHERE URL LIKE '%q7_containers.xml'");
    }

    /**
     * Wraps the rows in a data root and creates parent folders, so names such as
     * old/q7_containers.xml work; an empty rows string gives a file with no rows.
     */
    private Path xml(String name, String rows) throws Exception {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, ("<data>" + rows + "</data>").getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
