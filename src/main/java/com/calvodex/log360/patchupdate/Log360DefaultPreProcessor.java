/*
 * Runs the product-specific steps before and during patch installation. preInstall runs the
 * inherited checks, then for builds below 5530 prepares the ES JRE. It returns 1 on success or 9
 * on failure, and shows any recorded error in an alert. installPatch, after the inherited install,
 * may schedule a one-time sync cleanup job. It also records whether ADAP is activated in a JVM
 * system property, which the post-processor reads later. preRevert reverses the JRE folder rename
 * for the same build range.
 */
package com.calvodex.log360.patchupdate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.scheduler.config.BaseScheduleImpl;
import com.calvodex.log360.patchupdate.util.CommonUtil;
import com.calvodex.log360.patchupdate.util.ESJREUpdater;
import com.calvodex.log360.patchupdate.util.ProductDetails;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Log360DefaultPreProcessor extends CommonDefaultPreProcessor {

    private static final Logger LOGGER = Logger.getLogger(Log360DefaultPreProcessor.class.getName());
    @Override
    public int preInstall(Properties properties)
    {
        LOGGER.info("Log360DefaultPreProcessor preInstall invoked");
        try {
            // Any inherited result other than 1 becomes 9 before any JRE work starts.
            if (super.preInstall(properties) != 1) {
                return 9;
            }
            // Build 5530 or later needs no JRE change and succeeds immediately.
            if (details.getBuildNumber() >= 5530) {
                return 1;
            }
            try {
                ESJREUpdater.handleESJREChanges();
                return 1;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "ES JRE Changes failed :: ", e);
                // The message is kept in the inherited error_string so that the finally block
                // shows it.
                error_string = e.getMessage();
                return 9;
            }
        } finally {
            // The finally block runs on every return path. An error_string set here, or earlier by
            // inherited code, is therefore shown even when 1 is returned.
            if(error_string != null)
                CommonUtil.showAlert(error_string);
        }
    }

    @Override
    public void installPatch(Properties properties) throws Exception {
        super.installPatch(properties);
        // The job is scheduled under the same stale-table condition that the validator's
        // loadMetaData checks.
        if(CommonUtil.isStaleTableDeletionNeeded()) {
            scheduleAdsyncOneTimeJob();
        }
        ProductDetails.getInstance();
        // This must happen during install, because handleADAPVisibility in the post-processor
        // reads the property set here.
        setADAPActivationStatus();
        super.preInstall(properties);
    }
    /**
     * Builds one data object holding a schedule, its periodic timing, a task, the schedule-task
     * mapping and the task input rows, and saves them in a single DataAccess.add call. IDs read
     * from the new rows before saving are what link the tables. The method then writes a marker
     * file.
     */
    private void scheduleAdsyncOneTimeJob() throws IOException, DataAccessException {
        DataObject dataObject = DataAccess.constructDataObject();
        // The window is seven days: 7*24*60*60*1000 = 604,800,000 ms, which still fits in an int
        // before being added to the long.
        long currentTime = System.currentTimeMillis();
        //add 7 days to current time
        long maxTime = currentTime + 7 * 24 * 60 * 60 * 1000;
        Row scheduleRow = new Row("Schedule");
        scheduleRow.set("SCHEDULE_NAME","ADSyncTempTableOneTimeScheduler");
        dataObject.addRow(scheduleRow);

        Row periodicRow = new Row("Periodic");
        // The job runs once immediately, then every 2 hours, between now and seven days from now.
        periodicRow.set("EXECUTE_IMMEDIATELY", true);
        periodicRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
        periodicRow.set("UNIT_OF_TIME", "Hours");
        periodicRow.set("TIME_PERIOD", 2);
        periodicRow.set("START_DATE", BaseScheduleImpl.DATEFORMAT.format(new Date(currentTime)));
        periodicRow.set("END_DATE", BaseScheduleImpl.DATEFORMAT.format(new Date(maxTime)));
        dataObject.addRow(periodicRow);

        Row taskEngineRow = new Row("TaskEngine_Task");
        taskEngineRow.set("TASK_NAME","ADSyncTempTableOneTimeScheduler");
        taskEngineRow.set("CLASS_NAME", "com.calvodex.log360.server.adsync.scheduler.OnPremADSyncTempTableOneTimeSchedule");
        dataObject.addRow(taskEngineRow);

        Row mappingRow = new Row("Scheduled_Task");
        mappingRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
        mappingRow.set("TASK_ID", taskEngineRow.get("TASK_ID"));
        mappingRow.set("SKIP_MISSED_SCHEDULE", false);
        mappingRow.set("SCHEDULE_MODE", 1);
        dataObject.addRow(mappingRow);

        Row inputsMeta = new Row("Task_Input");
        inputsMeta.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
        inputsMeta.set("SCHEDULE_TIME", BaseScheduleImpl.DATEFORMAT.format(new Date()));
        inputsMeta.set("TASK_ID", taskEngineRow.get("TASK_ID"));
        dataObject.addRow(inputsMeta);

        Row inputData = new Row("Default_Task_Input");
        inputData.set("VARIABLE_NAME", "STATUS");
        inputData.set("VARIABLE_TYPE", "INTEGER");
        inputData.set("VARIABLE_VALUE", 0);
        // The Task_Input row's INSTANCE_ID ties the default STATUS input, an integer 0, to that
        // task instance.
        inputData.set("INSTANCE_ID",inputsMeta.get("INSTANCE_ID"));
        dataObject.addRow(inputData);

        DataAccess.add(dataObject);
        createReferenceFile();
    }

    /**
     * The marker file goes in bin under server.home, or under "." if that is unset. createNewFile
     * leaves an existing file untouched.
     */
    private void createReferenceFile() throws IOException {
        File file  = new File(System.getProperty("server.home", ".") + File.separator + "bin" + File.separator + "AdsyncStaleTablePPM.txt");
        file.createNewFile();
    }

    private void setADAPActivationStatus() throws Exception {
        // Identify if ADAP is activated.
        DataObject prodVisibility = DataAccess.get("ADSProductInfos",
                new Criteria(Column.getColumn("ADSProductInfos", "GUID"),"{B4E87CC6-F195-4CFE-92A2-8439FC3716C9}", QueryConstants.EQUAL));
        // A missing row counts as activated, so absent data never causes handleADAPVisibility to
        // clear the flag. A row with IS_ACTIVATED false sets the property to "false".
        Row row = prodVisibility.getRow("ADSProductInfos");
        boolean isAdapActivated = (row == null)?true:(boolean)row.get("IS_ACTIVATED");
        System.setProperty("ADAP_ACTIVATION_STATUS", Boolean.toString(isAdapActivated));
        LOGGER.info("ADAP_ACTIVATION_STATUS : " + isAdapActivated);
    }

    @Override
    public int preRevert(Properties properties) {
        // The inherited result is ignored, and this method always returns 1.
        super.preRevert(properties);
        ProductDetails details = ProductDetails.getInstance();
        if (details.getBuildNumber() < 5530) {
            ESJREUpdater.revertJREFolderName();
        }
        return 1;
    }

}
