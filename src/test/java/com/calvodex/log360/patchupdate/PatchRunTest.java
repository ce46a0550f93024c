/*
 * Each test makes a fresh copy of the running server's conf folder as a server home and adds the
 * files the hooks read. It packs a patch from a map of zip entries and runs the update manager's
 * console class in a separate JVM on the test's own class path. The child's merged output, and the
 * files and rows it leaves, are then checked against the same database the tests query through
 * TestDb. Rows and the table a patch adds are removed before and after every test, so a run that
 * stopped halfway does not decide the next one.
 */
package com.calvodex.log360.patchupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.calvodex.testsupport.TestDb.sql;
import static com.calvodex.testsupport.TestDb.value;


import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Patches applied as the patch tool applies them: the update manager's console command on a copy
 * of the server home, with the hooks of this part named in the patch descriptor.
 */
class PatchRunTest {

    /**
     * Patch version written into each descriptor; the audit row left under this name is deleted in
     * cleanUp.
     */
    private static final String VERSION = "q7test";
    /**
     * Hook lines appended to patch.properties after the version and context for a Log360 patch;
     * the backup processor, the two change listeners and the database user creator appear here but
     * not in the MSSP set.
     */
    private static final String STANDALONE = "validator=com.calvodex.log360.patchupdate.Log360DefaultPatchValidator\n"
            + "backup.processor=com.calvodex.log360.patchupdate.LOG360BackupProcessor\n"
            + "preprocessor=com.calvodex.log360.patchupdate.Log360DefaultPreProcessor\n"
            + "postprocessor=com.calvodex.log360.patchupdate.Log360DefaultPostProcessor\n"
            + "dd.listener=com.calvodex.log360.patchupdate.Log360DDChangeListener\n"
            + "doxml.listener=com.calvodex.log360.patchupdate.Log360DOXMLChangeListener\n"
            + "db.user.creator=com.calvodex.log360.patchupdate.Log360DBUserCreator\n";
    /**
     * Only a validator and the two processors, for a patch whose context is MSSP.
     */
    private static final String MSSP = "validator=com.calvodex.log360.patchupdate.mssp.Log360MSSPDefaultPatchValidator\n"
            + "preprocessor=com.calvodex.log360.patchupdate.mssp.Log360MSSPDefaultPreProcessor\n"
            + "postprocessor=com.calvodex.log360.patchupdate.mssp.Log360MSSPDefaultPostProcessor\n";

    /**
     * Every server home and patch zip is made under this folder, which JUnit deletes after each
     * test.
     */
    @TempDir
    Path dir;

