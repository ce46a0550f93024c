// Stand-in for the maker's authentication layer: the stored accounts. A user has a login
// (AaaLogin: USER_ID, NAME, DOMAINNAME) and, for the one service the product has ("System"), an
// account (AaaAccount: ACCOUNT_ID, LOGIN_ID) that holds its roles and password.
package com.adventnet.authentication.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

public class AuthDBUtil {

    static final String SERVICE_NAME = "System";

    /** The AaaLogin and AaaAccount rows of the user's account for the service; empty if none. */
    public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws DataAccessException {
        if (!SERVICE_NAME.equalsIgnoreCase(serviceName)) {
            return DataAccess.constructDataObject();
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL)));
        return DataAccess.get(query);
    }
}
