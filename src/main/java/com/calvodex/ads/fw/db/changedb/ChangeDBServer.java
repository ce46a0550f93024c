/*
 * Moves the product's data to an empty PostgreSQL database in one transaction, then points the
 * database settings file at it. changeDB opens the target with the given credentials and refuses a
 * database that already has tables. It runs schema.sql, then either copies each current table that
 * the schema also created (in the foreign-key order from getTables, through copyTable) or runs
 * seed.sql. It then moves the key sequences past the copied keys, writes an audit row and commits;
 * a failure in any of these steps rolls all of them back. updateDBParams runs only after the
 * commit, so a failed move leaves the settings as they were.
 */
package com.calvodex.ads.fw.db.changedb;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.db.changedb.password.ADSChangeDBPasswordProvider;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Moves the product to another PostgreSQL database: the tables are created there from
 * conf/schema.sql, then filled with the rows of the current database (or with conf/seed.sql when
 * the data is not moved), the move is audited in ADSChangeDBAudit, and conf/database_params.conf is
 * pointed at the new database with the password encrypted by the product's password provider.
 */
public class ChangeDBServer {

    private static final Logger LOGGER = Logger.getLogger(ChangeDBServer.class.getName());

    /**
     * The kind of database in use, such as "postgres".
     */
    public static String getActiveDB() {
        return PersistenceInitializer.getConfigurationValue("DBName");
    }

    /**
     * The JDBC URL of the database in use, as the persistence configuration holds it under url;
     * the console shows it before a move.
     */
    static String getCurrentURL() {
        return PersistenceInitializer.getConfigurationValue("url");
    }

    /**
     * Throws IllegalStateException before anything is written when the target already has tables.
     * An exception during the move rolls back the target and leaves database_params.conf
     * unchanged. With migrateData false, the new database gets only the schema and seed.sql, if
     * that file exists.
     */
    public static void changeDB(String host, int port, String database, String userName, String password,
            boolean migrateData) throws Exception {
        String url = "jdbc:postgresql://" + host + ":" + port + "/" + database;
        // schema.sql, seed.sql and changedb.conf are all looked up in the folder that holds the
        // database params file.
        Path confDirectory = Paths.get(PersistenceInitializer.getDBParamsFilePath()).getParent();
        Properties connectionProps = new Properties();
        connectionProps.setProperty("user", userName);
        connectionProps.setProperty("password", password);
        // With stringtype=unspecified the driver sends string parameters untyped, so the server
        // casts them to the column type; copyTable depends on this because it passes source values
        // through setObject.
        connectionProps.setProperty("stringtype", "unspecified");
        try (Connection target = DriverManager.getConnection(url, connectionProps)) {
            // Checked while the connection is still in autocommit, before anything is created, so
            // rows of an existing schema are neither overwritten nor mixed with copied ones.
            if (!getTables(target).isEmpty()) {
                throw new IllegalStateException("The database " + database + " already holds tables");
            }
            // From here on, every statement belongs to one transaction, including the table
            // creation in schema.sql, which PostgreSQL allows; the rollback below therefore also
            // drops the created tables.
            target.setAutoCommit(false);
            try (Statement statement = target.createStatement()) {
                // The whole file is sent as one statement string.
                statement.execute(read(confDirectory.resolve("schema.sql")));
                if (migrateData) {
                    // Read after the schema has run, so it lists exactly the tables schema.sql
                    // created; only source tables found in this list are copied.
                    List<String> targetTables = getTables(target);
                    try (Connection source = RelationalAPI.getInstance().getConnection()) {
                        // getTables puts each table after the tables it refers to, so a referenced
                        // row is already in the target when a row pointing at it is inserted.
                        for (String table : getTables(source)) {
                            if (targetTables.contains(table)) {
                                copyTable(source, target, table);
                            } else {
                                // Tables the program made at run time (temporary sync tables) are not moved.
                                LOGGER.log(Level.INFO, "Not copied: {0}, which the schema does not hold", table);
                            }
                        }
                    }
                } else if (Files.exists(confDirectory.resolve("seed.sql"))) {
                    // No migration: the new database gets only the schema and, when the file
                    // exists, its seed rows.
                    statement.execute(read(confDirectory.resolve("seed.sql")));
                }
                // Must run after the rows are in. Copied rows keep their own key values, so
                // without this the next generated key could repeat one that was copied.
                resetSequences(target);
                // Written into the new database inside the same transaction, so the audit row
                // exists only if the whole move commits.
                try (PreparedStatement audit = target.prepareStatement("INSERT INTO ADSChangeDBAudit "
                        + "(PRODUCT_ID, DATA_MIGRATION_ENABLED, MIGRATED_DB_SERVER, MIGRATED_TIME) VALUES (?, ?, ?, ?)")) {
                    audit.setObject(1, CommonUtil.getProductId());
                    audit.setBoolean(2, migrateData);
                    // Records, for example, postgres db1:5432; the database name is not part of
                    // the text.
                    audit.setString(3, "postgres " + host + ":" + port);
                    audit.setLong(4, System.currentTimeMillis());
                    audit.executeUpdate();
                }
                target.commit();
            } catch (Exception e) {
                // Undoes the schema, the copied rows and the audit row together; rethrowing keeps
                // updateDBParams from running.
                target.rollback();
                throw e;
            }
        }
        // Runs after the commit and after the target connection is closed. If it fails, the target
        // database is filled while the product still points at the old one.
        updateDBParams(url, userName, password, confDirectory);
        LOGGER.log(Level.INFO, "The product database is now {0}", url);
    }

