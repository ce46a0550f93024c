// Stand-in for the maker's persistence layer: reads and writes rows over JDBC. A read by table and
// criteria also joins the tables the criteria names (see QueryConstructor). A write of a
// DataObject applies its pending changes in one transaction; inserted rows get the values the
// database gave them, generated keys included. Inside a transaction begun on the thread by
// getTransactionManager(), every call uses that transaction's connection.
package com.adventnet.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedDeque;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

public class DataAccess {
    private static final ThreadLocal<LocalTransaction> CURRENT = new ThreadLocal<>();
    private static final LocalTransactionManager TRANSACTION_MANAGER = new LocalTransactionManager();
    private static final int MAX_IDLE = 8;
    private static final ConcurrentLinkedDeque<Connection> IDLE = new ConcurrentLinkedDeque<>();

    private interface Work<T> {
        T run(Connection connection) throws SQLException, DataAccessException;
    }

    private static SQLGenerator generator() {
        return RelationalAPI.getInstance().getDBAdapter().getSQLGenerator();
    }

    /** Runs the work on the thread's transaction, or on a new connection (in a transaction of its own if atomic). */
    private static <T> T execute(Work<T> work, boolean atomic) throws DataAccessException {
        LocalTransaction transaction = CURRENT.get();
        try {
            if (transaction != null) {
                return work.run(transaction.connection);
            }
            Connection connection = borrow();
            boolean reusable = false;
            try {
                T result;
                if (atomic) {
                    connection.setAutoCommit(false);
                    try {
                        result = work.run(connection);
                        connection.commit();
                    } catch (SQLException | DataAccessException | RuntimeException e) {
                        connection.rollback();
                        throw e;
                    } finally {
                        connection.setAutoCommit(true);
                    }
                } else {
                    result = work.run(connection);
                }
                reusable = true;
                return result;
            } finally {
                giveBack(connection, reusable);
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** An idle connection that still answers, or a new one. */
    private static Connection borrow() throws SQLException {
        Connection connection;
        while ((connection = IDLE.poll()) != null) {
            if (connection.isValid(2)) {
                return connection;
            }
            connection.close();
        }
        return RelationalAPI.getInstance().getConnection();
    }

    /** Keeps a few connections for the next calls; one that saw an error is closed. */
    private static void giveBack(Connection connection, boolean reusable) throws SQLException {
        if (!reusable || IDLE.size() >= MAX_IDLE || !IDLE.offer(connection)) {
            connection.close();
        }
    }

    /** Closes the kept connections, when persistence stops. */
    static void closeIdleConnections() {
        Connection connection;
        while ((connection = IDLE.poll()) != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // the connection is gone either way
            }
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        SQLGenerator.setParameters(statement, params);
        return statement;
    }

    private static void clearCache() {
        CacheRepository cache = CacheManager.getCacheRepository();
        if (cache != null) {
            cache.clear();
        }
    }

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /** The rows of the table, and of the tables the criteria names, that match the criteria. */
    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return get(QueryConstructor.get(tableName, criteria));
    }

    public static DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException {
        return get(QueryConstructor.get(tableNames, criteria));
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        List<String[]> selected = new ArrayList<>();
        String sql;
        try {
            sql = generator().getSQLForSelect(query, params, selected);
        } catch (QueryConstructionException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        CacheRepository cache = CacheManager.getCacheRepository();
        String key = sql + params;
        @SuppressWarnings("unchecked")
        List<Object[]> records = cache == null ? null : (List<Object[]>) cache.get(key);
        if (records == null) {
            records = execute(connection -> {
                List<Object[]> read = new ArrayList<>();
                try (PreparedStatement statement = prepare(connection, sql, params); ResultSet rs = statement.executeQuery()) {
                    int count = rs.getMetaData().getColumnCount();
                    while (rs.next()) {
                        Object[] record = new Object[count];
                        for (int i = 0; i < count; i++) {
                            record[i] = readValue(rs, i + 1);
                        }
                        read.add(record);
                    }
                }
                return read;
            }, false);
            if (cache != null) {
                cache.put(key, records);
            }
        }
        return toDataObject(selected, records, !query.getJoins().isEmpty());
    }

    private static Object readValue(ResultSet rs, int index) throws SQLException {
        Object value = rs.getObject(index);
        if (value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        if (value == null || value instanceof Number || value instanceof String || value instanceof Boolean
                || value instanceof java.util.Date || value instanceof byte[]) {
            return value;
        }
        return value.toString();
    }

    /** Splits each record into one row per table; with joins, rows read again are kept once. */
    private static WritableDataObject toDataObject(List<String[]> selected, List<Object[]> records, boolean joined) {
        WritableDataObject dataObject = new WritableDataObject();
        Map<String, List<Integer>> indexes = new LinkedHashMap<>();
        Map<String, String[]> names = new HashMap<>();
        for (int i = 0; i < selected.size(); i++) {
            String alias = selected.get(i)[0].toLowerCase(Locale.ROOT);
            indexes.computeIfAbsent(alias, k -> new ArrayList<>()).add(i);
            names.putIfAbsent(alias, selected.get(i));
        }
        Map<String, Map<List<Object>, Row>> seen = new HashMap<>();
        for (Object[] record : records) {
            List<Row> tuple = new ArrayList<>();
            for (Map.Entry<String, List<Integer>> entry : indexes.entrySet()) {
                String[] table = names.get(entry.getKey());
                List<Object> values = new ArrayList<>();
                for (int index : entry.getValue()) {
                    values.add(record[index]);
                }
                if (values.stream().allMatch(Objects::isNull)) {
                    continue;
                }
                List<Object> key = joined ? rowKey(table[1], entry.getValue(), selected, values) : null;
                Row row = key == null ? null : seen.computeIfAbsent(entry.getKey(), k -> new HashMap<>()).get(key);
                if (row == null) {
                    row = new Row(table[0], table[1] != null ? table[1] : table[0]);
                    for (int i = 0; i < values.size(); i++) {
                        row.setRaw(selected.get(entry.getValue().get(i))[2], values.get(i));
                    }
                    row.markSaved();
                    dataObject.addLoadedRow(row);
                    if (key != null) {
                        seen.get(entry.getKey()).put(key, row);
                    }
                }
                tuple.add(row);
            }
            if (tuple.size() > 1) {
                dataObject.addTuple(tuple.toArray(new Row[0]));
            }
        }
        return dataObject;
    }

    /** The primary key values of a record's row when all are selected, else all its values. */
    private static List<Object> rowKey(String tableName, List<Integer> indexes, List<String[]> selected, List<Object> values) {
        TableDefinition definition = tableName == null ? null : MetaDataUtil.getTableDefinition(tableName);
        if (definition != null && !definition.getPrimaryKey().getColumnList().isEmpty()) {
            List<Object> key = new ArrayList<>();
            for (String column : definition.getPrimaryKey().getColumnList()) {
                int found = -1;
                for (int i = 0; i < indexes.size(); i++) {
                    if (selected.get(indexes.get(i))[2].equalsIgnoreCase(column)) {
                        found = i;
                    }
                }
                if (found < 0) {
                    return values;
                }
                key.add(values.get(found));
            }
            return key;
        }
        return values;
    }

    public static void add(DataObject dataObject) throws DataAccessException {
        apply(dataObject);
    }

    public static void update(DataObject dataObject) throws DataAccessException {
        apply(dataObject);
    }

    /** Writes the pending changes of the DataObject, in order, in one transaction. */
    private static void apply(DataObject dataObject) throws DataAccessException {
        WritableDataObject writable = (WritableDataObject) dataObject;
        @SuppressWarnings("unchecked")
        List<ActionInfo> actions = writable.getOperations();
        if (actions.isEmpty()) {
            return;
        }
        execute(connection -> {
            List<ActionInfo> pending = new ArrayList<>(actions);
            while (!pending.isEmpty()) {
                boolean progress = false;
                for (Iterator<ActionInfo> it = pending.iterator(); it.hasNext();) {
                    ActionInfo action = it.next();
                    if (action.getOperation() == ActionInfo.INSERT && waitsForKey(action.getValue())) {
                        continue;
                    }
                    write(connection, action);
                    it.remove();
                    progress = true;
                }
                if (!progress) {
                    throw new DataAccessException("Rows refer to generated keys of rows that are not added: " + pending);
                }
            }
            return null;
        }, true);
        writable.clearActions();
        clearCache();
    }

    /** Whether the row refers to a generated key of another row that is not inserted yet. */
    private static boolean waitsForKey(Row row) {
        for (Object column : row.getColumns()) {
            Object value = row.getRaw(column.toString());
            if (value instanceof UniqueValueHolder && ((UniqueValueHolder) value).getValue() == null && !isOwnKey(row, column.toString(), value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOwnKey(Row row, String column, Object holder) {
        UniqueValueHolder key = (UniqueValueHolder) holder;
        return key.getColumnName().equalsIgnoreCase(column)
                && (key.getTableName().equalsIgnoreCase(row.getTableName()) || key.getTableName().equalsIgnoreCase(row.getOriginalTableName()));
    }

    private static Object resolve(Object value) {
        return value instanceof UniqueValueHolder ? ((UniqueValueHolder) value).getValue() : value;
    }

    private static Object toColumnType(Row row, String column, Object value) {
        return MetaDataUtil.convert(value, row.getColumnType(column));
    }

    private static void write(Connection connection, ActionInfo action) throws SQLException, DataAccessException {
        Row row = action.getValue();
        String table = row.getOriginalTableName();
        List<Object> params = new ArrayList<>();
        if (action.getOperation() == ActionInfo.INSERT) {
            StringBuilder columns = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            for (Object column : row.getColumns()) {
                Object value = resolve(row.getRaw(column.toString()));
                if (value != null) {
                    columns.append(columns.length() == 0 ? "" : ", ").append(column);
                    marks.append(marks.length() == 0 ? "?" : ", ?");
                    params.add(toColumnType(row, column.toString(), value));
                }
            }
            String sql = "INSERT INTO " + table + (params.isEmpty() ? " DEFAULT VALUES" : " (" + columns + ") VALUES (" + marks + ")") + " RETURNING *";
            try (PreparedStatement statement = prepare(connection, sql, params); ResultSet rs = statement.executeQuery()) {
                rs.next();
                ResultSetMetaData meta = rs.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    Object value = readValue(rs, i);
                    Object held = row.getRaw(meta.getColumnName(i));
                    if (held instanceof UniqueValueHolder && ((UniqueValueHolder) held).getValue() == null) {
                        ((UniqueValueHolder) held).setValue(value);
                    }
                    row.setRaw(meta.getColumnName(i), value);
                }
            }
            row.markSaved();
            return;
        }
        Map<String, Object> saved = row.getSavedValues();
        StringBuilder sql = new StringBuilder();
        if (action.getOperation() == ActionInfo.UPDATE) {
            List<String> keyColumns = keyColumns(row);
            for (Object column : row.getColumns()) {
                Object value = resolve(row.getRaw(column.toString()));
                boolean changed = saved == null ? value != null && !keyColumns.contains(column.toString())
                        : !Objects.equals(resolve(saved.get(column.toString())), value);
                if (changed) {
                    sql.append(sql.length() == 0 ? "UPDATE " + table + " SET " : ", ").append(column).append(" = ?");
                    params.add(toColumnType(row, column.toString(), value));
                }
            }
            if (sql.length() == 0) {
                row.markSaved();
                return;
            }
        } else {
            sql.append("DELETE FROM ").append(table);
        }
        appendKey(row, saved, sql, params);
        try (PreparedStatement statement = prepare(connection, sql.toString(), params)) {
            statement.executeUpdate();
        }
        if (action.getOperation() == ActionInfo.UPDATE) {
            row.markSaved();
        }
    }

    private static List<String> keyColumns(Row row) {
        TableDefinition definition = row.getTableDefinition();
        List<String> key = definition == null ? new ArrayList<>() : new ArrayList<>(definition.getPrimaryKey().getColumnList());
        if (key.isEmpty()) {
            for (Object column : row.getColumns()) {
                key.add(column.toString());
            }
        }
        return key;
    }

    /** WHERE on the row's primary key (all its columns for a table without one), as last stored. */
    private static void appendKey(Row row, Map<String, Object> saved, StringBuilder sql, List<Object> params) throws DataAccessException {
        TableDefinition definition = row.getTableDefinition();
        boolean primaryKey = definition != null && !definition.getPrimaryKey().getColumnList().isEmpty();
        List<String> key = keyColumns(row);
        for (int i = 0; i < key.size(); i++) {
            Object value = resolve(saved != null ? saved.get(key.get(i)) : row.getRaw(key.get(i)));
            if (value == null && primaryKey) {
                throw new DataAccessException("No value for the key column " + key.get(i) + " of " + row);
            }
            sql.append(i == 0 ? " WHERE " : " AND ").append(key.get(i));
            if (value == null) {
                sql.append(" IS NULL");
            } else {
                sql.append(" = ?");
                params.add(toColumnType(row, key.get(i), value));
            }
        }
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        try {
            String sql = generator().getSQLForUpdate(query, params);
            return executeUpdate(sql, params);
        } catch (QueryConstructionException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** Deletes the rows that match the criteria from the table of its first column. */
    public static int delete(Criteria criteria) throws DataAccessException {
        Criteria first = criteria;
        while (first.getOperator() != null) {
            first = first.getLeftCriteria();
        }
        DeleteQuery query = new DeleteQueryImpl(first.getColumn().getTableAlias());
        query.setCriteria(criteria);
        return delete(query);
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        try {
            return executeUpdate(generator().getSQLForDelete(query, params), params);
        } catch (QueryConstructionException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** Deletes the stored row with the row's primary key. */
    public static void delete(Row row) throws DataAccessException {
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(row.getOriginalTableName());
        List<Object> params = new ArrayList<>();
        appendKey(row, row.getSavedValues(), sql, params);
        executeUpdate(sql.toString(), params);
    }

    private static int executeUpdate(String sql, List<Object> params) throws DataAccessException {
        int count = execute(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params)) {
                return statement.executeUpdate();
            }
        }, false);
        clearCache();
        return count;
    }

    /** Takes the next value of each generated key column of the row that has none yet. */
    public static void generateValues(Row row) throws DataAccessException {
        TableDefinition definition = row.getTableDefinition();
        if (definition == null) {
            throw new DataAccessException("Unknown table " + row.getOriginalTableName());
        }
        for (ColumnDefinition column : definition.getColumnList()) {
            Object held = row.getRaw(column.getColumnName());
            if (!column.isGenerated() || resolve(held) != null) {
                continue;
            }
            Object value = execute(connection -> {
                try (PreparedStatement statement = connection.prepareStatement("SELECT nextval(pg_get_serial_sequence(?, ?))")) {
                    statement.setString(1, definition.getTableName());
                    statement.setString(2, column.getColumnName().toLowerCase(Locale.ROOT));
                    try (ResultSet rs = statement.executeQuery()) {
                        rs.next();
                        return rs.getLong(1);
                    }
                }
            }, false);
            if (held instanceof UniqueValueHolder) {
                ((UniqueValueHolder) held).setValue(value);
            }
            row.setRaw(column.getColumnName(), value);
        }
    }

    /** Drops the table; its TableDetails row goes with it. */
    public static void dropTable(String tableName) throws DataAccessException {
        execute(connection -> {
            try (Statement statement = connection.createStatement();
                    PreparedStatement details = connection.prepareStatement("DELETE FROM TableDetails WHERE LOWER(TABLE_NAME) = LOWER(?)")) {
                statement.execute(generator().getSQLForDrop(tableName, false));
                details.setString(1, tableName);
                details.executeUpdate();
            }
            return null;
        }, true);
        MetaDataUtil.clearTableDefinition(tableName);
        clearCache();
    }

    public static TransactionManager getTransactionManager() {
        return TRANSACTION_MANAGER;
    }

    private static SystemException systemException(Exception cause) {
        SystemException e = new SystemException(cause.getMessage());
        e.initCause(cause);
        return e;
    }

    /** A transaction on one connection, bound to the thread that began it. */
    private static final class LocalTransaction implements Transaction {
        private final Connection connection;
        private final List<Synchronization> synchronizations = new ArrayList<>();
        private int status = Status.STATUS_ACTIVE;

        LocalTransaction(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void commit() throws RollbackException, SystemException {
            if (status == Status.STATUS_MARKED_ROLLBACK) {
                rollback();
                throw new RollbackException("The transaction was marked for rollback");
            }
            for (Synchronization synchronization : synchronizations) {
                synchronization.beforeCompletion();
            }
            try {
                connection.commit();
                status = Status.STATUS_COMMITTED;
            } catch (SQLException e) {
                status = Status.STATUS_ROLLEDBACK;
                throw systemException(e);
            } finally {
                end();
            }
        }

        @Override
        public void rollback() throws SystemException {
            try {
                connection.rollback();
                status = Status.STATUS_ROLLEDBACK;
            } catch (SQLException e) {
                throw systemException(e);
            } finally {
                end();
            }
        }

        private void end() {
            try {
                connection.close();
            } catch (SQLException e) {
                status = Status.STATUS_UNKNOWN;
            }
            if (CURRENT.get() == this) {
                CURRENT.remove();
            }
            for (Synchronization synchronization : synchronizations) {
                synchronization.afterCompletion(status);
            }
        }

        @Override
        public void setRollbackOnly() {
            status = Status.STATUS_MARKED_ROLLBACK;
        }

        @Override
        public int getStatus() {
            return status;
        }

        /**
         * Registration is taken in any status here, also after the transaction is marked for
         * rollback or has ended, whereas the JTA Transaction contract throws RollbackException or
         * IllegalStateException in those cases.
         */
        @Override
        public void registerSynchronization(Synchronization synchronization) {
            synchronizations.add(synchronization);
        }

        /** XA resources are not joined: the transaction is the database connection's own. */
        @Override
        public boolean enlistResource(XAResource resource) {
            return false;
        }

        @Override
        public boolean delistResource(XAResource resource, int flag) {
            return false;
        }
    }

    /** Begins, ends, suspends and resumes the thread's LocalTransaction. */
    private static final class LocalTransactionManager implements TransactionManager {
        private final ThreadLocal<Integer> timeout = new ThreadLocal<>();

        private LocalTransaction current() {
            LocalTransaction transaction = CURRENT.get();
            if (transaction == null) {
                throw new IllegalStateException("No transaction on this thread");
            }
            return transaction;
        }

        @Override
        public void begin() throws NotSupportedException, SystemException {
            if (CURRENT.get() != null) {
                throw new NotSupportedException("A transaction is already active on this thread");
            }
            try {
                Connection connection = RelationalAPI.getInstance().getConnection();
                connection.setAutoCommit(false);
                if (timeout.get() != null && timeout.get() > 0) {
                    try (Statement statement = connection.createStatement()) {
                        statement.execute("SET LOCAL statement_timeout = " + timeout.get() * 1000);
                    }
                }
                CURRENT.set(new LocalTransaction(connection));
            } catch (SQLException e) {
                throw systemException(e);
            }
        }

        @Override
        public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
            current().commit();
        }

        @Override
        public void rollback() throws SystemException {
            current().rollback();
        }

        @Override
        public void setRollbackOnly() {
            current().setRollbackOnly();
        }

        @Override
        public int getStatus() {
            LocalTransaction transaction = CURRENT.get();
            return transaction == null ? Status.STATUS_NO_TRANSACTION : transaction.getStatus();
        }

        @Override
        public Transaction getTransaction() {
            return CURRENT.get();
        }

        @Override
        public Transaction suspend() {
            LocalTransaction transaction = CURRENT.get();
            CURRENT.remove();
            return transaction;
        }

        @Override
        public void resume(Transaction transaction) throws InvalidTransactionException {
            if (transaction == null) {
                return;
            }
            if (!(transaction instanceof LocalTransaction) || transaction.equals(CURRENT.get())) {
                throw new InvalidTransactionException("Not a suspended transaction of this manager");
            }
            if (CURRENT.get() != null) {
                throw new IllegalStateException("A transaction is already active on this thread");
            }
            CURRENT.set((LocalTransaction) transaction);
        }

        /**
         * Here the value takes effect only at the thread's next begin(), as a PostgreSQL
         * statement_timeout in milliseconds (30 gives 30000) that bounds each statement of that
         * transaction. The JTA contract instead times out the transaction as a whole, and treats 0
         * as a return to the default, where here 0 sets no timeout at all.
         */
        @Override
        public void setTransactionTimeout(int seconds) {
            timeout.set(seconds);
        }
    }
}
