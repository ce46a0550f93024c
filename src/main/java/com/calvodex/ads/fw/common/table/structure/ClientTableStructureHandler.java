package com.calvodex.ads.fw.common.table.structure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Keeps the structures of the client tables once built. A table's structure comes from the
 * provider its STRUCTURE_CLASS (ADSUITableConfigurations) names, ClientTableStructureProviderImpl
 * when none.
 */
public class ClientTableStructureHandler {

	private static final Map<TableUniqueIdentifier, JSONObject> STRUCTURES = new ConcurrentHashMap<>();

	public static JSONObject getTableStructure(TableUniqueIdentifier tableIdentifier) throws Exception {
		JSONObject structure = STRUCTURES.get(tableIdentifier);
		if (structure == null) {
			DataObject table = DataAccess.get("ADSUITableConfigurations", new Criteria(Column.getColumn("ADSUITableConfigurations", "TABLE_NAME"), tableIdentifier.getTableName(), QueryConstants.EQUAL));
			Object className = table.isEmpty() ? null : table.getFirstValue("ADSUITableConfigurations", "STRUCTURE_CLASS");
			ClientTableStructureProviderImpl provider = className != null
					? (ClientTableStructureProviderImpl) Class.forName((String) className).getDeclaredConstructor().newInstance()
					: new ClientTableStructureProviderImpl();
			structure = provider.getTableStructure(tableIdentifier);
			STRUCTURES.put(tableIdentifier, structure);
		}
		return structure;
	}

	/** Forgets every kept structure of the table, so that the next request builds it again. */
	public static void removeTableStructureFromCache(TableUniqueIdentifier tableIdentifier) {
		STRUCTURES.keySet().removeIf(cached -> cached.getTableName().equals(tableIdentifier.getTableName()));
	}
}
