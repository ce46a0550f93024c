/*
 * Reads and clears two-factor settings kept in two tables. The mode rows, read through
 * getEnabledModeRows, yield the enabled check, ids, authenticators and names. The per-user
 * enrollment rows are counted, listed newest first for one user, or deleted for a batch of users.
 * Nothing is cached, and each call queries afresh.
 */
package com.calvodex.ads.fw.authentication.twofactor;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthDO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Two-factor configuration: the modes of ADSTFAProviderModes (ENABLED) and the users'
 * enrollments in ADSTFAUserEnrollment (USER_ID, MODE_ID, DOMAIN_NAME, ENROLLED_TIME).
 */
public class ADSTwoFactorHandler {

	private static final String MODES = "ADSTFAProviderModes";
	private static final String ENROLLMENT = "ADSTFAUserEnrollment";

	private ADSTwoFactorHandler() {
	}

	private static DataObject getEnabledModeRows() throws DataAccessException {
		return DataAccess.get(MODES, new Criteria(Column.getColumn(MODES, "ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
	}

	/**
	 * Two-factor authentication is on while at least one mode is enabled.
	 */
	public static boolean isTwoFactorAuthEnabled() throws DataAccessException {
		return !getEnabledModeRows().isEmpty();
	}

	/**
	 * Ids follow the row order of the enabled modes, the same order in which getTFAEnabledModes
	 * names them.
	 */
	public static List<Long> getEnabledTFAModes() throws DataAccessException {
		List<Long> modeIds = new ArrayList<>();
		for (ADSAuthDO mode : getEnabledTFAAuthenticators()) {
			modeIds.add(mode.getId());
		}
		return modeIds;
	}

	/**
	 * The enabled modes as second-factor authenticators.
	 */
	public static List<ADSAuthDO> getEnabledTFAAuthenticators() throws DataAccessException {
		List<ADSAuthDO> modes = new ArrayList<>();
		Iterator<Row> rows = getEnabledModeRows().getRows(MODES);
		while (rows.hasNext()) {
			Row row = rows.next();
			// MODE_ID and MODE_NAME are cast to Long and String, so the columns must hold those
			// types.
			modes.add(new ADSAuthDO((Long) row.get("MODE_ID"), (String) row.get("MODE_NAME")));
		}
		return modes;
	}

	/**
	 * The names of the enabled modes, comma separated.
	 */
	public static String getTFAEnabledModes() throws DataAccessException {
		List<String> names = new ArrayList<>();
		for (ADSAuthDO mode : getEnabledTFAAuthenticators()) {
			names.add(mode.getName());
		}
		// Gives an empty string when no mode is enabled.
		return String.join(",", names);
	}

	/**
	 * The number of users enrolled in a mode.
	 */
	public static int getTFAEnabledUsersCount() throws DataAccessException {
		// A set makes a user enrolled in several modes count once; enrollments in modes that are
		// now disabled still count.
		Set<Object> users = new HashSet<>();
		Iterator<Row> rows = DataAccess.get(ENROLLMENT, (Criteria) null).getRows(ENROLLMENT);
		while (rows.hasNext()) {
			users.add(rows.next().get("USER_ID"));
		}
		return users.size();
	}

	/**
	 * {IS_ENROLLED, PAMMODULE_ID: the mode of the latest enrollment, ENROLLED_MODES}.
	 */
	public static JSONObject getTwoFactorAuthUserDetails(String loginName, String domainName) throws Exception {
		JSONObject details = new JSONObject();
		Long userId = AuthUtil.getUserId(loginName, domainName);
		SelectQuery query = new SelectQueryImpl(Table.getTable(ENROLLMENT));
		query.addSelectColumn(Column.getColumn(ENROLLMENT, "*"));
		query.setCriteria(new Criteria(Column.getColumn(ENROLLMENT, "USER_ID"), userId, QueryConstants.EQUAL));
		// Descending ENROLLED_TIME, so the first row read is the latest enrollment.
		query.addSortColumn(new SortColumn(ENROLLMENT, "ENROLLED_TIME", false));
		Iterator<Row> rows = DataAccess.get(query).getRows(ENROLLMENT);
		JSONArray modes = new JSONArray();
		while (rows.hasNext()) {
			Row row = rows.next();
			// Only the first row sets PAMMODULE_ID; with no enrollments the key is absent and
			// IS_ENROLLED is false.
			if (modes.isEmpty()) {
				details.put("PAMMODULE_ID", row.get("MODE_ID"));
			}
			modes.put(row.get("MODE_ID"));
		}
		details.put("IS_ENROLLED", !modes.isEmpty());
		details.put("ENROLLED_MODES", modes);
		return details;
	}

	/**
	 * Removes every enrollment of the given user ids.
	 */
	public static void deleteUserEnrollment(JSONArray userIds) throws DataAccessException {
		// Returns before an IN criteria could be built from an empty id list.
		if (userIds.isEmpty()) {
			return;
		}
		Long[] ids = new Long[userIds.length()];
		for (int i = 0; i < ids.length; i++) {
			// getLong throws for an element that cannot be read as a number, before anything is
			// deleted.
			ids[i] = userIds.getLong(i);
		}
		// One delete covers all ids; an id with no enrollment simply matches nothing.
		DataAccess.delete(new Criteria(Column.getColumn(ENROLLMENT, "USER_ID"), ids, QueryConstants.IN));
	}
}
