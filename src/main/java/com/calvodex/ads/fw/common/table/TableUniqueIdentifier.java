package com.calvodex.ads.fw.common.table;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Names a client table as one request asks for it: the table, the locale and the request
 * parameters its structure may depend on.
 */
public class TableUniqueIdentifier {

	private final String tableName;
	private final Locale locale;
	private final JSONObject request;

	/** Names every structure of the table, whatever its locale and request. */
	public TableUniqueIdentifier(String tableName) {
		this(tableName, null, new JSONObject());
	}

	public TableUniqueIdentifier(String tableName, Locale locale, JSONObject request) {
		this.tableName = tableName;
		this.locale = locale;
		this.request = request;
	}

	public String getTableName() {
		return tableName;
	}

	public Locale getLocale() {
		return locale;
	}

	public JSONObject getRequest() {
		return request;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TableUniqueIdentifier)) {
			return false;
		}
		TableUniqueIdentifier identifier = (TableUniqueIdentifier) other;
		return tableName.equals(identifier.tableName) && Objects.equals(locale, identifier.locale) && request.similar(identifier.request);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tableName, locale);
	}
}
