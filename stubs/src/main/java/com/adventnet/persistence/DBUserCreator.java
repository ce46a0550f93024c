// Stand-in for the maker's persistence layer: makes the PostgreSQL login role the product's
// database user runs as, when it is missing, with the password getPassword gives, and lets it use
// the database. The role name and password reach the server as parameters of format(), which
// quotes them into the statements that are then run.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

public class DBUserCreator {

    private static final Logger LOGGER = Logger.getLogger(DBUserCreator.class.getName());

    /** The product's database user: by default the one of the database settings. */
    protected String getPostgresUserName() {
        return PersistenceInitializer.getConfigurationValue("username");
    }

    /** The password of a database user: the settings' one for their user, else none (null). */
    protected String getPassword(String userName) {
        return userName.equals(PersistenceInitializer.getConfigurationValue("username")) ? PersistenceInitializer.getConfigurationValue("password") : null;
    }

    public void createUser() throws SQLException {
        String userName = getPostgresUserName();
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement exists = connection.prepareStatement("SELECT 1 FROM pg_roles WHERE rolname = ?::text")) {
                exists.setString(1, userName);
                try (ResultSet result = exists.executeQuery()) {
                    if (result.next()) {
                        LOGGER.info("Database user " + userName + " exists");
                        return;
                    }
                }
            }
            try (PreparedStatement format = connection.prepareStatement("SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', ?::text, ?::text),"
                    + " format('GRANT ALL PRIVILEGES ON DATABASE %I TO %I', current_database(), ?::text)")) {
                format.setString(1, userName);
                format.setString(2, getPassword(userName));
                format.setString(3, userName);
                try (ResultSet result = format.executeQuery(); Statement statement = connection.createStatement()) {
                    result.next();
                    statement.execute(result.getString(1));
                    statement.execute(result.getString(2));
                }
            }
            LOGGER.info("Database user " + userName + " created");
        }
    }
}