    /**
     * The tables of the connection's schema, each after the tables it refers to.
     */
    private static List<String> getTables(Connection connection) throws SQLException {
        // pg_tables gives the names alphabetically, so tables with no reference between them keep
        // alphabetical order in the result.
        List<String> tables = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT tablename FROM pg_tables WHERE schemaname = current_schema() ORDER BY tablename");
                ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        }
        Set<String> ordered = new LinkedHashSet<>();
        DatabaseMetaData metaData = connection.getMetaData();
        for (String table : tables) {
            // Each start table gets a fresh visiting set, while ordered is shared, so every table
            // is added once.
            addAfterReferences(metaData, connection.getSchema(), table, ordered, new LinkedHashSet<>());
        }
        return new ArrayList<>(ordered);
    }

    /**
     * Depth-first: adds the tables this table refers to, then the table itself. visiting holds the
     * tables already entered from the current start; entering one again (a cycle or a
     * self-reference) returns at once, which cuts the cycle. Example: B refers to A; starting at
     * B, A is added first, then B.
     */
    private static void addAfterReferences(DatabaseMetaData metaData, String schema, String table, Set<String> ordered,
            Set<String> visiting) throws SQLException {
        if (ordered.contains(table) || !visiting.add(table)) {
            return;
        }
        List<String> referenced = new ArrayList<>();
        // Each imported key names the referenced table in PKTABLE_NAME. A key of several columns
        // gives one row per column, so a parent can repeat; the ordered check absorbs the repeats.
        try (ResultSet keys = metaData.getImportedKeys(null, schema, table)) {
            while (keys.next()) {
                referenced.add(keys.getString("PKTABLE_NAME"));
            }
        }
        for (String parent : referenced) {
            addAfterReferences(metaData, schema, parent, ordered, visiting);
        }
        ordered.add(table);
    }

    /**
     * Copies every row with one SELECT * and a batched INSERT whose column list comes from the
     * source result. A column the target lacks makes the insert fail, which rolls back the whole
     * move.
     */
    private static void copyTable(Connection source, Connection target, String table) throws SQLException {
        try (Statement select = source.createStatement(); ResultSet rows = select.executeQuery("SELECT * FROM " + table)) {
            ResultSetMetaData columns = rows.getMetaData();
            StringBuilder names = new StringBuilder();
            StringBuilder values = new StringBuilder();
            // For columns ID and NAME this builds the names "ID, NAME" and the values "?, ?".
            for (int i = 1; i <= columns.getColumnCount(); i++) {
                names.append(i > 1 ? ", " : "").append(columns.getColumnName(i));
                values.append(i > 1 ? ", " : "").append('?');
            }
            int count = 0;
            try (PreparedStatement insert = target.prepareStatement(
                    "INSERT INTO " + table + " (" + names + ") VALUES (" + values + ")")) {
                while (rows.next()) {
                    for (int i = 1; i <= columns.getColumnCount(); i++) {
                        insert.setObject(i, rows.getObject(i));
                    }
                    insert.addBatch();
                    // Sends the queued rows every 1000 to bound what the batch holds. For example,
                    // 2500 rows go as 1000, 1000 and, after the loop, 500.
                    if (++count % 1000 == 0) {
                        insert.executeBatch();
                    }
                }
                // Sends the remainder; with zero rows, or a multiple of 1000, the batch is empty.
                insert.executeBatch();
            }
            LOGGER.log(Level.INFO, "Copied {0} rows of {1}", new Object[]{count, table});
        }
    }

    /**
     * Moves each generated-key sequence past the keys the copied rows hold.
     */
    private static void resetSequences(Connection connection) throws SQLException {
        // Collects every column of the current schema whose default draws from a sequence or that
        // is an identity column.
        List<String[]> keyColumns = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT table_name, column_name FROM "
                + "information_schema.columns WHERE table_schema = current_schema() "
                + "AND (column_default LIKE 'nextval%' OR is_identity = 'YES')");
                ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                keyColumns.add(new String[]{rs.getString(1), rs.getString(2)});
            }
        }
        for (String[] keyColumn : keyColumns) {
            // With false as the last argument, the next nextval returns exactly the value set. A
            // MAX of 41 makes the next key 42, and an empty table gives 1. pg_get_serial_sequence
            // finds the sequence that the column owns.
            try (PreparedStatement statement = connection.prepareStatement("SELECT setval(pg_get_serial_sequence(?, ?), "
                    + "COALESCE((SELECT MAX(" + keyColumn[1] + ") FROM " + keyColumn[0] + "), 0) + 1, false)")) {
                statement.setString(1, keyColumn[0]);
                statement.setString(2, keyColumn[1]);
                statement.execute();
            }
        }
    }

    /**
     * Loads the class named by password_provider in changedb.conf, encrypts the password with it
     * and rewrites database_params.conf with the new url, username, password and provider; other
     * keys of the file are kept. A missing password_provider key throws a NullPointerException at
     * trim, before the params file is opened.
     */
    private static void updateDBParams(String url, String userName, String password, Path confDirectory) throws Exception {
        Properties changeDBConf = new Properties();
        try (InputStream in = Files.newInputStream(confDirectory.resolve("changedb.conf"))) {
            changeDBConf.load(in);
        }
        String providerClass = changeDBConf.getProperty("password_provider").trim();
        // The named class must extend ADSChangeDBPasswordProvider and have an accessible
        // no-argument constructor, or the lookup, the call or the cast throws.
        ADSChangeDBPasswordProvider provider = (ADSChangeDBPasswordProvider) Class.forName(providerClass)
                .getDeclaredConstructor().newInstance();
        Path paramsFile = Paths.get(PersistenceInitializer.getDBParamsFilePath());
        Properties params = new Properties();
        try (InputStream in = Files.newInputStream(paramsFile)) {
            params.load(in);
        }
        params.setProperty("url", url);
        params.setProperty("username", userName);
        params.setProperty("password", provider.getEncryptedPassword(password));
        params.setProperty("password_provider", providerClass);
        // Properties.store writes the keys in no set order and drops the file's own comments,
        // putting this header and a date line in their place.
        try (OutputStream out = Files.newOutputStream(paramsFile)) {
            params.store(out, "Database the server uses, set by the change-DB tool");
        }
    }

    /**
     * Reads the whole file as UTF-8 text.
     */
    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