    @Test
    void wholeStandalonePatchFromBuild5520() throws Exception {
        Path home = home("5520", "standalone");
        // The common Elasticsearch folder sits beside the server home inside dir, and the
        // assertions below expect the ES folder and its JRE to end up here.
        Path es = dir.resolve("elasticsearch");
        write(home.resolve("jre/lib/security/cacerts"), "product cacerts");
        // On a Unix file system the backslash name is a single file directly in es, while the next
        // line makes the nested jre/bin/java.
        write(es.resolve("jre\\bin\\java.exe"), "");
        write(es.resolve("jre/bin/java"), "");
        write(es.resolve("ES/config/dae.properties"), "node.integrated.tcp.port=9399\n");
        write(home.resolve("ES/bin/initES.sh"), "# init");
        write(home.resolve("conf/LeadProductInfo.properties"), "LEAD_PRODUCT=Cloud Security Plus\n");
        // The old prelaunch command must be gone after the patch, with prepare.bat in its place.
        write(home.resolve("conf/wrapper.conf"), "wrapper.java.additional.1=-Xmx1g\nwrapper.event.jvm_prelaunch.command.argv.1=..\\bin\\old.bat\n");
        // Both flags start false and the patch ships both as true, yet only SINGLE_SIGNOUT is
        // expected to change, giving "true false".
        write(home.resolve("conf/q7_settings.xml"), "<data><ADSCentralizedSettings UNIQUE_ID=\"1\" SINGLE_SIGNOUT=\"false\" SINGLE_CONSOLE=\"false\"/></data>");
        // Folder entries go in first, so the zip holds jre/, jre/lib/ and jre/lib/security/ before
        // the files inside them.
        Map<String, String> jre = new LinkedHashMap<>();
        for (String folder : new String[] {"jre/", "jre/lib/", "jre/lib/security/"}) {
            jre.put(folder, "");
        }
        jre.put("jre/release", "JAVA_VERSION=\"17\"\n");
        // The bundled cacerts text differs from the product's, so the check on the ES JRE shows
        // which copy was kept.
        jre.put("jre/lib/security/cacerts", "bundled cacerts");
        zip(home.resolve("jre_64.zip"), jre);
        // A mail account of type API with OAuth2 credentials. After the patch its link name is
        // "q7-mail-account", derived from "Q7 Mail Account", and a client-details row for client
        // q7-client exists.
        sql("INSERT INTO ADSAuthCredentials (AUTH_CREDENTIAL_ID, AUTH_CREDENTIAL_NAME) VALUES (9701, ?)", "Q7 Mail Account");
        sql("INSERT INTO ADSOAuth2AuthCredentials (AUTH_CREDENTIAL_ID, CLIENT_KEY, SECRET_KEY) VALUES (9701, ?, ?)", "q7-client", "q7-secret");
        sql("INSERT INTO ADSMailSettings (UNIQUE_ID, AUTH_CREDENTIAL_ID, MAIL_SETTING_TYPE, MAIL_PROVIDER) VALUES (9701, 9701, ?, ?)", "API", "Exchange Online");

        Map<String, String> files = new LinkedHashMap<>();
        // The descriptor is the first zip entry: version, context, then the hook classes.
        files.put("patch.properties", "patchversion=" + VERSION + "\ncontext=Log360\n" + STANDALONE);
        // Entries under files/ land at the same path inside the server home, here
        // conf/q7_patched.properties.
        files.put("files/conf/q7_patched.properties", "patched=true\n");
        // A PostInstall script under ES/bin is expected to end up in the common ES folder, not in
        // the server home.
        files.put("PostInstall/ES/bin/setESPermission.sh", "# permissions");
        // The table name shows up in lower case in information_schema because it is unquoted.
        files.put("dd/001.sql", "CREATE TABLE IF NOT EXISTS Q7PatchTable (ID BIGINT PRIMARY KEY);\n");
        files.put("doxml/conf/q7_settings.xml", "<data><ADSCentralizedSettings UNIQUE_ID=\"1\" SINGLE_SIGNOUT=\"true\" SINGLE_CONSOLE=\"true\"/></data>");
        // This row is never loaded, so ADSProductParams has no Q7_SKIPPED value after the patch.
        files.put("doxml/conf/ADProductDetails.xml", "<data><ADSProductParams PRODUCT_ID=\"1\" PARAM_NAME=\"Q7_SKIPPED\" PARAM_VALUE=\"x\"/></data>");
        String out = run(home, files);

        assertTrue(out.contains("patch: " + VERSION + " installed"), out);
        assertTrue(Files.exists(home.resolve("conf/q7_patched.properties")));
        // the backup hook: the cipher settings of the update, and a copy of conf as it was
        assertTrue(read(home.resolve("conf/RoboUpdateParams.json")).contains("com.calvodex.ads.fw.security.AES128BlockCipher"));
        try (java.util.stream.Stream<Path> backups = Files.list(home.resolve("Backup"))) {
            assertTrue(read(backups.findFirst().get().resolve("conf/product.conf")).contains("product.build_number=5520"));
        }
        String product = read(home.resolve("conf/product.conf"));
        // The patch moves the build from 5520 to 5570 and the version to 5.5.7.
        assertTrue(product.contains("product.build_number=5570") && product.contains("product.version=5.5.7"), product);
        String wrapper = read(home.resolve("conf/wrapper.conf"));
        assertFalse(wrapper.contains("old.bat"), wrapper);
        assertTrue(wrapper.contains("prelaunch.command.argv.1=..\\bin\\prepare.bat") && wrapper.contains("zip_script.bat")
                && wrapper.contains("enableLegacyTLS.security"), wrapper);
        // the ES JRE: unpacked from the zip, with the product's own CA certificates, into the common ES
        assertEquals("product cacerts", read(es.resolve("jre/lib/security/cacerts")));
        // ES is taken out of the server home, and both its initES.sh and the PostInstall script
        // end up under the common ES folder.
        assertFalse(Files.exists(home.resolve("ES")));
        assertTrue(Files.exists(es.resolve("ES/bin/initES.sh")) && Files.exists(es.resolve("ES/bin/setESPermission.sh")));
        assertTrue(Files.exists(home.resolve("bin/AdsyncStaleTablePPM.txt")));
        // The one-time scheduler task is registered with the on-premises class; cleanUp removes it
        // along with its schedule.
        assertEquals("com.calvodex.log360.server.adsync.scheduler.OnPremADSyncTempTableOneTimeSchedule",
                value("SELECT CLASS_NAME FROM TaskEngine_Task WHERE TASK_NAME = ?", "ADSyncTempTableOneTimeScheduler"));
        assertEquals("q7patchtable", value("SELECT table_name FROM information_schema.tables WHERE table_name = ?", "q7patchtable"));
        assertEquals("true false", value("SELECT SINGLE_SIGNOUT || ' ' || SINGLE_CONSOLE FROM ADSCentralizedSettings WHERE UNIQUE_ID = 1"));
        assertEquals(null, value("SELECT PARAM_VALUE FROM ADSProductParams WHERE PARAM_NAME = ?", "Q7_SKIPPED"));
        assertEquals("q7-mail-account", value("SELECT LINK_NAME FROM ADSAuthCredentials WHERE AUTH_CREDENTIAL_ID = 9701"));
        // The concatenation puts client id, grant type and custom flag in one string, here
        // "q7-client 1 true".
        assertEquals("q7-client 1 true", value("SELECT d.CLIENT_ID || ' ' || d.GRANT_TYPE || ' ' || d.IS_CUSTOM FROM ADSCredentialsOauthClientDetails d"
                + " JOIN ADSOAuth2AuthCredentials o ON o.OAUTH_CREDENTIAL_CLIENT_ID = d.OAUTH_CREDENTIAL_CLIENT_ID WHERE o.AUTH_CREDENTIAL_ID = 9701"));
        // The database user creator leaves a PostgreSQL role named log360.
        assertEquals("log360", value("SELECT rolname FROM pg_roles WHERE rolname = ?", "log360"));
        assertEquals("INSTALLED", value("SELECT STATUS FROM ADSRUMAudit WHERE VERSION = ?", VERSION));
    }

