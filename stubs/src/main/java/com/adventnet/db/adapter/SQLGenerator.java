// Stand-in for the maker's persistence layer: turns queries and criteria into PostgreSQL SQL.
// Identifiers go unquoted (the database folds them to lower case). The forms with a params list
// put '?' for every value and add the value, turned into the Java type of its column, to the list;
// the getSQLFor... forms write the values in as SQL literals, for callers that run the text.
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SQLGenerator {

    public String getSQLForSelect(SelectQuery query) throws QueryConstructionException {
        return getSQLForSelect(query, null, null);
    }

    public String getSQLForDelete(String tableName, Criteria criteria) throws QueryConstructionException {
        DeleteQuery query = new DeleteQueryImpl(tableName);
        query.setCriteria(criteria);
        return getSQLForDelete(query, null);
    }

    public String getSQLForDelete(DeleteQuery query) throws QueryConstructionException {
        return getSQLForDelete(query, null);
    }

    public String getSQLForDrop(String tableName, boolean cascade) {
        return "DROP TABLE " + tableName + (cascade ? " CASCADE" : "");
    }

    /** Sets the values of a params list on the statement. */
    public static void setParameters(PreparedStatement statement, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            if (params.get(i) == null) {
                statement.setNull(i + 1, Types.NULL);
            } else {
                statement.setObject(i + 1, params.get(i));
            }
        }
    }

    /**
     * The SELECT of the query. When selected is not null, it gets one entry per result column:
     * {table alias, table name, column name}, the column name being the alias of a COUNT / SUM.
     */
    public String getSQLForSelect(SelectQuery query, List<Object> params, List<String[]> selected) throws QueryConstructionException {
        Map<String, Table> tables = new LinkedHashMap<>();
        StringBuilder from = new StringBuilder();
        appendFrom(query.getBaseTable(), query.getJoins(), tables, from);
        List<Column> columns = new ArrayList<>();
        for (Object column : query.getSelectColumns()) {
            columns.add((Column) column);
        }
        if (columns.isEmpty()) {
            columns.add(Column.getColumn(null, "*"));
        }
        boolean distinct = query.isDistinct();
        StringBuilder list = new StringBuilder();
        for (Column column : columns) {
            distinct |= column.isDistinct() && column.getFunction() == null;
            if (column.getFunction() != null) {
                String alias = column.getColumnAlias() != null ? column.getColumnAlias() : column.getFunction().toLowerCase(Locale.ROOT);
                String argument = "*".equals(column.getColumnName()) ? "*" : (column.isDistinct() ? "DISTINCT " : "") + columnRef(column);
                append(list, column.getFunction() + "(" + argument + ") AS " + alias);
                addSelected(selected, column.getTableAlias() != null ? column.getTableAlias() : query.getBaseTable().getTableAlias(),
                        null, alias);
            } else if ("*".equals(column.getColumnName())) {
                for (Table table : tables.values()) {
                    if (column.getTableAlias() != null && !column.getTableAlias().equalsIgnoreCase(table.getTableAlias())) {
                        continue;
                    }
                    for (String name : definition(table.getTableName()).getColumnNames()) {
                        append(list, table.getTableAlias() + "." + name);
                        addSelected(selected, table.getTableAlias(), table.getTableName(), name);
                    }
                }
            } else {
                append(list, columnRef(column) + (column.getColumnAlias() != null ? " AS " + column.getColumnAlias() : ""));
                Table table = column.getTableAlias() == null ? query.getBaseTable() : tables.get(column.getTableAlias().toLowerCase(Locale.ROOT));
                addSelected(selected, table == null ? column.getTableAlias() : table.getTableAlias(), table == null ? column.getTableAlias()
                        : table.getTableName(), column.getColumnName().toUpperCase(Locale.ROOT));
            }
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(distinct ? "DISTINCT " : "").append(list).append(" FROM ").append(from);
        if (query.getCriteria() != null) {
            sql.append(" WHERE ");
            appendCriteria(query.getCriteria(), tables, sql, params);
        }
        GroupByClause groupBy = query.getGroupByClause();
        if (groupBy != null && !groupBy.getGroupByColumns().isEmpty()) {
            StringBuilder group = new StringBuilder();
            for (Column column : groupBy.getGroupByColumns()) {
                append(group, columnRef(column));
            }
            sql.append(" GROUP BY ").append(group);
        }
        if (!query.getSortColumns().isEmpty()) {
            StringBuilder order = new StringBuilder();
            for (Object item : query.getSortColumns()) {
                SortColumn sort = (SortColumn) item;
                String ref = columnRef(sort.getColumn());
                if (!sort.isCaseSensitive() && "CHAR".equals(typeOf(sort.getColumn(), tables))) {
                    ref = "LOWER(" + ref + ")";
                }
                append(order, ref + (sort.isAscending() ? " ASC" : " DESC")
                        + (sort.isNullsFirst() == null ? "" : sort.isNullsFirst() ? " NULLS FIRST" : " NULLS LAST"));
            }
            sql.append(" ORDER BY ").append(order);
        }
        Range range = query.getRange();
        if (range != null) {
            if (range.getNumberOfObjects() > 0) {
                sql.append(" LIMIT ").append(range.getNumberOfObjects());
            }
            sql.append(" OFFSET ").append(Math.max(0, range.getStartIndex()));
        }
        return sql.toString();
    }

    /** UPDATE of the query's columns on the rows that match its criteria. */
    public String getSQLForUpdate(UpdateQuery query, List<Object> params) throws QueryConstructionException {
        Map<String, Table> tables = new LinkedHashMap<>();
        tables.put(query.getTableName().toLowerCase(Locale.ROOT), Table.getTable(query.getTableName()));
        TableDefinition definition = definition(query.getTableName());
        StringBuilder set = new StringBuilder();
        for (Map.Entry<String, Object> entry : query.getUpdateColumns().entrySet()) {
            StringBuilder item = new StringBuilder(entry.getKey()).append(" = ");
            bind(item, params, MetaDataUtil.convert(entry.getValue(), definition.getColumnType(entry.getKey())));
            append(set, item.toString());
        }
        StringBuilder sql = new StringBuilder("UPDATE ").append(query.getTableName()).append(" SET ").append(set);
        if (query.getCriteria() != null) {
            sql.append(" WHERE ");
            appendCriteria(query.getCriteria(), tables, sql, params);
        }
        return sql.toString();
    }

    /** DELETE of the rows that match the criteria; with joins, of the rows the joined select finds. */
    public String getSQLForDelete(DeleteQuery query, List<Object> params) throws QueryConstructionException {
        Map<String, Table> tables = new LinkedHashMap<>();
        StringBuilder from = new StringBuilder();
        Table table = Table.getTable(query.getTableName());
        appendFrom(table, query.getJoins(), tables, from);
        StringBuilder where = new StringBuilder();
        if (query.getCriteria() != null) {
            where.append(" WHERE ");
            appendCriteria(query.getCriteria(), tables, where, params);
        }
        if (query.getJoins().isEmpty()) {
            return "DELETE FROM " + query.getTableName() + where;
        }
        return "DELETE FROM " + query.getTableName() + " WHERE ctid IN (SELECT " + query.getTableName() + ".ctid FROM " + from + where + ")";
    }

    private static void append(StringBuilder list, String item) {
        list.append(list.length() == 0 ? "" : ", ").append(item);
    }

    private static void addSelected(List<String[]> selected, String alias, String tableName, String columnName) {
        if (selected != null) {
            selected.add(new String[]{alias, tableName, columnName});
        }
    }

    private static TableDefinition definition(String tableName) throws QueryConstructionException {
        TableDefinition definition = MetaDataUtil.getTableDefinition(tableName);
        if (definition == null) {
            throw new QueryConstructionException("Unknown table " + tableName);
        }
        return definition;
    }

    private static void appendFrom(Table base, List<Join> joins, Map<String, Table> tables, StringBuilder from) throws QueryConstructionException {
        from.append(tableRef(base));
        tables.put(base.getTableAlias().toLowerCase(Locale.ROOT), base);
        for (Join join : joins) {
            Table known = join.getBaseTable();
            Table added = join.getReferencedTable();
            String[] knownColumns = join.getBaseTableColumns();
            String[] addedColumns = join.getReferencedTableColumns();
            if (tables.containsKey(added.getTableAlias().toLowerCase(Locale.ROOT)) && !tables.containsKey(known.getTableAlias().toLowerCase(Locale.ROOT))) {
                known = join.getReferencedTable();
                added = join.getBaseTable();
                knownColumns = join.getReferencedTableColumns();
                addedColumns = join.getBaseTableColumns();
            }
            if (tables.containsKey(added.getTableAlias().toLowerCase(Locale.ROOT))) {
                throw new QueryConstructionException("Table " + added + " is joined twice");
            }
            tables.put(added.getTableAlias().toLowerCase(Locale.ROOT), added);
            from.append(join.getJoinType() == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").append(tableRef(added)).append(" ON ");
            for (int i = 0; i < knownColumns.length; i++) {
                from.append(i == 0 ? "" : " AND ").append(known.getTableAlias()).append('.').append(knownColumns[i])
                        .append(" = ").append(added.getTableAlias()).append('.').append(addedColumns[i]);
            }
        }
    }

    private static String tableRef(Table table) {
        return table.getTableName().equals(table.getTableAlias()) ? table.getTableName() : table.getTableName() + " " + table.getTableAlias();
    }

    private static String columnRef(Column column) throws QueryConstructionException {
        String name = column.getColumnName();
        if (name == null) {
            throw new QueryConstructionException("Unknown column " + column);
        }
        return column.getTableAlias() == null ? name : column.getTableAlias() + "." + name;
    }

    /** The data type of the column: the one set on it, else the one of its table. */
    private static String typeOf(Column column, Map<String, Table> tables) {
        if (column.getDataType() != null) {
            return column.getDataType().toUpperCase(Locale.ROOT);
        }
        String alias = column.getTableAlias();
        Table table = alias == null ? (tables.size() == 1 ? tables.values().iterator().next() : null) : tables.get(alias.toLowerCase(Locale.ROOT));
        TableDefinition definition = MetaDataUtil.getTableDefinition(table != null ? table.getTableName() : alias);
        ColumnDefinition columnDefinition = definition == null ? null : definition.getColumnDefinitionByName(column.getColumnName());
        return columnDefinition == null ? null : columnDefinition.getDataType();
    }

    private void appendCriteria(Criteria criteria, Map<String, Table> tables, StringBuilder sql, List<Object> params) throws QueryConstructionException {
        if (criteria.getOperator() != null) {
            sql.append('(');
            appendCriteria(criteria.getLeftCriteria(), tables, sql, params);
            sql.append(' ').append(criteria.getOperator()).append(' ');
            appendCriteria(criteria.getRightCriteria(), tables, sql, params);
            sql.append(')');
            return;
        }
        String type = typeOf(criteria.getColumn(), tables);
        boolean text = type == null || "CHAR".equals(type);
        boolean ignoreCase = !criteria.isCaseSensitive() && text;
        String ref = columnRef(criteria.getColumn());
        Object value = criteria.getValue();
        Object[] values = value instanceof Object[] ? (Object[]) value : new Object[]{value};
        int comparator = criteria.getComparator();
        switch (comparator) {
            case QueryConstants.EQUAL:
            case QueryConstants.NOT_EQUAL:
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                boolean positive = comparator == QueryConstants.EQUAL || comparator == QueryConstants.IN;
                String lhs = ignoreCase ? "LOWER(" + ref + ")" : ref;
                if (value == null) {
                    sql.append(ref).append(positive ? " IS NULL" : " IS NOT NULL");
                } else if (value instanceof DerivedColumn) {
                    SelectQuery subQuery = ((DerivedColumn) value).getSubQuery();
                    sql.append(lhs).append(positive ? " IN (" : " NOT IN (").append(getSQLForSelect(subQuery, params, null)).append(')');
                } else if (value instanceof Column) {
                    sql.append(lhs).append(positive ? " = " : " <> ").append(columnRef((Column) value));
                } else if (values.length == 0) {
                    sql.append(positive ? "1 = 0" : "1 = 1");
                } else if (value instanceof Object[]) {
                    sql.append(lhs).append(positive ? " IN (" : " NOT IN (");
                    for (int i = 0; i < values.length; i++) {
                        sql.append(i == 0 ? "" : ", ");
                        bind(sql, params, convert(values[i], type, ignoreCase));
                    }
                    sql.append(')');
                } else {
                    sql.append(lhs).append(positive ? " = " : " <> ");
                    bind(sql, params, convert(value, type, ignoreCase));
                }
                return;
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
            case QueryConstants.STARTS_WITH:
            case QueryConstants.CONTAINS:
            case QueryConstants.NOT_CONTAINS:
                boolean negative = comparator == QueryConstants.NOT_LIKE || comparator == QueryConstants.NOT_CONTAINS;
                String operator = (negative ? " NOT " : " ") + (ignoreCase || !criteria.isCaseSensitive() ? "ILIKE " : "LIKE ");
                String target = text ? ref : "CAST(" + ref + " AS TEXT)";
                sql.append('(');
                for (int i = 0; i < values.length; i++) {
                    sql.append(i == 0 ? "" : negative ? " AND " : " OR ").append(target).append(operator);
                    bind(sql, params, likePattern(String.valueOf(values[i]), comparator));
                }
                sql.append(')');
                return;
            case QueryConstants.GREATER_EQUAL:
            case QueryConstants.GREATER_THAN:
            case QueryConstants.LESS_EQUAL:
            case QueryConstants.LESS_THAN:
                String[] operators = {" >= ", " > ", " <= ", " < "};
                sql.append(ignoreCase ? "LOWER(" + ref + ")" : ref).append(operators[comparator - QueryConstants.GREATER_EQUAL]);
                bind(sql, params, convert(value, type, ignoreCase));
                return;
            default:
                throw new QueryConstructionException("Unknown comparator " + comparator + " in " + criteria);
        }
    }

    private static Object convert(Object value, String type, boolean lowerCase) {
        Object converted = MetaDataUtil.convert(value, type);
        return lowerCase && converted != null ? converted.toString().toLowerCase(Locale.ROOT) : converted;
    }

    /** The LIKE pattern: '*' of a LIKE value is the wildcard; other values match literally. */
    private static String likePattern(String value, int comparator) {
        String escaped = value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        switch (comparator) {
            case QueryConstants.STARTS_WITH:
                return escaped + "%";
            case QueryConstants.CONTAINS:
            case QueryConstants.NOT_CONTAINS:
                return "%" + escaped + "%";
            default:
                return escaped.replace("*", "%");
        }
    }

    /** Adds the value as a parameter, or writes it as a literal when there is no params list. */
    private static void bind(StringBuilder sql, List<Object> params, Object value) {
        if (params != null) {
            sql.append('?');
            params.add(value);
        } else if (value == null) {
            sql.append("NULL");
        } else if (value instanceof Number || value instanceof Boolean) {
            sql.append(value);
        } else {
            sql.append('\'').append(value.toString().replace("'", "''")).append('\'');
        }
    }
}
