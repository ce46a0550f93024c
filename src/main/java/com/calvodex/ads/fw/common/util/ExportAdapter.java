/*
 * Reads the owner and file location of an export with one query. By id, the query reads
 * ExportScheduleConfigurations directly, or for a scheduled run it joins ExportScheduleHistory on
 * EXPORT_ID. Only the first matching rows are copied into a JSONObject.
 */
package com.calvodex.ads.fw.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONObject;

/**
 * Facts about exported files: an export (ExportScheduleConfigurations, by EXPORT_ID) or one run
 * of a scheduled export (ExportScheduleHistory, by SCHEDULE_HISTORY_ID).
 */
public class ExportAdapter
{
    /**
     * Package-private, so only classes in this package can create it.
     */
    ExportAdapter()
    {
    }

    /**
     * USER_ID of the export's owner, and for a scheduled run its DOWNLOAD_PATH; empty when the id
     * is unknown.
     */
    public JSONObject getFileInfo(Long id, boolean isSchedule) throws DataAccessException
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
        // The null table name selects every column of all tables in the query, so the joined
        // history columns are included.
        query.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria;
        if (isSchedule) {
            // With an inner join, a history row whose export has no configuration matches nothing.
            query.addJoin(new Join("ExportScheduleConfigurations", "ExportScheduleHistory", new String[]{"EXPORT_ID"}, new String[]{"EXPORT_ID"}, Join.INNER_JOIN));
            // Here id is a SCHEDULE_HISTORY_ID. For example, id 42 with isSchedule false is read
            // as EXPORT_ID 42 instead.
            criteria = new Criteria(Column.getColumn("ExportScheduleHistory", "SCHEDULE_HISTORY_ID"), id, QueryConstants.EQUAL);
        } else {
            criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"), id, QueryConstants.EQUAL);
        }
        query.setCriteria(criteria);
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        JSONObject fileInfo = new JSONObject();
        Row export = dataObject.getFirstRow("ExportScheduleConfigurations");
        // When no row matches, the result stays empty.
        if (export != null) {
            fileInfo.put("EXPORT_ID", export.get("EXPORT_ID"));
            // A null value leaves the key out, as org.json drops null puts.
            fileInfo.put("USER_ID", export.get("USER_ID"));
        }
        // The history row is read only for scheduled runs, so a plain export never has
        // DOWNLOAD_PATH.
        Row history = isSchedule ? dataObject.getFirstRow("ExportScheduleHistory") : null;
        if (history != null) {
            fileInfo.put("DOWNLOAD_PATH", history.get("DOWNLOAD_PATH"));
        }
        return fileInfo;
    }
}
