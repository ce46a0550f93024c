// Stand-in for the maker's database tools: changes the password of a PostgreSQL user. With the old
// password the change is made on a connection opened as that user (which proves the old password);
// without one, on the product's own connection, whose user must be allowed to change it. The role
// name and password reach the server as parameters of format(), which quotes them into the ALTER
// ROLE statement that is then run.
package com.zoho.mickey.tools;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

public class ChangePassword {

    private static final Logger LOGGER = Logger.getLogger(ChangePassword.class.getName());

    public static void changePassword(DBAdapter dbAdapter, String userName, String oldPassword, String newPassword) throws SQLException {
        try (Connection connection = oldPassword == null ? RelationalAPI.getInstance().getConnection()
                : DriverManager.getConnection(PersistenceInitializer.getConfigurationValue("url"), userName, oldPassword);
                PreparedStatement format = connection.prepareStatement("SELECT format('ALTER ROLE %I WITH PASSWORD %L', ?::text, ?::text)")) {
            format.setString(1, userName);
            format.setString(2, newPassword);
            String alter;
            try (ResultSet result = format.executeQuery()) {
                result.next();
                alter = result.getString(1);
            }
            try (Statement statement = connection.createStatement()) {
                statement.execute(alter);
            }
        }
        LOGGER.info("Password of database user " + userName + " changed");
    }
}
