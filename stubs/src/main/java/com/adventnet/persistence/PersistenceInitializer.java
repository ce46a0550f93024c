// Stand-in for the maker's persistence layer: its start-up. The database is PostgreSQL, started
// outside the program; its settings are <server.home>/conf/database_params.conf (drivername, url,
// username, password; any other key there answers getConfigurationValue). A password written by
// the change-DB tool is encrypted: password_provider then names the class whose
// getDecryptedPassword(String) gives the password to connect with. On the first use, if the
// database holds no table yet (a cold start), the tables are created from conf/schema.sql and
// filled from conf/seed.sql in one transaction, each generated-key sequence is moved past the
// keys the seed rows gave, and TableDetails lists the tables of the schema (the tables the
// platform defines, which the clean-up tasks keep).
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public class PersistenceInitializer {
    private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());
    private static final String SEQUENCES_SQL = "SELECT quote_ident(s.relname), quote_ident(t.relname), quote_ident(a.attname) FROM pg_class s"
            + " JOIN pg_depend d ON d.objid = s.oid AND d.deptype IN ('a', 'i') JOIN pg_class t ON t.oid = d.refobjid"
            + " JOIN pg_attribute a ON a.attrelid = t.oid AND a.attnum = d.refobjsubid"
            + " WHERE s.relkind = 'S' AND pg_table_is_visible(s.oid)";

    private static String confDirectory;
    private static Properties dbParams;
    private static volatile boolean initialized;
    private static boolean coldStart;

    /** The conf directory: the one given to initializeDB, else <server.home>/conf. */
    public static synchronized String getConfDirectory() {
        if (confDirectory == null) {
            confDirectory = Paths.get(System.getProperty("server.home", ".."), "conf").toString();
        }
        return confDirectory;
    }

    public static String getDBParamsFilePath() {
        return Paths.get(getConfDirectory(), "database_params.conf").toString();
    }

    private static synchronized Properties getDBParams() {
        if (dbParams == null) {
            Properties params = new Properties();
            try (InputStream in = Files.newInputStream(Paths.get(getDBParamsFilePath()))) {
                params.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the database settings " + getDBParamsFilePath(), e);
            }
            dbParams = params;
        }
        return dbParams;
    }

    /**
     * A persistence setting: DBName is "postgres" for a PostgreSQL url; StartDBServer is "false",
     * as the database runs on its own; other keys come from the database settings file (null if
     * absent), which also overrides these two.
     */
    public static String getConfigurationValue(String key) {
        String value = getDBParams().getProperty(key);
        if (value != null) {
            return value.trim();
        }
        if ("DBName".equals(key)) {
            return getDBParams().getProperty("url", "").startsWith("jdbc:postgresql:") ? "postgres" : null;
        }
        return "StartDBServer".equals(key) ? "false" : null;
    }

    /** Starts persistence on the settings and schema of that conf directory (the current one for null). */
    public static synchronized void initializeDB(String confDir) {
        if (confDir != null && !Paths.get(confDir).toString().equals(getConfDirectory())) {
            stopDB();
            confDirectory = Paths.get(confDir).toString();
        }
        connectAndCreate();
    }

    /** Ends the use of the database: the next use reads the settings and the tables again. */
    public static synchronized void stopDB() {
        initialized = false;
        dbParams = null;
        DataAccess.closeIdleConnections();
        MetaDataUtil.clearTableDefinition(null);
    }

    /** Whether this run found the database without tables and created them. */
    public static boolean isColdStart() {
        initialize();
        return coldStart;
    }

    /** A new connection to the database, with the settings of the params file. */
    public static Connection openConnection() throws SQLException {
        Properties params = getDBParams();
        Properties info = new Properties();
        info.setProperty("user", params.getProperty("username", ""));
        info.setProperty("password", getPassword(params));
        // Text parameters are typed by the server, so a String reaches a numeric or boolean column.
        info.setProperty("stringtype", "unspecified");
        try {
            Class.forName(params.getProperty("drivername", "org.postgresql.Driver").trim());
        } catch (ClassNotFoundException e) {
            throw new SQLException("JDBC driver not found", e);
        }
        return DriverManager.getConnection(params.getProperty("url").trim(), info);
    }

    private static String getPassword(Properties params) throws SQLException {
        String password = params.getProperty("password", "");
        String provider = params.getProperty("password_provider");
        if (provider == null || provider.trim().isEmpty()) {
            return password;
        }
        try {
            Object instance = Class.forName(provider.trim()).getDeclaredConstructor().newInstance();
            return (String) instance.getClass().getMethod("getDecryptedPassword", String.class).invoke(instance, password);
        } catch (ReflectiveOperationException e) {
            throw new SQLException("Cannot decrypt the database password with " + provider, e);
        }
    }

    private static void initialize() {
        if (!initialized) {
            initializeDB(null);
        }
    }

    private static synchronized void connectAndCreate() {
        if (initialized) {
            return;
        }
        try (Connection connection = openConnection(); Statement statement = connection.createStatement()) {
            boolean empty;
            try (ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM pg_tables WHERE schemaname = current_schema()")) {
                empty = rs.next() && rs.getLong(1) == 0;
            }
            if (empty) {
                createSchema(connection, statement);
            }
            coldStart = empty;
            initialized = true;
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("Cannot initialise the database: " + e.getMessage(), e);
        }
    }

    private static void createSchema(Connection connection, Statement statement) throws SQLException, IOException {
        Path schema = Paths.get(getConfDirectory(), "schema.sql");
        Path seed = Paths.get(getConfDirectory(), "seed.sql");
        LOGGER.log(Level.INFO, "Cold start: creating the tables from {0}", schema);
        connection.setAutoCommit(false);
        try {
            String schemaText = new String(Files.readAllBytes(schema), StandardCharsets.UTF_8);
            statement.execute(schemaText);
            try (PreparedStatement ps = connection.prepareStatement("INSERT INTO TableDetails (TABLE_NAME) VALUES (?)")) {
                for (Matcher m = MetaDataUtil.CREATE_TABLE.matcher(schemaText); m.find();) {
                    ps.setString(1, m.group(1));
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            if (Files.exists(seed)) {
                statement.execute(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
            }
            List<String[]> sequences = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery(SEQUENCES_SQL)) {
                while (rs.next()) {
                    sequences.add(new String[]{rs.getString(1), rs.getString(2), rs.getString(3)});
                }
            }
            for (String[] sequence : sequences) {
                String sql = "SELECT setval(?::regclass, COALESCE((SELECT MAX(" + sequence[2] + ") FROM " + sequence[1] + "), 0) + 1, false)";
                try (PreparedStatement ps = connection.prepareStatement(sql)) {
                    ps.setString(1, sequence[0]);
                    ps.execute();
                }
            }
            connection.commit();
        } catch (SQLException | IOException e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(true);
        }
        MetaDataUtil.clearTableDefinition(null);
    }
}
