package com.zoho.za.dae.escluster.clusterhandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.escluster.nodehandler.BaseESOSHandler;
import com.zoho.za.dae.escluster.nodehandler.LinuxESHandler;
import com.zoho.za.dae.escluster.nodehandler.NodeConfiguration;
import com.zoho.za.dae.escluster.nodehandler.WindowsESHandler;
import com.zoho.za.dae.utils.ESClusterUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Actions on the nodes of the search-engine cluster, run by the handler of the node's OS.
 */
public class ESClusterActions {

    private static final Logger LOGGER = Logger.getLogger(ESClusterActions.class.getName());

    static BaseESOSHandler getHandler(NodeConfiguration prop) {
        return ESConstants.WINDOWS.equalsIgnoreCase(prop.getOS()) ? new WindowsESHandler() : new LinuxESHandler();
    }

    public static JSONObject executeAction(RequestHandler.Action action, NodeConfiguration prop) throws Exception {
        BaseESOSHandler handler = getHandler(prop);
        switch (action) {
        case RESTART:
            JSONObject stopped = handler.stopServerFun(prop);
            if (!ESConstants.SUCCESS.equalsIgnoreCase(stopped.optString("Status"))) {
                return stopped;
            }
            return handler.startServerFun(prop);
        default:
            throw new IllegalArgumentException("Unknown action " + action);
        }
    }

    /**
     * Removes an integrated product's component: each of its nodes is deleted (its data leaves the
     * cluster first), then its records. A node that cannot be deleted stops the removal unless
     * FORCEDELETE is set. {"Status", "Message"}.
     */
    public static JSONObject removeComponent(JSONObject settings) throws Exception {
        String productName = CommonUtil.getProductName(settings.optString("PRODUCT_ID"));
        String table = ESConstants.getEsnodeDetailsTable();
        DataObject nodes = DataAccess.get(table, new Criteria(Column.getColumn(table, "PRODUCTNAME"), productName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(table, "ISMASTER"), Boolean.FALSE, QueryConstants.EQUAL)));
        for (Iterator<?> rows = nodes.getRows(table); rows.hasNext();) {
            NodeConfiguration prop = NodeConfiguration.getNodePropertiesFromRow((Row) rows.next());
            JSONObject deleted = getHandler(prop).deleteNode(prop);
            if (!ESConstants.SUCCESS.equalsIgnoreCase(deleted.optString("Status")) && !settings.optBoolean("FORCEDELETE")) {
                LOGGER.log(Level.WARNING, "Node {0} of {1} could not be deleted: {2}", new Object[] { prop.getNodeName(), productName, deleted });
                return deleted;
            }
        }
        ESClusterUtil.deleteComponentFromDB(productName);
        return ESClusterUtil.responseBuilder(ESConstants.SUCCESS);
    }

    /** Records the status (an i18n key or a text) of the product's component. */
    public static void updateComponentStatus(String productName, String status) {
        ESClusterUtil.addComponentToDB(new JSONObject().put("PRODUCT_ID", CommonUtil.getProductId(productName)).put("STATUS", status));
    }
}
