// Stand-in for the maker's task engine: lookups over its tables.
package com.adventnet.taskengine.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

public class PersistenceUtil {

    /** The SCHEDULE_ID of the Schedule of that name, or null when there is none. */
    public static Long getIDByNameForSchedule(String scheduleName) throws DataAccessException {
        Row row = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL))
                .getFirstRow("Schedule");
        return row == null ? null : ((Number) row.get("SCHEDULE_ID")).longValue();
    }
}
