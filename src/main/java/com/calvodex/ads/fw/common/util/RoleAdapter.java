package com.calvodex.ads.fw.common.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.user.OnPremUserImpl;

import org.json.JSONArray;

/**
 * The roles delegated to users.
 */
public class RoleAdapter
{
    RoleAdapter()
    {
    }

    /**
     * The ROLE_IDs of the roles the user's accounts hold.
     */
    public JSONArray getDelegatedRoles(Long userId) throws DataAccessException
    {
        JSONArray roleIds = new JSONArray();
        for (Row role : OnPremUserImpl.getRoles(userId)) {
            roleIds.put(role.get("ROLE_ID"));
        }
        return roleIds;
    }
}
