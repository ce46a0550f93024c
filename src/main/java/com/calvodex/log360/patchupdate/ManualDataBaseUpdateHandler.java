/*
 * Removes the delete actions from diff DataObjects and later carries out those deletions directly,
 * child tables first. updateDiffAndCollectRemovalEntries casts the diff to WritableDataObject,
 * reads its delete action map, moves each table's deleted rows into the static deleteRowCollection
 * and removes that table from the map. removeDBEntriesManually then deletes the collected rows
 * through DataAccess, so it has to run after the diffs have been processed. The collection is one
 * static map for the whole class, and rows from several diffs add up in it.
 */
package com.calvodex.log360.patchupdate;

import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ManualDataBaseUpdateHandler {

    private static final Logger LOGGER = Logger.getLogger(ManualDataBaseUpdateHandler.class.getName());
    private static Map<String, List<Row>> deleteRowCollection;

    static {
        deleteRowCollection = new HashMap<>();
    }
    public static DataObject updateDiffAndCollectRemovalEntries(String xmlFileName, DataObject diffDo) {
        LOGGER.info("About to process " + xmlFileName);
        Map<String, List<ActionInfo>> actionMap = ((WritableDataObject)diffDo).getActionsFor("delete");
        if(actionMap != null) {
            removeDeletionActionsFromActionMap(actionMap);
            LOGGER.log(Level.INFO, "Removed delete actions for " + xmlFileName);
        }
        return diffDo;
    }

    /**
     * Table names are gathered first and removed in a second loop, because removing keys from
     * actionMap during the keySet loop would change the key set while it is being iterated.
     */
    private static void removeDeletionActionsFromActionMap(Map<String, List<ActionInfo>> actionMap) {
        List<String> tablesToBeRemoved = new ArrayList<>();
        for (String tableName: actionMap.keySet()) {
            addEntriesToDeletionMap(actionMap, tableName);
            tablesToBeRemoved.add(tableName);
        }
        for (String tableName: tablesToBeRemoved) {
            actionMap.remove(tableName);
        }
    }

    private static void addEntriesToDeletionMap(Map<String, List<ActionInfo>> actionMap, String tableName) {
        LOGGER.info("Processing table " + tableName);
        if (actionMap.containsKey(tableName)) {
            List<ActionInfo> actionInfoList = actionMap.get(tableName);
            List<Row> idList = new ArrayList<>();
            for(ActionInfo actionInfo : actionInfoList) {
                // Each delete action's value is expected to be a Row. Any other value type throws
                // ClassCastException and stops the whole diff.
                Row value = (Row) actionInfo.getValue();
                idList.add(value);
            }
            // Rows add up across calls for the same table. For example, two diffs deleting 2 and
            // then 3 rows from one table leave 5 rows in that table's list.
            if ( deleteRowCollection.containsKey(tableName) ) {
                deleteRowCollection.get(tableName).addAll(idList);
            }else {
                deleteRowCollection.put(tableName, idList);
            }
        }
    }

    /**
     * Listed child tables are handled in the caller's order. Each one's entry is removed after its
     * rows are deleted so that the parent loop skips it. Names with no collected rows are ignored.
     * A failing delete throws DataAccessException, and the remaining rows stay collected.
     */
    public static void removeDBEntriesManually(List<String> childTables) throws DataAccessException {
        LOGGER.log(Level.INFO, "Removing Entries Manually");
        //Removing Child Table Entries
        LOGGER.log(Level.INFO, "Removing Child Table Entries");
        for (String tableName: childTables) {
            if(deleteRowCollection.containsKey(tableName)) {
                LOGGER.log(Level.INFO, "Removing from table: " + tableName);
                List<Row> rowList = deleteRowCollection.get(tableName);
                for(Row row : rowList) {
                    LOGGER.info("Deleting row" + row);
                    DataAccess.delete(row);
                }
                deleteRowCollection.remove(tableName);
            }
        }
        LOGGER.info("Child table Entries removed successfully");
        LOGGER.info("Removing Parent Table Entries");

        // Every table not listed as a child is treated as a parent here. HashMap gives no
        // particular order among these tables.
        for (String tableName : deleteRowCollection.keySet()) {
            LOGGER.log(Level.INFO, "Removing from table: " + tableName);
            List<Row> rowList = deleteRowCollection.get(tableName);
            for (Row row : rowList) {
                LOGGER.info("Deleting row" + row);
                DataAccess.delete(row);
            }
        }
        LOGGER.info("Parent table entries removed successfully");
    }
}
