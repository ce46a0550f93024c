// Stand-in for the maker's persistence layer: rows of one or more tables, as read by a query or
// built by the caller, with the changes made to them until DataAccess applies those.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import java.util.Iterator;
import java.util.List;

public interface DataObject {

    boolean isEmpty();

    boolean containsTable(String tableName);

    /** The number of rows of the table (0 for a table it does not hold). */
    int size(String tableName);

    /** The tables that hold rows, in the order they came in. */
    List getTableNames();

    Iterator<Row> getRows(String tableName);

    /** The rows of the table that match the criteria (all rows for null). */
    Iterator<Row> getRows(String tableName, Criteria criteria);

    /** The rows of the table that were read together with the given row of a joined table. */
    Iterator<Row> getRows(String tableName, Row joinedRow);

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria);

    Row getRow(String tableName, Row joinedRow);

    /** The first row of the table, or null. */
    Row getFirstRow(String tableName);

    Object getFirstValue(String tableName, String columnName);

    Object getValue(String tableName, String columnName, Criteria criteria);

    /** The rows of the listed tables that were read together with the given row. */
    DataObject getDataObject(List tableNames, Row row);

    void sortRows(String tableName, SortColumn... sortColumns);

    void addRow(Row row);

    /** Marks the row as changed; a row that is not held is matched to one by primary key. */
    void updateRow(Row row) throws DataAccessException;

    void deleteRow(Row row);

    /** Deletes the rows of the table that match the criteria (all rows for null). */
    void deleteRows(String tableName, Criteria criteria);

    /** The changes that turn this object's rows into the other's. */
    DataObject diff(DataObject newDataObject);

    /** The pending changes as ActionInfo, in the order they were made. */
    List getOperations();
}
