// Stand-in for the maker's persistence layer (table metadata): a foreign key of a table to the
// table it references (the master).
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition {
    private final String masterTableName;
    private final List<ForeignKeyColumnDefinition> foreignKeyColumns = new ArrayList<>();

    public ForeignKeyDefinition(String masterTableName) {
        this.masterTableName = masterTableName;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public List<ForeignKeyColumnDefinition> getForeignKeyColumns() {
        return foreignKeyColumns;
    }
}
