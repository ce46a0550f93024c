// Stand-in for the maker's persistence layer: PostgreSQL helpers.
package com.adventnet.db.adapter.postgres;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

public class PostgresUtil {

    /** The superuser password as recorded in DBCredentialsAudit (USERNAME postgres), or null. */
    public static String getSuperUserPasswordFromDB() throws DataAccessException {
        Object password = DataAccess.get("DBCredentialsAudit", new Criteria(Column.getColumn("DBCredentialsAudit", "USERNAME"), "postgres",
                QueryConstants.EQUAL)).getFirstValue("DBCredentialsAudit", "PASSWORD");
        return password == null ? null : password.toString();
    }
}
