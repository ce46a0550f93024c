// Stand-in for the maker's persistence layer: helpers over tables and credentials.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class PersistenceUtil {
    private static final String PASSWORD_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The tables ordered so that each comes after the listed tables its foreign keys reference. */
    public static List sortTables(List tableNames) {
        List<String> sorted = new ArrayList<>();
        for (Object tableName : tableNames) {
            place(tableName.toString(), tableNames, sorted, new ArrayList<>());
        }
        return sorted;
    }

    private static void place(String tableName, List<?> tableNames, List<String> sorted, List<String> visiting) {
        if (sorted.contains(tableName) || visiting.contains(tableName)) {
            return;
        }
        visiting.add(tableName);
        TableDefinition definition = MetaDataUtil.getTableDefinition(tableName);
        if (definition != null) {
            for (ForeignKeyDefinition foreignKey : definition.getForeignKeyList()) {
                for (Object listed : tableNames) {
                    if (listed.toString().equalsIgnoreCase(foreignKey.getMasterTableName())) {
                        place(listed.toString(), tableNames, sorted, visiting);
                    }
                }
            }
        }
        sorted.add(tableName);
    }

    /** A random password of 16 letters and digits. */
    public static String generateRandomPassword() {
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            password.append(PASSWORD_CHARACTERS.charAt(RANDOM.nextInt(PASSWORD_CHARACTERS.length())));
        }
        return password.toString();
    }
}
