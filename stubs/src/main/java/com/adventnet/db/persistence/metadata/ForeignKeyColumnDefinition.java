// Stand-in for the maker's persistence layer (table metadata): one column pair of a foreign key.
package com.adventnet.db.persistence.metadata;

public class ForeignKeyColumnDefinition {
    private final ColumnDefinition localColumnDefinition;
    private final ColumnDefinition referencedColumnDefinition;

    public ForeignKeyColumnDefinition(ColumnDefinition localColumnDefinition, ColumnDefinition referencedColumnDefinition) {
        this.localColumnDefinition = localColumnDefinition;
        this.referencedColumnDefinition = referencedColumnDefinition;
    }

    public ColumnDefinition getLocalColumnDefinition() {
        return localColumnDefinition;
    }

    public ColumnDefinition getReferencedColumnDefinition() {
        return referencedColumnDefinition;
    }
}
