// Stand-in for the maker's persistence layer: the persistence handle the program looks up
// (CommonUtil.getPersistence(), BeanUtil.lookup("Persistence")). It reads and writes through
// DataAccess.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import java.util.List;

public class Persistence {

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    public DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableNames, criteria);
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    public DataObject constructDataObject() {
        return DataAccess.constructDataObject();
    }

    public void add(DataObject dataObject) throws DataAccessException {
        DataAccess.add(dataObject);
    }

    public void update(DataObject dataObject) throws DataAccessException {
        DataAccess.update(dataObject);
    }

    public int update(UpdateQuery query) throws DataAccessException {
        return DataAccess.update(query);
    }

    public void delete(Row row) throws DataAccessException {
        DataAccess.delete(row);
    }

    public int delete(Criteria criteria) throws DataAccessException {
        return DataAccess.delete(criteria);
    }

    public int delete(DeleteQuery query) throws DataAccessException {
        return DataAccess.delete(query);
    }
}