    @Test
    void buildOutOfRangeIsRefused() throws Exception {
        // Build 5570 is outside 5500-5569, so the validator refuses the patch.
        Path home = home("5570", "standalone");
        Map<String, String> files = new LinkedHashMap<>();
        files.put("patch.properties", "patchversion=" + VERSION + "\ncontext=Log360\n" + STANDALONE);
        files.put("files/conf/q7_patched.properties", "patched=true\n");
        String out = run(home, files);

        assertTrue(out.contains("applicable over Log360 5500-5569 versions"), out);
        // The patch is refused before any copying: no patched file, an unchanged build and no
        // audit row.
        assertFalse(Files.exists(home.resolve("conf/q7_patched.properties")));
        assertTrue(read(home.resolve("conf/product.conf")).contains("product.build_number=5570"));
        assertEquals(null, value("SELECT STATUS FROM ADSRUMAudit WHERE VERSION = ?", VERSION));
    }

    @Test
    void msspPatchOnlyOnMssp() throws Exception {
        Map<String, String> files = new LinkedHashMap<>();
        files.put("patch.properties", "patchversion=" + VERSION + "\ncontext=MSSP\n" + MSSP);
        // The MSSP-context patch is refused on a standalone home.
        Path standalone = home("5560", "standalone");
        assertTrue(run(standalone, files).contains("This Patch can only be applied on CalvoDex Log360 MSSP"));

        // On an MSSP home whose base build is also 5560, the same patch installs and sets the
        // build to 4121 and the version to 4.1.2.
        Path mssp = home("5560", "mssp");
        String out = run(mssp, files);
        assertTrue(out.contains("patch: " + VERSION + " installed"), out);
        String product = read(mssp.resolve("conf/product.conf"));
        assertTrue(product.contains("product.build_number=4121") && product.contains("product.version=4.1.2"), product);

        // A Log360-context patch on a fresh MSSP home is refused. The trailing newline in the
        // expected text stops it matching the MSSP message, which continues with " MSSP". A new
        // home is used because the previous one is already patched.
        files.put("patch.properties", "patchversion=" + VERSION + "\ncontext=Log360\n" + STANDALONE);
        assertTrue(run(home("5560", "mssp"), files).contains("This Patch can only be applied on CalvoDex Log360\n"));
    }

    @Test
    void failedPatchIsRevertedAndStopsTheNext() throws Exception {
        Path home = home("5560", "standalone");
        write(home.resolve("conf/q7_kept.properties"), "old=true\n");
        Map<String, String> files = new LinkedHashMap<>();
        files.put("patch.properties", "patchversion=" + VERSION + "\ncontext=Log360\n" + STANDALONE);
        files.put("files/conf/q7_kept.properties", "new=true\n");
        files.put("files/conf/q7_patched.properties", "patched=true\n");
        // The unbalanced parenthesis makes the schema SQL fail, which starts the revert.
        files.put("dd/001.sql", "CREATE TABLE Q7Broken (ID BIGINT;\n");
        String out = run(home, files);

        // Each processor's preRevert runs once, the overwritten file gets its old text back, the
        // added file is removed and the build stays at 5560.
        assertTrue(out.contains("pre-processor preRevert: 1") && out.contains("post-processor preRevert: 1"), out);
        assertEquals("old=true\n", read(home.resolve("conf/q7_kept.properties")));
        assertFalse(Files.exists(home.resolve("conf/q7_patched.properties")));
        assertTrue(read(home.resolve("conf/product.conf")).contains("product.build_number=5560"));
        // Run again on the same home without the broken SQL, the patch is still refused by the
        // validator, so the failed attempt blocks the next one.
        files.remove("dd/001.sql");
        assertTrue(run(home, files).contains("validator: upgrade refused"));
    }

