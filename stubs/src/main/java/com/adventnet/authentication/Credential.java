// Stand-in for the maker's authentication layer: who the current request or thread runs as
// (AuthUtil.getUserCredential). Roles not given are read from the user's accounts: AaaLogin,
// AaaAccount, AaaAuthorizedRole, AaaRole.
package com.adventnet.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Credential {

    private static final Logger LOGGER = Logger.getLogger(Credential.class.getName());

    private final Long userId;
    private final String loginName;
    private List<String> roles;

    /** Of the account and session details, the stand-in keeps what its callers read. */
    public Credential(Long userId, Long accountId, Long loginId, Long sessionId, String ssoId, String loginName, String serviceName,
            List<String> roles, String timeZone, String language, String country, String domainName) {
        this.userId = userId;
        this.loginName = loginName;
        this.roles = roles;
    }

    public Long getUserId() {
        return userId;
    }

    public String getLoginName() {
        return loginName;
    }

    /** The names of the roles the user's accounts hold; empty if they cannot be read. */
    public synchronized List<String> getRoles() {
        if (roles == null) {
            List<String> names = new ArrayList<>();
            try {
                SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
                query.addSelectColumn(Column.getColumn("AaaRole", "*"));
                query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
                query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
                for (Iterator<Row> rows = DataAccess.get(query).getRows("AaaRole"); rows.hasNext();) {
                    names.add((String) rows.next().get("NAME"));
                }
            } catch (DataAccessException e) {
                LOGGER.log(Level.WARNING, "Unable to read the roles of user " + userId, e);
                return names;
            }
            roles = names;
        }
        return roles;
    }
}
