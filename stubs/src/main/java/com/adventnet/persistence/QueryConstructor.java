// Stand-in for the maker's persistence layer: builds the select of all columns of a list of tables,
// each joined (LEFT JOIN) to an earlier one through a foreign key between them, or else through
// the earlier table's primary key columns that the other table also has.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import java.util.ArrayList;
import java.util.List;

public class QueryConstructor {

    /** The select of the table, joined to the other tables the criteria names. */
    public static SelectQuery get(String tableName, Criteria criteria) throws DataAccessException {
        List<String> tableNames = new ArrayList<>();
        tableNames.add(tableName);
        return get(tableNames, criteria);
    }

    public static SelectQuery get(List<String> tableNames, Criteria criteria) throws DataAccessException {
        List<String> tables = new ArrayList<>();
        for (String tableName : tableNames) {
            addTable(tables, tableName);
        }
        addCriteriaTables(tables, criteria);
        SelectQuery query = new SelectQueryImpl(Table.getTable(tables.get(0)));
        query.addSelectColumn(Column.getColumn(null, "*"));
        for (int i = 1; i < tables.size(); i++) {
            query.addJoin(joinToEarlier(tables, i));
        }
        query.setCriteria(criteria);
        return query;
    }

    private static void addTable(List<String> tables, String tableName) {
        if (tableName != null && tables.stream().noneMatch(tableName::equalsIgnoreCase)) {
            tables.add(tableName);
        }
    }

    private static void addCriteriaTables(List<String> tables, Criteria criteria) {
        if (criteria == null) {
            return;
        }
        if (criteria.getOperator() != null) {
            addCriteriaTables(tables, criteria.getLeftCriteria());
            addCriteriaTables(tables, criteria.getRightCriteria());
        } else {
            addTable(tables, criteria.getColumn().getTableAlias());
        }
    }

    private static Join joinToEarlier(List<String> tables, int index) throws DataAccessException {
        String table = tables.get(index);
        TableDefinition definition = definition(table);
        for (int i = 0; i < index; i++) {
            String earlier = tables.get(i);
            TableDefinition earlierDefinition = definition(earlier);
            for (ForeignKeyDefinition foreignKey : definition.getForeignKeyList()) {
                if (foreignKey.getMasterTableName().equalsIgnoreCase(earlier)) {
                    return join(earlier, table, foreignKey, false);
                }
            }
            for (ForeignKeyDefinition foreignKey : earlierDefinition.getForeignKeyList()) {
                if (foreignKey.getMasterTableName().equalsIgnoreCase(table)) {
                    return join(earlier, table, foreignKey, true);
                }
            }
            List<String> shared = new ArrayList<>();
            for (String column : earlierDefinition.getPrimaryKey().getColumnList()) {
                if (definition.getColumnDefinitionByName(column) != null) {
                    shared.add(column);
                }
            }
            if (!shared.isEmpty() && shared.size() == earlierDefinition.getPrimaryKey().getColumnList().size()) {
                String[] columns = shared.toArray(new String[0]);
                return new Join(earlier, table, columns, columns, Join.LEFT_JOIN);
            }
        }
        throw new DataAccessException("No relation joins " + table + " to " + tables.subList(0, index));
    }

    /** The join of earlier to table on the foreign key, which belongs to earlier when fromEarlier. */
    private static Join join(String earlier, String table, ForeignKeyDefinition foreignKey, boolean fromEarlier) {
        List<ForeignKeyColumnDefinition> pairs = foreignKey.getForeignKeyColumns();
        String[] earlierColumns = new String[pairs.size()];
        String[] tableColumns = new String[pairs.size()];
        for (int i = 0; i < pairs.size(); i++) {
            String local = pairs.get(i).getLocalColumnDefinition().getColumnName();
            String referenced = pairs.get(i).getReferencedColumnDefinition().getColumnName();
            earlierColumns[i] = fromEarlier ? local : referenced;
            tableColumns[i] = fromEarlier ? referenced : local;
        }
        return new Join(earlier, table, earlierColumns, tableColumns, Join.LEFT_JOIN);
    }

    private static TableDefinition definition(String tableName) throws DataAccessException {
        TableDefinition definition = MetaDataUtil.getTableDefinition(tableName);
        if (definition == null) {
            throw new DataAccessException("Unknown table " + tableName);
        }
        return definition;
    }
}
