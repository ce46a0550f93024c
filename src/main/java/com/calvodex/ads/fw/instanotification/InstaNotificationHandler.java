package com.calvodex.ads.fw.instanotification;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The kinds of instant notification the InstaNotification task sends (ADSInstaNotificationTypes:
 * ID, NAME, NOTIFICATION_PARENT_NAME, IS_ENABLED).
 */
public class InstaNotificationHandler {

	private static final String TABLE = "ADSInstaNotificationTypes";

	/** Every notification type with all its columns. */
	public static JSONArray getAllNotificationTypes() throws Exception {
		JSONArray types = new JSONArray();
		Iterator<?> rows = DataAccess.get(TABLE, (Criteria) null).getRows(TABLE);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			JSONObject type = new JSONObject();
			for (Object column : row.getColumns()) {
				type.put((String) column, row.get((String) column));
			}
			types.put(type);
		}
		return types;
	}

	/** Switches the types on or off: the keys are type IDs, the values their IS_ENABLED. */
	public static void updateNotificationTypeDetails(JSONObject enabledById) throws Exception {
		DataObject dobj = DataAccess.get(TABLE, (Criteria) null);
		Iterator<?> rows = dobj.getRows(TABLE);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			String id = String.valueOf(row.get("ID"));
			if (enabledById.has(id)) {
				row.set("IS_ENABLED", enabledById.getBoolean(id));
				dobj.updateRow(row);
			}
		}
		DataAccess.update(dobj);
	}
}
