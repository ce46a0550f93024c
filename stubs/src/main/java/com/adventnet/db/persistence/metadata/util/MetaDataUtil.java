// Stand-in for the maker's persistence layer (table metadata): reads table definitions from the
// PostgreSQL catalog and keeps them. Table names are kept as home/conf/schema.sql spells them
// (the database folds them to lower case), column names in upper case, as the code spells them.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetaDataUtil {
    private static final Logger LOGGER = Logger.getLogger(MetaDataUtil.class.getName());
    private static final Map<String, TableDefinition> DEFINITIONS = new ConcurrentHashMap<>();
    private static volatile Map<String, String> schemaNames;
    /** A CREATE TABLE of schema.sql; group 1 is the table name. */
    public static final Pattern CREATE_TABLE = Pattern.compile("(?i)CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?(\\w+)");

    private static final String TABLE_SQL = "SELECT c.oid, c.relname, obj_description(c.oid, 'pg_class') FROM pg_class c"
            + " WHERE c.relkind IN ('r', 'p', 'v') AND lower(c.relname) = lower(?) AND pg_table_is_visible(c.oid)";
    private static final String COLUMN_SQL = "SELECT a.attname, format_type(a.atttypid, a.atttypmod), pg_get_expr(d.adbin, d.adrelid), a.attidentity"
            + " FROM pg_attribute a LEFT JOIN pg_attrdef d ON d.adrelid = a.attrelid AND d.adnum = a.attnum"
            + " WHERE a.attrelid = ? AND a.attnum > 0 AND NOT a.attisdropped ORDER BY a.attnum";
    private static final String KEY_SQL = "SELECT con.conname, con.contype, rc.relname, a.attname, ra.attname FROM pg_constraint con"
            + " CROSS JOIN LATERAL unnest(con.conkey, con.confkey) WITH ORDINALITY AS k(attnum, refnum, ord)"
            + " JOIN pg_attribute a ON a.attrelid = con.conrelid AND a.attnum = k.attnum"
            + " LEFT JOIN pg_class rc ON rc.oid = con.confrelid"
            + " LEFT JOIN pg_attribute ra ON ra.attrelid = con.confrelid AND ra.attnum = k.refnum"
            + " WHERE con.conrelid = ? AND con.contype IN ('p', 'f') ORDER BY con.contype DESC, con.conname, k.ord";

    public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
        if (tableName == null) {
            return null;
        }
        String key = tableName.toLowerCase(Locale.ROOT);
        TableDefinition definition = DEFINITIONS.get(key);
        if (definition == null) {
            try (Connection connection = RelationalAPI.getInstance().getConnection()) {
                definition = load(connection, tableName);
            } catch (SQLException e) {
                throw new MetaDataException("Cannot read the definition of " + tableName, e);
            }
            if (definition != null) {
                DEFINITIONS.put(key, definition);
            }
        }
        return definition;
    }

    /** The table's definition, or null when the table does not exist or cannot be read. */
    public static TableDefinition getTableDefinition(String tableName) {
        try {
            return getTableDefinitionByName(tableName);
        } catch (MetaDataException e) {
            LOGGER.log(Level.FINE, e.getMessage(), e);
            return null;
        }
    }

    /** Forgets a table's definition (all of them for null), after the table is changed or dropped. */
    public static void clearTableDefinition(String tableName) {
        if (tableName == null) {
            DEFINITIONS.clear();
            schemaNames = null;
        } else {
            DEFINITIONS.remove(tableName.toLowerCase(Locale.ROOT));
        }
    }

    /** The spelling of a table name in home/conf/schema.sql, or the name itself. */
    public static String getCanonicalTableName(String tableName) {
        if (schemaNames == null) {
            Map<String, String> names = new HashMap<>();
            Path schema = Paths.get(PersistenceInitializer.getConfDirectory(), "schema.sql");
            try {
                Matcher m = CREATE_TABLE.matcher(new String(Files.readAllBytes(schema), StandardCharsets.UTF_8));
                while (m.find()) {
                    names.put(m.group(1).toLowerCase(Locale.ROOT), m.group(1));
                }
            } catch (IOException e) {
                LOGGER.log(Level.FINE, "No schema file " + schema);
            }
            schemaNames = names;
        }
        return schemaNames.getOrDefault(tableName.toLowerCase(Locale.ROOT), tableName);
    }

    private static TableDefinition load(Connection connection, String tableName) throws SQLException {
        long oid;
        String description;
        try (PreparedStatement ps = connection.prepareStatement(TABLE_SQL)) {
            ps.setString(1, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                oid = rs.getLong(1);
                tableName = getCanonicalTableName(rs.getString(2));
                description = rs.getString(3);
            }
        }
        Map<String, ColumnDefinition> columns = new LinkedHashMap<>();
        try (PreparedStatement ps = connection.prepareStatement(COLUMN_SQL)) {
            ps.setLong(1, oid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String name = rs.getString(1).toUpperCase(Locale.ROOT);
                    String defaultValue = rs.getString(3);
                    boolean generated = (defaultValue != null && defaultValue.startsWith("nextval(")) || !rs.getString(4).isEmpty();
                    columns.put(name, new ColumnDefinition(tableName, name, getDataType(rs.getString(2)), generated));
                }
            }
        }
        List<String> primaryKey = new ArrayList<>();
        Map<String, ForeignKeyDefinition> foreignKeys = new LinkedHashMap<>();
        try (PreparedStatement ps = connection.prepareStatement(KEY_SQL)) {
            ps.setLong(1, oid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ColumnDefinition local = columns.get(rs.getString(4).toUpperCase(Locale.ROOT));
                    if ("p".equals(rs.getString(2))) {
                        primaryKey.add(local.getColumnName());
                        continue;
                    }
                    String master = getCanonicalTableName(rs.getString(3));
                    String referenced = rs.getString(5).toUpperCase(Locale.ROOT);
                    ColumnDefinition parent = master.equalsIgnoreCase(tableName) ? columns.get(referenced)
                            : new ColumnDefinition(master, referenced, local.getDataType(), false);
                    foreignKeys.computeIfAbsent(rs.getString(1), name -> new ForeignKeyDefinition(master))
                            .getForeignKeyColumns().add(new ForeignKeyColumnDefinition(local, parent));
                }
            }
        }
        return new TableDefinition(tableName, description, new ArrayList<>(columns.values()), primaryKey, new ArrayList<>(foreignKeys.values()));
    }

    private static String getDataType(String sqlType) {
        String type = sqlType.toLowerCase(Locale.ROOT);
        if (type.equals("bigint")) {
            return "BIGINT";
        } else if (type.equals("integer") || type.equals("smallint")) {
            return "INTEGER";
        } else if (type.equals("boolean")) {
            return "BOOLEAN";
        } else if (type.equals("double precision")) {
            return "DOUBLE";
        } else if (type.equals("real")) {
            return "FLOAT";
        } else if (type.startsWith("numeric")) {
            return "DECIMAL";
        } else if (type.startsWith("timestamp")) {
            return "TIMESTAMP";
        } else if (type.equals("date")) {
            return "DATE";
        } else if (type.startsWith("time")) {
            return "TIME";
        } else if (type.equals("bytea")) {
            return "BLOB";
        }
        return "CHAR";
    }

    /** The java.sql.Types code of a data type name. */
    public static int getJavaSQLType(String dataType) {
        switch (dataType.toUpperCase(Locale.ROOT)) {
            case "BIGINT":
                return Types.BIGINT;
            case "INTEGER":
                return Types.INTEGER;
            case "BOOLEAN":
                return Types.BOOLEAN;
            case "DOUBLE":
                return Types.DOUBLE;
            case "FLOAT":
                return Types.REAL;
            case "DECIMAL":
                return Types.DECIMAL;
            case "TIMESTAMP":
                return Types.TIMESTAMP;
            case "DATE":
                return Types.DATE;
            case "TIME":
                return Types.TIME;
            case "BLOB":
                return Types.BLOB;
            default:
                return Types.VARCHAR;
        }
    }

    /**
     * The value as the Java type of the data type (BIGINT Long, INTEGER Integer, BOOLEAN Boolean,
     * CHAR String, ...). A value that cannot be read as that type, and a generated-key holder, come
     * back unchanged.
     */
    public static Object convert(Object value, String dataType) {
        if (value == null || dataType == null || value instanceof UniqueValueHolder) {
            return value;
        }
        String text = value.toString().trim();
        try {
            switch (dataType.toUpperCase(Locale.ROOT)) {
                case "BIGINT":
                    return value instanceof Number ? (Object) ((Number) value).longValue() : (Object) Long.valueOf(text);
                case "INTEGER":
                    return value instanceof Number ? (Object) ((Number) value).intValue() : (Object) Integer.valueOf(text);
                case "BOOLEAN":
                    if (value instanceof Boolean) {
                        return value;
                    }
                    return value instanceof Number ? (Object) (((Number) value).intValue() != 0)
                            : text.equalsIgnoreCase("true") || text.equals("1") ? Boolean.TRUE
                            : text.equalsIgnoreCase("false") || text.equals("0") ? Boolean.FALSE : value;
                case "DOUBLE":
                    return value instanceof Number ? (Object) ((Number) value).doubleValue() : (Object) Double.valueOf(text);
                case "FLOAT":
                    return value instanceof Number ? (Object) ((Number) value).floatValue() : (Object) Float.valueOf(text);
                case "DECIMAL":
                    return value instanceof BigDecimal ? value : new BigDecimal(text);
                case "TIMESTAMP":
                    return value instanceof Timestamp ? value : value instanceof Number ? new Timestamp(((Number) value).longValue())
                            : value instanceof java.util.Date ? new Timestamp(((java.util.Date) value).getTime()) : Timestamp.valueOf(text);
                case "DATE":
                    return value instanceof java.sql.Date ? value : value instanceof java.util.Date ? new java.sql.Date(((java.util.Date) value).getTime())
                            : java.sql.Date.valueOf(text);
                case "BLOB":
                    return value instanceof byte[] ? value : value.toString().getBytes(StandardCharsets.UTF_8);
                case "CHAR":
                    return value instanceof String ? value : value.toString();
                default:
                    return value;
            }
        } catch (IllegalArgumentException e) {
            return value;
        }
    }
}
