package com.zoho.za.dae.escluster.nodehandler;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.za.dae.escluster.ESConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The nodes of the cluster as recorded (ESNodesDetails: name and status), and which of them the
 * last health check found down.
 */
public class ESNodeDetails {

    private static volatile boolean nodeDown;
    private static volatile List<String> inactiveNodes = new ArrayList<>();

    /** Node name to its status (an i18n key such as ads.admin.serchenginemgmt.display.inactive). */
    public static HashMap<String, String> getNodesStatus() throws Exception {
        HashMap<String, String> nodes = new HashMap<>();
        DataObject rows = DataAccess.get(ESConstants.getEsnodeDetailsTable(), null);
        for (Iterator<?> it = rows.getRows(ESConstants.getEsnodeDetailsTable()); it.hasNext();) {
            Row row = (Row) it.next();
            nodes.put((String) row.get("NODE_NAME"), String.valueOf(row.get("STATUS")));
        }
        return nodes;
    }

    public static void setNodeDown(boolean down) {
        nodeDown = down;
    }

    public static void setInactiveNodes(ArrayList<String> nodes) {
        inactiveNodes = new ArrayList<>(nodes);
    }
}
