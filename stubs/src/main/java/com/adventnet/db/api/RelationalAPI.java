// Stand-in for the maker's persistence layer: plain JDBC access for code that runs its own SQL.
// Every connection is new and belongs to the caller, who closes it.
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.PersistenceInitializer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private final DBAdapter dbAdapter = new DBAdapter();

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public DBAdapter getDBAdapter() {
        return dbAdapter;
    }

    public Connection getConnection() throws SQLException {
        try {
            PersistenceInitializer.initializeDB(null);
        } catch (IllegalStateException e) {
            throw new SQLException(e.getMessage(), e.getCause());
        }
        return PersistenceInitializer.openConnection();
    }

    /** Runs the select on the connection; the values come in select order. */
    public DataSet executeQuery(SelectQuery query, Connection connection) throws QueryConstructionException, SQLException {
        List<Object> params = new ArrayList<>();
        String sql = dbAdapter.getSQLGenerator().getSQLForSelect(query, params, null);
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            SQLGenerator.setParameters(statement, params);
            return new DataSet(statement, statement.executeQuery());
        } catch (SQLException e) {
            statement.close();
            throw e;
        }
    }

    public DataSet executeQuery(String sql, Connection connection) throws SQLException {
        Statement statement = connection.createStatement();
        try {
            return new DataSet(statement, statement.executeQuery(sql));
        } catch (SQLException e) {
            statement.close();
            throw e;
        }
    }
}
