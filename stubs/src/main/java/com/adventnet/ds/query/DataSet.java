// Stand-in for the maker's persistence layer (query API): the rows of a query run by RelationalAPI
// on the caller's connection. Closing it closes the statement, not the connection.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet implements AutoCloseable {
    private final Statement statement;
    private final ResultSet resultSet;

    public DataSet(Statement statement, ResultSet resultSet) {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    /** The value of the 1-based column of the current row. */
    public Object getValue(int index) throws SQLException {
        return resultSet.getObject(index);
    }

    /** The value of the column of that name or alias, in any case. */
    public Object getValue(String columnName) throws SQLException {
        return resultSet.getObject(columnName);
    }

    public Long getAsLong(String columnName) throws SQLException {
        Object value = getValue(columnName);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    public String getAsString(String columnName) throws SQLException {
        Object value = getValue(columnName);
        return value == null ? null : value.toString();
    }

    @Override
    public void close() throws SQLException {
        try {
            resultSet.close();
        } finally {
            statement.close();
        }
    }
}
