/*
 * Lists the tabs a user may open. It gathers the user's role IDs, joins ADSAAATabs with
 * ADSAAATabsVsRole on TAB_ID for those roles, and sorts by TAB_ORDER. Each distinct tab becomes a
 * map whose display name is resolved through the given resource bundle. A user with no roles gets
 * an empty AVAILABLE_TABS list, and no tab query is run.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.onpremise.user.OnPremUserImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * What a user's roles give access to: the tabs of ADSAAATabs granted to the roles in
 * ADSAAATabsVsRole.
 */
public class ADSRoleHandler {

	private ADSRoleHandler() {
	}

	/**
	 * {AVAILABLE_TABS: [{TAB_ID, TAB_NAME, TAB_DISPLAY_NAME, TAB_URL}]} in TAB_ORDER, display names
	 * translated.
	 */
	public static HashMap<String, Object> getAAADetails(Long userId, ADSResourceBundle rb) throws DataAccessException {
		List<Long> roleIds = new ArrayList<>();
		for (Row role : OnPremUserImpl.getRoles(userId)) {
			roleIds.add((Long) role.get("ROLE_ID"));
		}
		ArrayList<HashMap<String, Object>> tabs = new ArrayList<>();
		// With no role IDs the join is not queried, and tabs stays empty.
		if (!roleIds.isEmpty()) {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSAAATabs"));
			query.addSelectColumn(Column.getColumn("ADSAAATabs", "*"));
			query.addSelectColumn(Column.getColumn("ADSAAATabsVsRole", "*"));
			query.addJoin(new Join("ADSAAATabs", "ADSAAATabsVsRole", new String[] { "TAB_ID" }, new String[] { "TAB_ID" }, Join.INNER_JOIN));
			// A tab granted to any one of the user's roles is included.
			query.setCriteria(new Criteria(Column.getColumn("ADSAAATabsVsRole", "ROLE_ID"), roleIds.toArray(), QueryConstants.IN));
			// The true flag sorts ascending, so a lower TAB_ORDER comes first.
			query.addSortColumn(new SortColumn("ADSAAATabs", "TAB_ORDER", true));
			DataObject dataObject = DataAccess.get(query);
			// Only the ADSAAATabs columns are read from the joined result. The mapping rows only
			// decide which tabs appear.
			Iterator<Row> rows = dataObject.getRows("ADSAAATabs");
			Set<Object> tabIds = new HashSet<>();
			while (rows.hasNext()) {
				Row row = rows.next();
				// A tab granted to several of the user's roles is listed once.
				if (!tabIds.add(row.get("TAB_ID"))) {
					continue;
				}
				HashMap<String, Object> tab = new HashMap<>();
				tab.put("TAB_ID", row.get("TAB_ID"));
				tab.put("TAB_NAME", row.get("TAB_NAME"));
				// The stored TAB_DISPLAY_NAME is a bundle key, and the map holds its translated
				// text.
				tab.put("TAB_DISPLAY_NAME", rb.getString((String) row.get("TAB_DISPLAY_NAME")));
				tab.put("TAB_URL", row.get("TAB_URL"));
				tabs.add(tab);
			}
		}
		// Callers read the tab list under the single key AVAILABLE_TABS.
		HashMap<String, Object> details = new HashMap<>();
		details.put("AVAILABLE_TABS", tabs);
		return details;
	}
}
