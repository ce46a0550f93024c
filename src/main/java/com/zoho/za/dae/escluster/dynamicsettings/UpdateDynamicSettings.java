package com.zoho.za.dae.escluster.dynamicsettings;

import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.utils.ESClusterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.common.settings.Settings;

/**
 * The cluster's dynamic settings: applied to the running cluster (index settings to every index,
 * the others as persistent cluster settings) and kept in ESClusterSettings so that a start applies
 * them again.
 */
public class UpdateDynamicSettings {

    private static final Logger LOGGER = Logger.getLogger(UpdateDynamicSettings.class.getName());

    public static final String replica = "index.number_of_replicas";
    static final String ALLOCATION_ENABLE = "cluster.routing.allocation.enable";
    static final String ALLOCATION_EXCLUDE = "cluster.routing.allocation.exclude._name";
    /** The nodes whose shards are to move elsewhere before they are removed. */
    static final String NODES_TO_EXCLUDE = "nodes_to_exclude";
    private static final List<String> STORED_SETTINGS = Arrays.asList(replica, ALLOCATION_ENABLE, ALLOCATION_EXCLUDE);

    /** Applies the setting to the cluster; with store, keeps it for the next start too. */
    public static boolean updateSettings(String name, String value, boolean store) {
        try {
            Settings settings = Settings.builder().put(name, value).build();
            if (name.startsWith("index.")) {
                Node.getClient().admin().indices().prepareUpdateSettings("_all").setSettings(settings).get();
            } else {
                Node.getClient().admin().cluster().prepareUpdateSettings().setPersistentSettings(settings).get();
            }
            if (store) {
                ESClusterUtil.updateSettingInDB(name, value);
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to apply " + name + "=" + value, e);
            return false;
        }
    }

    /** At the start, the parent product applies the stored settings; a child's node follows its parent's cluster. */
    public static void loadDynamicSettings(boolean isChildProduct) {
        if (isChildProduct) {
            return;
        }
        for (String name : STORED_SETTINGS) {
            String value = ESClusterUtil.getSettingValue(name);
            if (value != null && !value.isEmpty()) {
                updateSettings(name, value, false);
            }
        }
    }

    /** Lets shards be placed on every node (a node joined) or on none. */
    public static boolean updateDataSharing(boolean enable) {
        return updateSettings(ALLOCATION_ENABLE, enable ? "all" : "none", true);
    }

    public static void addNodeTobeExcluded(String nodeName) {
        removeNodeTobeExcluded(nodeName);
        String nodes = ESClusterUtil.getSettingValue(NODES_TO_EXCLUDE);
        ESClusterUtil.updateSettingInDB(NODES_TO_EXCLUDE, nodes == null || nodes.isEmpty() ? nodeName : nodes + "," + nodeName);
    }

    public static void removeNodeTobeExcluded(String nodeName) {
        List<String> nodes = new ArrayList<>(Arrays.asList(String.valueOf(ESClusterUtil.getSettingValue(NODES_TO_EXCLUDE)).split(",")));
        nodes.removeIf(node -> node.isEmpty() || "null".equals(node) || node.equals(nodeName));
        ESClusterUtil.updateSettingInDB(NODES_TO_EXCLUDE, String.join(",", nodes));
    }

    /** Applies the exclusion of the recorded nodes (none clears it). */
    public static boolean applyRoutingAllocationExcludeSetting() {
        String nodes = ESClusterUtil.getSettingValue(NODES_TO_EXCLUDE);
        return updateSettings(ALLOCATION_EXCLUDE, nodes == null ? "" : nodes, true);
    }
}
