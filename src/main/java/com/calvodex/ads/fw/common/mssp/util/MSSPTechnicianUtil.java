package com.calvodex.ads.fw.common.mssp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONArray;

/**
 * The clients each MSSP technician may manage (FwMSSPClientTechnicianMapping), and the product's
 * technician adapter.
 */
public class MSSPTechnicianUtil
{
    private static final String TABLE = "FwMSSPClientTechnicianMapping";

    private MSSPTechnicianUtil()
    {
    }

    /**
     * The instance of the class named by the service property TECHNICIAN_ADAPTER_IMPL_CLASS.
     */
    public static Object getTechnicianAdapter() throws Exception
    {
        return ObjectFactory.getInstance().getImpl("TECHNICIAN_ADAPTER_IMPL_CLASS");
    }

    /**
     * Removes the user's mappings to the removed clients and adds mappings to the added ones.
     */
    public static void modifyClientsMapping(Long userId, JSONArray removedClientIds, JSONArray addedClientIds) throws DataAccessException
    {
        Criteria userCriteria = new Criteria(Column.getColumn(TABLE, "USER_ID"), userId, QueryConstants.EQUAL);
        if (removedClientIds.length() > 0) {
            CommonUtil.getPersistence().delete(userCriteria.and(new Criteria(Column.getColumn(TABLE, "CLIENT_ID"), removedClientIds.toList().toArray(), QueryConstants.IN)));
        }
        if (addedClientIds.length() > 0) {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            for (int i = 0; i < addedClientIds.length(); i++) {
                Row row = new Row(TABLE);
                row.set("USER_ID", userId);
                row.set("CLIENT_ID", addedClientIds.getLong(i));
                dataObject.addRow(row);
            }
            CommonUtil.getPersistence().add(dataObject);
        }
    }
}
