// Stand-in for the maker's persistence layer: the DataObject that queries return and callers build.
// Rows read by one select are kept with the rows of the joined tables they were read with, so that
// getRows(table, row) and getDataObject(tables, row) can follow the join. Changes are kept as
// ActionInfo lists per operation ("insert", "update", "delete") and table, until DataAccess
// applies them.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class WritableDataObject implements DataObject {
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private static final String[] OPERATIONS = {"insert", "update", "delete"};

    private final LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
    private final Map<String, String> tableNames = new HashMap<>();
    private final List<Row[]> tuples = new ArrayList<>();
    private final Map<String, HashMap<String, ArrayList<ActionInfo>>> actions = new HashMap<>();

    public WritableDataObject() {
        for (String operation : OPERATIONS) {
            actions.put(operation, new HashMap<>());
        }
    }

    private List<Row> rows(String tableName) {
        List<Row> rows = tableName == null ? null : tables.get(tableName.toLowerCase(Locale.ROOT));
        return rows == null ? new ArrayList<>() : rows;
    }

    private List<Row> rowsFor(String tableName) {
        String key = tableName.toLowerCase(Locale.ROOT);
        tableNames.putIfAbsent(key, tableName);
        return tables.computeIfAbsent(key, k -> new ArrayList<>());
    }

    private static boolean holds(List<Row> rows, Row row) {
        for (Row held : rows) {
            if (held == row) {
                return true;
            }
        }
        return false;
    }

    /** Adds a row read from the database, with no pending change. */
    void addLoadedRow(Row row) {
        List<Row> rows = rowsFor(row.getTableName());
        if (!holds(rows, row)) {
            rows.add(row);
        }
    }

    /** Records rows of joined tables that were read together. */
    void addTuple(Row[] tuple) {
        tuples.add(tuple);
    }

    @Override
    public boolean isEmpty() {
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsTable(String tableName) {
        if (!rows(tableName).isEmpty()) {
            return true;
        }
        for (Map<String, ArrayList<ActionInfo>> byTable : actions.values()) {
            for (Map.Entry<String, ArrayList<ActionInfo>> entry : byTable.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(tableName) && !entry.getValue().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int size(String tableName) {
        return rows(tableName).size();
    }

    @Override
    public List getTableNames() {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, List<Row>> entry : tables.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                names.add(tableNames.get(entry.getKey()));
            }
        }
        return names;
    }

    @Override
    public Iterator<Row> getRows(String tableName) {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    @Override
    public Iterator<Row> getRows(String tableName, Criteria criteria) {
        List<Row> matching = new ArrayList<>();
        for (Row row : rows(tableName)) {
            if (criteria == null || matches(criteria, row)) {
                matching.add(row);
            }
        }
        return matching.iterator();
    }

    /** A condition on another table holds if a row of it read together with this row meets it. */
    private boolean matches(Criteria criteria, Row row) {
        if (criteria.getOperator() != null) {
            boolean left = matches(criteria.getLeftCriteria(), row);
            return "AND".equals(criteria.getOperator()) ? left && matches(criteria.getRightCriteria(), row)
                    : left || matches(criteria.getRightCriteria(), row);
        }
        String table = criteria.getColumn().getTableAlias();
        if (table != null && !table.equalsIgnoreCase(row.getTableName())) {
            Iterator<Row> joined = getRows(table, row);
            if (joined.hasNext()) {
                while (joined.hasNext()) {
                    if (criteria.matches(joined.next())) {
                        return true;
                    }
                }
                return false;
            }
        }
        return criteria.matches(row);
    }

    @Override
    public Iterator<Row> getRows(String tableName, Row joinedRow) {
        List<Row> held = rows(tableName);
        Set<Row> joined = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        List<Row> result = new ArrayList<>();
        for (Row[] tuple : tuples) {
            if (Arrays.asList(tuple).stream().anyMatch(r -> r == joinedRow)) {
                for (Row row : tuple) {
                    if (row != null && row.getTableName().equalsIgnoreCase(tableName) && holds(held, row) && joined.add(row)) {
                        result.add(row);
                    }
                }
            }
        }
        return result.iterator();
    }

    private static Row first(Iterator<Row> rows) {
        return rows.hasNext() ? rows.next() : null;
    }

    @Override
    public Row getRow(String tableName) throws DataAccessException {
        return first(getRows(tableName));
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) {
        return first(getRows(tableName, criteria));
    }

    @Override
    public Row getRow(String tableName, Row joinedRow) {
        return first(getRows(tableName, joinedRow));
    }

    @Override
    public Row getFirstRow(String tableName) {
        return first(getRows(tableName));
    }

    @Override
    public Object getFirstValue(String tableName, String columnName) {
        Row row = getFirstRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    @Override
    public Object getValue(String tableName, String columnName, Criteria criteria) {
        Row row = getRow(tableName, criteria);
        return row == null ? null : row.get(columnName);
    }

    @Override
    public DataObject getDataObject(List tableNames, Row row) {
        WritableDataObject result = new WritableDataObject();
        List<String> wanted = new ArrayList<>();
        for (Object name : tableNames) {
            wanted.add(name.toString().toLowerCase(Locale.ROOT));
        }
        boolean found = false;
        for (Row[] tuple : tuples) {
            if (Arrays.asList(tuple).stream().noneMatch(r -> r == row)) {
                continue;
            }
            found = true;
            List<Row> part = new ArrayList<>();
            for (Row member : tuple) {
                if (member != null && wanted.contains(member.getTableName().toLowerCase(Locale.ROOT)) && holds(rows(member.getTableName()), member)) {
                    result.addLoadedRow(member);
                    part.add(member);
                }
            }
            result.addTuple(part.toArray(new Row[0]));
        }
        if (!found && wanted.contains(row.getTableName().toLowerCase(Locale.ROOT))) {
            result.addLoadedRow(row);
        }
        return result;
    }

    @Override
    public void sortRows(String tableName, SortColumn... sortColumns) {
        Comparator<Row> order = (a, b) -> 0;
        for (SortColumn sortColumn : sortColumns) {
            String column = sortColumn.getColumn().getColumnName();
            Comparator<Row> byColumn = (a, b) -> compareValues(a.get(column), b.get(column), sortColumn.isCaseSensitive());
            order = order.thenComparing(sortColumn.isAscending() ? byColumn : byColumn.reversed());
        }
        rows(tableName).sort(order);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b, boolean caseSensitive) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof String && !caseSensitive) {
            return ((String) a).compareToIgnoreCase(b.toString());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private void record(int operation, Row row) {
        actions.get(OPERATIONS[operation - 1]).computeIfAbsent(row.getTableName(), k -> new ArrayList<>())
                .add(new ActionInfo(operation, row, SEQUENCE.incrementAndGet()));
        row.setOperationIndex(operation);
    }

    /** Drops the pending change of the given kind for the row; true if there was one. */
    private boolean forget(int operation, Row row) {
        for (List<ActionInfo> list : actions.get(OPERATIONS[operation - 1]).values()) {
            if (list.removeIf(action -> action.getValue() == row)) {
                return true;
            }
        }
        return false;
    }

    private boolean pending(int operation, Row row) {
        for (List<ActionInfo> list : actions.get(OPERATIONS[operation - 1]).values()) {
            for (ActionInfo action : list) {
                if (action.getValue() == row) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void addRow(Row row) {
        List<Row> rows = rowsFor(row.getTableName());
        if (!holds(rows, row)) {
            rows.add(row);
            record(ActionInfo.INSERT, row);
        }
    }

    @Override
    public void updateRow(Row row) throws DataAccessException {
        Row held = holds(rows(row.getTableName()), row) ? row : findByKey(row);
        if (held == null) {
            throw new DataAccessException("No row of " + row.getTableName() + " to update with " + row);
        }
        if (held != row) {
            for (Object column : row.getColumns()) {
                Object value = row.getRaw(column.toString());
                if (value != null && !(value instanceof UniqueValueHolder)) {
                    held.setRaw(column.toString(), value);
                }
            }
        }
        if (!pending(ActionInfo.INSERT, held) && !pending(ActionInfo.UPDATE, held)) {
            record(ActionInfo.UPDATE, held);
        }
    }

    private Row findByKey(Row row) {
        TableDefinition definition = row.getTableDefinition();
        if (definition == null || definition.getPrimaryKey().getColumnList().isEmpty()) {
            return null;
        }
        for (Row held : rows(row.getTableName())) {
            if (key(held).equals(key(row))) {
                return held;
            }
        }
        return null;
    }

    /** The primary key values of the row, or all its values for a table without one. */
    private static List<Object> key(Row row) {
        TableDefinition definition = row.getTableDefinition();
        List<Object> key = new ArrayList<>();
        List<?> columns = definition == null || definition.getPrimaryKey().getColumnList().isEmpty()
                ? row.getColumns() : definition.getPrimaryKey().getColumnList();
        for (Object column : columns) {
            key.add(row.get(column.toString()));
        }
        return key;
    }

    @Override
    public void deleteRow(Row row) {
        if (!rows(row.getTableName()).removeIf(held -> held == row)) {
            return;
        }
        forget(ActionInfo.UPDATE, row);
        if (forget(ActionInfo.INSERT, row)) {
            row.setOperationIndex(0);
        } else {
            record(ActionInfo.DELETE, row);
        }
    }

    @Override
    public void deleteRows(String tableName, Criteria criteria) {
        for (Iterator<Row> rows = getRows(tableName, criteria); rows.hasNext();) {
            deleteRow(rows.next());
        }
    }

    @Override
    public DataObject diff(DataObject newDataObject) {
        WritableDataObject result = new WritableDataObject();
        List<String> names = new ArrayList<>(getTableNames());
        for (Object name : newDataObject.getTableNames()) {
            if (names.stream().noneMatch(n -> n.equalsIgnoreCase(name.toString()))) {
                names.add(name.toString());
            }
        }
        List<Row> deleted = new ArrayList<>();
        for (String table : names) {
            List<Row> oldRows = new ArrayList<>(rows(table));
            for (Iterator<Row> it = newDataObject.getRows(table); it.hasNext();) {
                Row newRow = it.next();
                Row oldRow = null;
                for (Row candidate : oldRows) {
                    if (key(candidate).equals(key(newRow))) {
                        oldRow = candidate;
                        break;
                    }
                }
                result.rowsFor(table).add(newRow);
                if (oldRow == null) {
                    result.record(ActionInfo.INSERT, newRow);
                } else {
                    oldRows.remove(oldRow);
                    if (!oldRow.getValues().equals(newRow.getValues())) {
                        result.record(ActionInfo.UPDATE, newRow);
                    }
                }
            }
            deleted.addAll(oldRows);
        }
        // Deletes come first, children (later tables) before their parents.
        for (int i = 0; i < deleted.size(); i++) {
            result.actions.get("delete").computeIfAbsent(deleted.get(i).getTableName(), k -> new ArrayList<>())
                    .add(new ActionInfo(ActionInfo.DELETE, deleted.get(i), -(i + 1)));
        }
        return result;
    }

    @Override
    public List getOperations() {
        List<ActionInfo> all = new ArrayList<>();
        for (Map<String, ArrayList<ActionInfo>> byTable : actions.values()) {
            for (List<ActionInfo> list : byTable.values()) {
                all.addAll(list);
            }
        }
        all.sort(Comparator.comparingLong(ActionInfo::getSequence));
        return all;
    }

    /** The pending changes of one kind ("insert", "update" or "delete") by table; the map is live. */
    public HashMap getActionsFor(String operation) {
        return actions.get(operation);
    }

    /** Forgets all pending changes, after they are applied. */
    void clearActions() {
        for (Map<String, ArrayList<ActionInfo>> byTable : actions.values()) {
            byTable.clear();
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("DataObject[");
        for (Map.Entry<String, List<Row>> entry : tables.entrySet()) {
            text.append(tableNames.get(entry.getKey())).append('=').append(entry.getValue()).append(' ');
        }
        return text.append("operations=").append(getOperations()).append(']').toString();
    }
}
