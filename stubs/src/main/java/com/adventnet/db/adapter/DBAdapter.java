// Stand-in for the maker's persistence layer: the PostgreSQL adapter.
package com.adventnet.db.adapter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DBAdapter {
    private final SQLGenerator sqlGenerator = new SQLGenerator();

    public SQLGenerator getSQLGenerator() {
        return sqlGenerator;
    }

    /** The names of the tables in the connection's current schema. */
    public List<String> getTables(Connection connection) throws SQLException {
        List<String> tables = new ArrayList<>();
        try (ResultSet rs = connection.getMetaData().getTables(null, connection.getSchema(), "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        return tables;
    }
}
