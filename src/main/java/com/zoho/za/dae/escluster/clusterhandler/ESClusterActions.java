package com.zoho.za.dae.escluster.clusterhandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.escluster.ESConstants.ErrorCodes;
import com.zoho.za.dae.escluster.dynamicsettings.UpdateDynamicSettings;
import com.zoho.za.dae.escluster.nodehandler.BaseESOSHandler;
import com.zoho.za.dae.escluster.nodehandler.LinuxESHandler;
import com.zoho.za.dae.escluster.nodehandler.NodeConfiguration;
import com.zoho.za.dae.escluster.nodehandler.WindowsESHandler;
import com.zoho.za.dae.utils.ESClusterUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.routing.RoutingNode;
import org.elasticsearch.common.unit.TimeValue;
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
     * Removes an integrated product's component: its nodes are excluded from shard allocation and
     * their shards moved to the other nodes, then each node is deleted, then its records. Shards
     * left on the nodes, or a node that cannot be deleted, stop the removal unless FORCEDELETE is
     * set. {"Status", "Message"}.
     */
    public static JSONObject removeComponent(JSONObject settings) throws Exception {
        String productName = CommonUtil.getProductName(settings.optString("PRODUCT_ID"));
        String table = ESConstants.getEsnodeDetailsTable();
        DataObject nodes = DataAccess.get(table, new Criteria(Column.getColumn(table, "PRODUCTNAME"), productName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(table, "ISMASTER"), Boolean.FALSE, QueryConstants.EQUAL)));
        List<String> nodeNames = new ArrayList<>();
        for (Iterator<?> rows = nodes.getRows(table); rows.hasNext();) {
            nodeNames.add(NodeConfiguration.getNodePropertiesFromRow((Row) rows.next()).getNodeName());
            UpdateDynamicSettings.addNodeTobeExcluded(nodeNames.get(nodeNames.size() - 1));
        }
        // Shards only on these nodes would be lost with them: the cluster moves them away first.
        if (!nodeNames.isEmpty() && !(UpdateDynamicSettings.applyRoutingAllocationExcludeSetting() && holdNoShards(nodeNames)) && !settings.optBoolean("FORCEDELETE")) {
            LOGGER.log(Level.WARNING, "The shards of {0} could not be moved off its nodes {1}", new Object[] { productName, nodeNames });
            return ESClusterUtil.responseBuilder("Failed", ErrorCodes.getErrorMessage(ErrorCodes.ERROR_REMOVING_DATA));
        }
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

    /** True when the nodes hold no shard once the relocations under way have ended. */
    private static boolean holdNoShards(List<String> nodeNames) {
        Node.getClient().admin().cluster().prepareHealth().setWaitForNoRelocatingShards(true).setTimeout(TimeValue.timeValueMinutes(30)).get();
        ClusterState state = Node.getClient().admin().cluster().prepareState().get().getState();
        for (DiscoveryNode node : state.getNodes()) {
            RoutingNode shards = state.getRoutingNodes().node(node.getId());
            if (nodeNames.contains(node.getName()) && shards != null && shards.size() > 0) {
                return false;
            }
        }
        return true;
    }

    /** Records the status (an i18n key or a text) of the product's component. */
    public static void updateComponentStatus(String productName, String status) {
        ESClusterUtil.addComponentToDB(new JSONObject().put("PRODUCT_ID", CommonUtil.getProductId(productName)).put("STATUS", status));
    }
}
