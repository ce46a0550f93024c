package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.log360.server.db.changedb.Log360ChangeDBPasswordProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * A cold start on an empty database (a schema of its own, so the other tests keep theirs): every
 * table the code names is created and can be read. The settings are written as the change-DB tool
 * writes them, with the password encrypted by the product's provider.
 */
class SchemaColdStartTest {

    /** The table name in the calls that name a table by a string literal. */
    private static final Pattern TABLE_LITERAL = Pattern.compile("(?:Column\\.getColumn|new Column|new Row|Table\\.getTable|UpdateQueryImpl"
            + "|DeleteQueryImpl|getRows|getFirstRow|getRow|getTableDefinitionByName)\\(\\s*\"(\\w+)\"\\s*[,)]|\\.(?:get|delete)\\(\\s*\"(\\w+)\"\\s*,");

    @Test
    void coldStartCreatesEveryTableTheCodeNames() throws Exception {
        String confDir = PersistenceInitializer.getConfDirectory();
        String schema = "cold_start_" + System.nanoTime();
        Properties params = readParams(confDir);
        try {
            execute("CREATE SCHEMA " + schema);
            Path coldConf = confFor(schema, params, true);
            PersistenceInitializer.initializeDB(coldConf.toString());
            assertTrue(PersistenceInitializer.isColdStart());
            Set<String> tables = codeTableNames();
            Matcher created = com.adventnet.db.persistence.metadata.util.MetaDataUtil.CREATE_TABLE
                    .matcher(new String(Files.readAllBytes(Paths.get(confDir, "schema.sql"))));
            while (created.find()) {
                tables.add(created.group(1));
            }
            for (String table : tables) {
                DataAccess.get(table, (Criteria) null);
                assertTrue(DataAccess.get("TableDetails", new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), table,
                        QueryConstants.EQUAL, false)).containsTable("TableDetails"), table + " not listed in TableDetails");
            }
            assertEquals("CalvoDex Log360", DataAccess.get("ADSProducts", new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), 1L,
                    QueryConstants.EQUAL)).getFirstRow("ADSProducts").get("PRODUCT_NAME"));

            // Without the provider the stored (encrypted) text is taken as the password and refused.
            Path withoutProvider = confFor(schema, params, false);
            assertThrows(IllegalStateException.class, () -> PersistenceInitializer.initializeDB(withoutProvider.toString()));
        } finally {
            PersistenceInitializer.initializeDB(confDir);
            execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
        }
    }

    /** The tables named by a literal in the persistence calls of the program's sources. */
    private static Set<String> codeTableNames() throws IOException {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        try (Stream<Path> files = Files.walk(Paths.get(System.getProperty("server.home"), "..", "..", "src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                Matcher m = TABLE_LITERAL.matcher(new String(Files.readAllBytes(file)));
                while (m.find()) {
                    names.add(m.group(1) != null ? m.group(1) : m.group(2));
                }
            }
        }
        // The aliases of ObjectHandler's self join, not tables.
        names.removeIf(name -> name.matches("LOG360OuContainerGeneralDetails_\\d"));
        assertTrue(names.size() > 100, "too few table names found: " + names);
        return names;
    }

    private static Properties readParams(String confDir) throws IOException {
        Properties params = new Properties();
        try (java.io.InputStream in = Files.newInputStream(Paths.get(confDir, "database_params.conf"))) {
            params.load(in);
        }
        return params;
    }

    /** A conf directory with the schema and seed, on the schema, with the password as the change-DB tool stores it. */
    private static Path confFor(String schema, Properties original, boolean withProvider) throws Exception {
        Path dir = Files.createTempDirectory(schema);
        for (String file : new String[] {"schema.sql", "seed.sql"}) {
            Files.copy(Paths.get(PersistenceInitializer.getConfDirectory(), file), dir.resolve(file));
        }
        Properties params = new Properties();
        params.putAll(original);
        String url = original.getProperty("url");
        params.setProperty("url", url + (url.contains("?") ? "&" : "?") + "currentSchema=" + schema);
        params.setProperty("password", new Log360ChangeDBPasswordProvider().getEncryptedPassword(original.getProperty("password")));
        if (withProvider) {
            params.setProperty("password_provider", Log360ChangeDBPasswordProvider.class.getName());
        }
        try (OutputStream out = Files.newOutputStream(dir.resolve("database_params.conf"))) {
            params.store(out, null);
        }
        return dir;
    }

    private static void execute(String sql) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