    /**
     * Runs both before and after each test, so leftovers from an aborted run are removed as well.
     */
    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        sql("DELETE FROM ADSRUMAudit WHERE VERSION = ?", VERSION);
        // The schedule is deleted before the task of the same name, just as the mail settings row
        // goes before the credential row it names by AUTH_CREDENTIAL_ID.
        sql("DELETE FROM Schedule WHERE SCHEDULE_NAME = ?", "ADSyncTempTableOneTimeScheduler");
        sql("DELETE FROM TaskEngine_Task WHERE TASK_NAME = ?", "ADSyncTempTableOneTimeScheduler");
        sql("DELETE FROM ADSMailSettings WHERE UNIQUE_ID = 9701");
        sql("DELETE FROM ADSCredentialsOauthClientDetails WHERE CLIENT_ID = ?", "q7-client");
        sql("DELETE FROM ADSAuthCredentials WHERE AUTH_CREDENTIAL_ID = 9701");
        // Undoes the SINGLE_SIGNOUT = true that the whole-patch test leaves.
        sql("UPDATE ADSCentralizedSettings SET SINGLE_SIGNOUT = FALSE WHERE UNIQUE_ID = 1");
        // Drops the table created by the patch's schema SQL.
        sql("DROP TABLE IF EXISTS Q7PatchTable");
    }

    /** A server home with a copy of the settings, at <dir>/Log360<n>, with this build and product type. */
    private Path home(String build, String type) throws IOException {
        // Each call makes a new folder, so one test can hold several homes.
        Path home = Files.createTempDirectory(dir, "Log360");
        // The conf folder is copied from the server home the test JVM was started with.
        FileUtils.copyDirectory(Paths.get(System.getProperty("server.home"), "conf").toFile(), home.resolve("conf").toFile());
        Path conf = home.resolve("conf/product.conf");
        // Relies on the copied product.conf holding exactly product.build_number=5570 and
        // product.type=standalone. For home("5520", "mssp") the build line becomes
        // product.build_number=5520 plus product.mssp_base_buildnumber=5520, and the type becomes
        // mssp. If either text is absent, replace leaves that line as it was.
        write(conf, read(conf).replace("product.build_number=5570", "product.build_number=" + build + "\nproduct.mssp_base_buildnumber=" + build)
                .replace("product.type=standalone", "product.type=" + type));
        // bin is the child process's working directory, which must exist before ProcessBuilder
        // starts it.
        Files.createDirectories(home.resolve("bin"));
        return home;
    }

    /** Applies the patch made of these files with the update manager's command; its output. */
    private String run(Path home, Map<String, String> files) throws Exception {
        Path patch = Files.createTempFile(dir, "patch", ".zip");
        zip(patch, files);
        // The child runs on this JVM's java binary and class path, with server.home pointing at
        // the copy rather than the real home.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + home, "-Djava.awt.headless=true",
                "com.adventnet.tools.update.installer.UpdateManager", patch.toString()));
        // Standard error is merged into the output, so the returned text holds messages from both
        // streams.
        Process process = new ProcessBuilder(command).directory(home.resolve("bin").toFile()).redirectErrorStream(true).start();
        // Reading to the end blocks until the child closes its output, so the wait below mostly
        // confirms that it ended. The exit code is never checked, only the text.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Fails the test if the child is still running after two minutes.
        assertTrue(process.waitFor(2, TimeUnit.MINUTES));
        return out;
    }

    /**
     * Entries are written in the map's order, so a LinkedHashMap keeps the descriptor first; keys
     * ending in "/" with empty text become folder entries.
     */
    private static void zip(Path zip, Map<String, String> files) throws IOException {
        // The zip stream is declared second, so it closes first and writes its central directory
        // before the file stream closes.
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zipOut = new ZipOutputStream(out)) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                zipOut.putNextEntry(new ZipEntry(file.getKey()));
                zipOut.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Creates any missing parent folders and replaces an existing file.
     */
    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
