// Stand-in for the maker's usage-statistics library: the forms of one upload, as form name to
// records; records to add, and records that replace the install's earlier ones.
package com.me.tools.zcutil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class ApplicationData {

    private final Map<String, Vector<Properties>> addRecords = new LinkedHashMap<>();
    private final Map<String, Vector<Properties>> updateRecords = new LinkedHashMap<>();

    public void addRecords(String formName, Vector<Properties> records) {
        addRecords.computeIfAbsent(formName, name -> new Vector<>()).addAll(records);
    }

    void updateRecord(String formName, Properties record) {
        updateRecords.computeIfAbsent(formName, name -> new Vector<>()).add(record);
    }

    public Map<String, Vector<Properties>> getAddRecords() {
        return addRecords;
    }

    public Map<String, Vector<Properties>> getUpdateRecords() {
        return updateRecords;
    }
}
