/*
 * Scheduled task that disables client sub-licenses. It selects FwMSSPClientLicenseDetails rows by
 * matching LICENSE_ID against "-" and EXPIRY_DATE against the current time. For each client whose
 * license MSSPLicenseUtil reports as disabled, it deletes the client's summary rows, sets
 * LICENSE_ID to "-" and updates the LICENSE_STATUS of the client's components.
 */
package com.calvodex.ads.fw.onpremise.mssp.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.db.util.DBUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientLicenseExpiryTask implements Task {
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    @Override
    public void executeTask(TaskContext taskContext) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("FwMSSPClientLicenseDetails", "LICENSE_ID"), "-", 1);
            criteria = criteria.and(new Criteria(Column.getColumn("FwMSSPClientLicenseDetails", "EXPIRY_DATE"), System.currentTimeMillis(), 6));
            Iterator<?> iterator = DBUtil.getRows("FwMSSPClientLicenseDetails", criteria);
            while(iterator.hasNext()){
                Row row = (Row) iterator.next();
                String subLicenseID = row.get("LICENSE_ID").toString();
                Long clientID = (Long) row.get("CLIENT_ID");
                // The database changes happen only when disabling succeeds. Otherwise the row is
                // left unchanged and may be picked up again on a later run.
                boolean subLicenseDisabled = MSSPLicenseUtil.disableLicense(clientID);
                if(subLicenseDisabled){
                    LOGGER.log(Level.INFO, "Sub license id:{0} of Client id:{1} has been disabled successfully", new Object[]{subLicenseID, clientID});
                    Criteria clientLicenseCriteria = new Criteria(Column.getColumn("FwMSSPClientLicenseSummary","CLIENT_ID") ,clientID ,0);
                    // Deletes every FwMSSPClientLicenseSummary row for this client.
                    CommonUtil.getPersistence().delete(clientLicenseCriteria);
                    //sub license id updated to '-' denotes the license got expired.
                    clientLicenseCriteria = new Criteria(Column.getColumn("FwMSSPClientLicenseDetails","CLIENT_ID") ,clientID ,0);
                    UpdateQuery updateQuery = new UpdateQueryImpl("FwMSSPClientLicenseDetails");
                    updateQuery.setCriteria(clientLicenseCriteria);
                    updateQuery.setUpdateColumn("LICENSE_ID","-");
                    DataAccess.update(updateQuery);
                    //update the license status of the client's components
                    clientLicenseCriteria = new Criteria(Column.getColumn("FwMSSPCLIENTCOMPONENTDETAILS","CLIENT_ID") ,clientID ,0);
                    updateQuery = new UpdateQueryImpl("FwMSSPCLIENTCOMPONENTDETAILS");
                    updateQuery.setCriteria(clientLicenseCriteria);
                    // LICENSE_STATUS is stored as the string "1" on every component row of the
                    // client.
                    updateQuery.setUpdateColumn("LICENSE_STATUS",String.valueOf(1));
                    DataAccess.update(updateQuery);
                }
            }

        }catch (Exception e){
            // A single catch surrounds the whole loop, so one failing client stops the remaining
            // rows from being processed in this run.
            LOGGER.log(Level.SEVERE, "Exception occurred in ClientLicenseExpiryTask: ",e);
        }
    }

    /**
     * Nothing to release: the task keeps no state between runs.
     */
    @Override
    public void stopTask() {

    }
}
