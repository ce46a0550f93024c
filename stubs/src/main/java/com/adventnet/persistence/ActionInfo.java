// Stand-in for the maker's persistence layer: one pending change of a WritableDataObject
// (1 insert, 2 update, 3 delete of a row), applied in order by DataAccess.
package com.adventnet.persistence;

public class ActionInfo {
    public static final int INSERT = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;

    private final int operation;
    private final Row value;
    private final long sequence;

    ActionInfo(int operation, Row value, long sequence) {
        this.operation = operation;
        this.value = value;
        this.sequence = sequence;
    }

    public int getOperation() {
        return operation;
    }

    public Row getValue() {
        return value;
    }

    long getSequence() {
        return sequence;
    }

    @Override
    public String toString() {
        return (operation == INSERT ? "insert " : operation == UPDATE ? "update " : "delete ") + value;
    }
}
